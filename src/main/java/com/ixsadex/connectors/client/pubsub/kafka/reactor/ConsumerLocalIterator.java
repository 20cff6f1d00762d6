/*
 * Serves values one by one from a `KafkaConsumer` subscribed to a single topic. The constructor
 * subscribes, then polls until partitions are assigned or about 10 s pass, retrying on
 * `KafkaException` and closing the consumer if every attempt fails. `getNextCall` hands out values
 * from the current batch. Once that batch is used up, it polls again in 100 ms steps until records
 * arrive, or returns null once `stop()` has been called. The `ConsumerReport` is told when polling
 * starts and how many records came in, and it is unregistered on close.
 */
package com.ixsadex.connectors.client.pubsub.kafka.reactor;

import com.ixsadex.connectors.client.pubsub.kafka.util.diagnostics.ConsumerReport;

import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerLocalIterator<T> implements ConsumerIterator<T> {
  private static final Logger logger = LoggerFactory.getLogger(ConsumerLocalIterator.class);

  private static final int CLOSE_TIMEOUT = 30; //seconds

  /**
   * `withMaxRetries(2)` allows up to three attempts of `waitPartitions` in total, and only a
   * thrown `KafkaException` triggers a retry; a timeout inside the wait just breaks out and counts
   * as success.
   */
  private final RetryPolicy retryPolicy = new RetryPolicy().withMaxRetries(2).retryOn(KafkaException.class);

  private final String topic;

  private KafkaConsumer<String, T> consumer;

  /**
   * Holds the last polled batch. Null or empty means `getNewBatch` must poll; the partition wait
   * in the constructor may already fill it.
   */
  private ConsumerRecords<String, T> records = null;
  private Iterator<ConsumerRecord<String, T>> iterator;
  /**
   * Marked volatile so a `stop()` from another thread is seen by the polling loop between polls.
   */
  private volatile boolean stopFlagged = false;

  private final String label;

  private final ConsumerReport consumerReport;

  public ConsumerLocalIterator( 
      final KafkaConsumer consumer, final String topic, final String label, final ConsumerReport consumerReport) 
  {
    this.topic = topic;
    this.consumer = consumer;
    this.label = label;
    this.consumerReport = consumerReport;

    // The constructor blocks here until partitions are assigned, the wait times out, or the
    // retries run out.
    setupConsumer();
  }

  @Override
  public void stop() {
    stopFlagged = true;
  }

  @Override
  public T getNextCall() {
    if (iterator == null || !iterator.hasNext()) {
      // A spent batch is cleared so getNewBatch polls again; the first call keeps what the
      // partition wait polled.
      if (iterator != null) {
        records = null;
      }
      getNewBatch();
      // Once stop is flagged this returns null, even if `getNewBatch` had just set up a fresh
      // iterator.
      if (stopFlagged) {
        return null;
      }
    }

    // When not stopped, `getNewBatch` left a batch with a count above zero, so `next()` has an
    // element.
    return iterator.next().value();
  }

  private void getNewBatch() {
    consumerReport.startPolling();
    // Loops until a poll returns records, in 100 ms polls, or stop() is called. A poll that throws
    // fails the same way again, so its exception ends the consumer.
    while (records == null || records.count() == 0) {
      try {
        if (!stopFlagged) {
          records = consumer.poll(Duration.ofMillis(100)); //wait milliseconds
        } else {
          return;
        }
      } catch (Exception e) {
        logger.warn("Kafka interrupted while polling on  " + label, e);
        throw e;
      }
    }

    // Reports only non-empty batches, since the loop above exits only when the count is above
    // zero.
    consumerReport.numReceived(records.count());

    // We've got records!  
    iterator = records.iterator();
  }

  @Override
  public void closeConsumer() {
    logger.info("Closing Kafka consumer on topic {} ", topic);
    try {
      if (consumer != null) {
        // Waits up to `CLOSE_TIMEOUT` (30 s) for the close to finish.
        consumer.close(Duration.ofSeconds(CLOSE_TIMEOUT));
      }
    } catch (Exception e) {
      // A close failure is logged and swallowed. The finally block still unregisters the report
      // and nulls the consumer, so a second call skips the close but unregisters again.
      logger.warn("Failed to close consumer for topic {}: {}", topic, e.toString());
    } finally {
      consumerReport.unRegister();
      consumer = null;
    }
  }

  private void setupConsumer() {
    // Setup the consumer with a subscription to the target topic
    consumer.subscribe(Collections.singleton(topic));

    // If all attempts fail, the consumer is closed and nulled, so later polls on this instance
    // have no consumer to use.
    Failsafe.with(retryPolicy).onFailure(e -> closeConsumer()).run(() -> {
      waitPartitions(10000);
    });
  }

  private void waitPartitions(final long timeout) {
    final long waitStartTime = System.currentTimeMillis();
    boolean isReady;
    do {
      // Each pass polls for 100 ms, which lets the group assignment progress. The batch it returns
      // is kept in `records`.
      records = consumer.poll(Duration.ofMillis(100));
      final Set<TopicPartition> partitions = consumer.assignment();
      isReady = partitions != null && !partitions.isEmpty();
      // The timeout is checked after the poll and only logs a warning. For example, with a 10000
      // ms limit and about 1.1 s per pass, roughly ten passes run and then setup continues with no
      // partitions.
      if (System.currentTimeMillis() - waitStartTime > timeout) {
        logger.warn("Partition assignment timed-out for topic consumer {}", topic);
        break;
      }
      // The nap also runs on the pass that found partitions, so every wait lasts at least about
      // one second.
      nap(1000);
    }
    while (!isReady);
  }


  /**
   * An interrupt cuts the nap short; it is logged and kept for the caller.
   */
  private void nap(final int sleep) {
    try {
      Thread.sleep(sleep);
    } catch (InterruptedException e) {
      logger.warn("Wait interrupted", e);
      Thread.currentThread().interrupt();
    }
  }

}
