/*
 * Keeps static registries of producer and consumer stats, keyed by a role prefix plus the topic
 * name. When debug logging is on at class load, a daemon timer gathers every registered object's
 * current stats every 5 s and logs them. The log is written only while some registered key
 * contains the fetch input topic name. Registration, removal and gathering all synchronize on the
 * class, so the timer thread and callers never touch the maps at the same time.
 */
package com.ixsadex.connectors.client.pubsub.kafka.util.diagnostics;

import com.ixsadex.connectors.client.pubsub.kafka.topics.KafkaTopics;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagnosticsManager {
  private static final Logger logger = LoggerFactory.getLogger(DiagnosticsManager.class);
  
  private static final String CONSUMER_PREFIX = "consumer-";
  private static final String PRODUCER_PREFIX = "producer-";

  private static final long TIMER_PERIOD = 5000;
  
  /**
   * A plain `HashMap` guarded by the class lock, so the order of entries in the logged report is
   * unspecified.
   */
  private static final Map<String, ProducerStats> producers = new HashMap<>();

  private static final Map<String, ConsumerStats> consumers = new HashMap<>();
  
  static {
    // Checked once, when the class is initialised. Turning debug on later does not start the
    // timer.
    if (logger.isDebugEnabled()) {
      // The timer thread is a daemon, so it does not keep the JVM running.
      Timer timer = new Timer(DiagnosticsManager.class.getName(), true);

      TimerTask logTask = new TimerTask() {
        @Override
        public void run() {
          String stats = gatherStats();
          if (stats != null) {
            logger.debug(stats);
          }
        }
      };

      // Runs first at once, then every `TIMER_PERIOD` (5000 ms).
      timer.schedule(logTask, 0, TIMER_PERIOD);
    }
  }
  
  public static synchronized void registerConsumer(ConsumerStats consumer) {
    // A consumer on topic "orders" is stored as "consumer-orders". A second registration for the
    // same topic replaces the first.
    consumers.put(CONSUMER_PREFIX + consumer.getTopic(), consumer);
  }

  public static synchronized void unRegisterConsumer(ConsumerStats consumer) {
    // Removal is by key, so unregistering any stats object with this topic removes whichever one
    // is currently registered.
    consumers.remove(CONSUMER_PREFIX + consumer.getTopic());
  }

  public static synchronized void registerProducer(ProducerStats producer) {
    producers.put(PRODUCER_PREFIX + producer.getTopic(), producer);
  }
    
  public static synchronized void unRegisterProducer(ProducerStats producer) {
    producers.remove(PRODUCER_PREFIX + producer.getTopic());
  }

  private static synchronized String gatherStats() {
    StringBuilder sb = new StringBuilder().append('\n');

    // Stats are only reported while a fetch input topic is registered
    boolean indicationJobIsRunning = false;

    for (Map.Entry<String, ProducerStats> e : producers.entrySet()) {
      sb.append(e.getValue().getCurrentStats());

      if (!indicationJobIsRunning) {
        // This is a substring test on the prefixed key, so any topic whose name contains the fetch
        // input name also turns reporting on.
        indicationJobIsRunning = e.getKey().contains(KafkaTopics.FETCH_INPUT_TOPIC_NAME);
      }
    }

    for (Map.Entry<String, ConsumerStats> e : consumers.entrySet()) {
      sb.append(e.getValue().getCurrentStats());

      if (!indicationJobIsRunning) {
        indicationJobIsRunning = e.getKey().contains(KafkaTopics.FETCH_INPUT_TOPIC_NAME);
      }
    }

    // Returning null makes the timer task skip logging for that period.
    return indicationJobIsRunning ? sb.toString() : null;
  }
}
