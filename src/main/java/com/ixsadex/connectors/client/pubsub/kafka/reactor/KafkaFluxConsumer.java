package com.ixsadex.connectors.client.pubsub.kafka.reactor;

import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.KafkaCacheHandler;
import com.ixsadex.connectors.client.pubsub.kafka.KafkaProperties;
import com.ixsadex.connectors.client.pubsub.kafka.util.diagnostics.ConsumerStatsRecord;

import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;
import reactor.util.concurrent.Queues;

/**
 * Consumes one topic on a thread of its own and hands each value to a Flux. Values that come before
 * the first subscriber are kept for it.
 */
public class KafkaFluxConsumer<T> {
  private static final Logger logger = LoggerFactory.getLogger(KafkaFluxConsumer.class);

  private final String topic;
  private final ConsumerIterator<T> consumerIterator;
  private final Sinks.Many<T> sink = Sinks.many().multicast().onBackpressureBuffer(Queues.SMALL_BUFFER_SIZE, false);
  private final Thread consumerThread;
  private volatile boolean shutdownRequested = false;
  private volatile KafkaCacheHandler<KafkaFluxConsumer<T>> cacheHandler;

  /**
   * Blocks until the consumer has its partitions.
   */
  public KafkaFluxConsumer(final KafkaComponent<KafkaProperties> kafkaComponent, final String topic,
                           final Properties props, final String label) {
    this.topic = topic;
    this.consumerIterator =
        new ConsumerIteratorFactory(kafkaComponent).createIterator(topic, props, label, new ConsumerStatsRecord(topic));
    this.consumerThread = new Thread(this::run, "kafka-flux-consumer-" + label);
    consumerThread.start();
  }

  public Flux<T> getFlux() {
    return sink.asFlux();
  }

  public void setCacheHandler(final KafkaCacheHandler<KafkaFluxConsumer<T>> cacheHandler) {
    this.cacheHandler = cacheHandler;
  }

  /**
   * Stops the iterator, waits for the consumer thread, closes the consumer and completes the Flux.
   */
  public void shutdown() {
    logger.info("Shutting down the consumer of topic {}", topic);
    shutdownRequested = true;
    consumerIterator.stop();
    if (Thread.currentThread() != consumerThread) {
      try {
        consumerThread.join();
      } catch (InterruptedException e) {
        logger.warn("Interrupted while waiting for the consumer of topic " + topic, e);
        Thread.currentThread().interrupt();
      }
    }
    consumerIterator.closeConsumer();
    sink.tryEmitComplete();
  }

  /**
   * The iterator gives null only once it is stopped, and throws when its consumer fails. When either
   * happens without a shutdown (the bridge closed the stream, or a poll failed), the cache entry is
   * dropped, which shuts this consumer down.
   */
  private void run() {
    T value;
    try {
      while ((value = consumerIterator.getNextCall()) != null) {
        // A full buffer holds the consumer back until the subscribers catch up.
        Sinks.EmitResult result;
        while (((result = sink.tryEmitNext(value)) == Sinks.EmitResult.FAIL_OVERFLOW
            || result == Sinks.EmitResult.FAIL_ZERO_SUBSCRIBER) && !shutdownRequested) {
          LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
        }
      }
      logger.info("Consumer of topic {} ended", topic);
    } catch (RuntimeException e) {
      logger.error("Consumer of topic " + topic + " failed", e);
    }
    // The entry is dropped before the Flux completes, so a subscriber that sees the end gets a
    // fresh consumer from the cache.
    KafkaCacheHandler<KafkaFluxConsumer<T>> handler = cacheHandler;
    if (!shutdownRequested && handler != null) {
      handler.invalidate();
    }
    sink.tryEmitComplete();
  }
}
