/*
 * Sends values to one Kafka topic through a unicast sink whose only subscriber, attached in the
 * constructor, calls send for each value. The constructor picks the producer: in remote mode a
 * bridge proxy with string keys and byte values, otherwise a KafkaProducer after making sure the
 * topic exists. The cache calls setCacheHandler after construction; if the sink later completes or
 * fails without a shutdown, ended() invalidates the cache entry, and the cache's removal listener
 * then calls shutdown(), which completes the sink, closes the producer and unregisters the stats.
 */
package com.ixsadex.connectors.client.pubsub.kafka.reactor;

import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.KafkaCacheHandler;
import com.ixsadex.connectors.client.pubsub.kafka.KafkaProperties;
import com.ixsadex.connectors.client.pubsub.kafka.bridge.KafkaProducerProxy;
import com.ixsadex.connectors.client.pubsub.kafka.util.KafkaAdminUtil;
import com.ixsadex.connectors.client.pubsub.kafka.util.diagnostics.DiagnosticsManager;
import com.ixsadex.connectors.client.pubsub.kafka.util.diagnostics.ProducerStats;

import java.util.Properties;
import java.util.function.Function;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Sinks;

/**
 * Sends each value emitted into its sink to one topic, keyed by the key function when there is one.
 */
public class KafkaSinkProducer<T> {
  private static final Logger logger = LoggerFactory.getLogger(KafkaSinkProducer.class);

  private final String topic;
  private final Function<T, String> keyFunction;
  private final Producer<String, T> producer;
  private final ProducerStats producerStats;
  /**
   * Unicast allows one subscriber, the constructor's own; Reactor sinks fail emissions made
   * concurrently from several threads, so emitters must take turns.
   */
  private final Sinks.Many<T> sink = Sinks.many().unicast().onBackpressureBuffer();
  /**
   * Set before the sink completes in shutdown(), so the completion callback sees it and skips
   * invalidation.
   */
  private volatile boolean shutdownRequested = false;
  /**
   * Written by whoever builds the producer and read on the emitting thread; until it is set,
   * ended() does nothing.
   */
  private volatile KafkaCacheHandler<KafkaSinkProducer<T>> cacheHandler;

  public KafkaSinkProducer(final KafkaComponent<KafkaProperties> kafkaComponent, final String topic,
                           final Properties props) {
    // Without a key function every record has a null key.
    this(kafkaComponent, topic, props, null);
  }

  /**
   * In remote mode the proxy serializes each value itself, and the bridge sends the bytes.
   */
  @SuppressWarnings("unchecked")
  public KafkaSinkProducer(final KafkaComponent<KafkaProperties> kafkaComponent, final String topic,
                           final Properties props, final Function<T, String> keyFunction) {
    this.topic = topic;
    this.keyFunction = keyFunction;
    if (kafkaComponent.getConfig().isRemote()) {
      // These keys are written into the caller's props object, which the proxy then receives.
      props.put("key.serializer", StringSerializer.class.getCanonicalName());
      props.put("value.serializer", ByteArraySerializer.class.getCanonicalName());
      producer = (Producer<String, T>) new KafkaProducerProxy<T>(topic, props,
          kafkaComponent.getConfig().getKafkaBridgeConfig());
    } else {
      // Only in local mode; the topic exists before the first send, and an existing topic is left
      // as it is.
      KafkaAdminUtil.createTopic(topic, kafkaComponent);
      // KafkaProperties supplies only bootstrap.servers, so the caller's props must name
      // serializers for String keys and T values, or KafkaProducer refuses to start.
      producer = new KafkaProducer<>(props);
    }
    producerStats = new ProducerStats(topic);
    // Stays registered until shutdown().
    DiagnosticsManager.registerProducer(producerStats);
    // Subscribing comes last, so topic, producer and stats are all set before any value reaches
    // send.
    sink.asFlux().subscribe(this::send, this::ended, this::ended);
  }

  public Sinks.Many<T> getSink() {
    return sink;
  }

  public void setCacheHandler(final KafkaCacheHandler<KafkaSinkProducer<T>> cacheHandler) {
    this.cacheHandler = cacheHandler;
  }

  /**
   * Completes the sink, closes the producer and unregisters its stats.
   */
  public void shutdown() {
    logger.info("Shutting down the producer of topic {}", topic);
    shutdownRequested = true;
    // Flag first, then complete: the completion reaches ended(), which then sees shutdownRequested
    // and leaves the cache alone.
    sink.tryEmitComplete();
    producer.close();
    DiagnosticsManager.unRegisterProducer(producerStats);
  }

  private void send(final T value) {
    // The send is asynchronous, so the count below reflects records handed to the producer, not
    // records the broker confirmed.
    producer.send(new ProducerRecord<>(topic, keyFunction == null ? null : keyFunction.apply(value), value));
    producerStats.numSent(1);
  }

  private void ended(final Throwable error) {
    // Errors share the completion path after being logged.
    logger.error("Producer of topic " + topic + " failed", error);
    ended();
  }

  /**
   * A sink that ended without a shutdown drops its cache entry, which shuts this producer down.
   */
  private void ended() {
    // The volatile field is read once, so the null check and the call use the same handler.
    KafkaCacheHandler<KafkaSinkProducer<T>> handler = cacheHandler;
    if (!shutdownRequested && handler != null) {
      handler.invalidate();
    }
  }
}
