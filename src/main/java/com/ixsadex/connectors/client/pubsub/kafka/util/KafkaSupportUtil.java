/*
 * Builds the consumer and producer caches and supplies the pieces around them: shutdownConsumer
 * and shutdownProducer take the key, value and cause that a removal listener receives and shut the
 * value down, and the two id helpers build client ids. Neither cache sets a size or expiry, so an
 * entry stays until it is invalidated.
 */
package com.ixsadex.connectors.client.pubsub.kafka.util;

import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.RemovalListener;
import com.ixsadex.connectors.client.pubsub.kafka.reactor.KafkaFluxConsumer;
import com.ixsadex.connectors.client.pubsub.kafka.reactor.KafkaSinkProducer;
import com.ixsadex.connectors.client.pubsub.kafka.topics.KafkaTopicName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaSupportUtil {
  private static final Logger logger = LoggerFactory.getLogger(KafkaSupportUtil.class);

  /**
   * The removal listener runs on the thread that removes the entry, so invalidateAll() followed by
   * cleanUp() has shut every entry down when it returns.
   */
  public static <T> LoadingCache<String, KafkaFluxConsumer<T>> createConsumerCache(
      final CacheLoader<String, KafkaFluxConsumer<T>> loader,
      final RemovalListener<String, KafkaFluxConsumer<T>> removalListener) {
    // With Runnable::run the listener runs on the invalidating thread; when KafkaFluxConsumer
    // invalidates from its own consumer thread, its shutdown runs on that thread, which is why
    // shutdown skips joining itself.
    return Caffeine.newBuilder().executor(Runnable::run).removalListener(removalListener).build(loader);
  }

  public static <T> LoadingCache<String, KafkaSinkProducer<T>> createProducersCache(
      final CacheLoader<String, KafkaSinkProducer<T>> loader,
      final RemovalListener<String, KafkaSinkProducer<T>> removalListener) {
    // Same-thread listener here too: a producer whose sink ended invalidates its entry, and its
    // shutdown runs on the thread that completed the sink.
    return Caffeine.newBuilder().executor(Runnable::run).removalListener(removalListener).build(loader);
  }

  public static <T> void shutdownConsumer(final String key, final KafkaFluxConsumer<T> consumer, final RemovalCause cause) {
    logger.info("Shutting down consumer {} ({})", key, cause);
    consumer.shutdown();
  }

  public static <T> void shutdownProducer(final String key, final KafkaSinkProducer<T> producer, final RemovalCause cause) {
    logger.info("Shutting down producer {} ({})", key, cause);
    producer.shutdown();
  }

  public static String createConsumerClientId(final KafkaTopicName topicName, final String role, final String runtimeId) {
    // For local name plugin-requests-web, role req and runtime plugin-1 this gives
    // plugin-requests-web-req-plugin-1.
    return topicName.getLocalName() + "-" + role + "-" + runtimeId;
  }

  public static String createProducerClientId(final KafkaTopicName topicName, final String role, final String runtimeId) {
    // Producers use the consumer format, so a consumer and producer with the same topic, role and
    // runtime get the same id.
    return createConsumerClientId(topicName, role, runtimeId);
  }
}
