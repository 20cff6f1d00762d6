/*
 * Gives the plugin side lazily created Kafka clients: consumers that read ApiCall messages and
 * producers that write PluginCall messages, one per plugin type, config id or fixed key. start
 * builds six Caffeine LoadingCaches, each with a create method as loader and a shutdown function
 * for its kind of client. A create method derives the topic from the configured connectors
 * namespace, fills in the client properties, builds the client and hands it a KafkaCacheHandler
 * holding its own cache and key. The public getters load or reuse a cached client and expose its
 * Flux or Sink, so start must run before any getter, and stop empties every cache.
 */
package com.ixsadex.connectors.client.pubsub.kafka;

import com.github.benmanes.caffeine.cache.LoadingCache;
import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.reactor.KafkaFluxConsumer;
import com.ixsadex.connectors.client.pubsub.kafka.reactor.KafkaSinkProducer;
import com.ixsadex.connectors.client.pubsub.kafka.serdes.ApiCallDeserializer;
import com.ixsadex.connectors.client.pubsub.kafka.serdes.PluginCallSerializer;
import com.ixsadex.connectors.client.pubsub.kafka.topics.KafkaTopicName;
import com.ixsadex.connectors.client.pubsub.kafka.topics.KafkaTopics;
import com.ixsadex.connectors.client.pubsub.kafka.util.KafkaSupportUtil;
import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ApiCall;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.PluginCall;

import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

public class KafkaClientSupport {
  private static final Logger logger = LoggerFactory.getLogger(KafkaClientSupport.class);

  /**
   * Fixed keys for the reply and notification caches, whose loaders ignore their argument; the
   * getters always pass these keys, so each of those caches holds a single client.
   */
  private static final String REPLIES_KEY = "replies";
  private static final String NOTIFICATION_KEY = "notifications";

  private final RuntimeContext runtimeContext;

  private final KafkaComponent<KafkaProperties> kafkaComponent;

  /**
   * Each cache stays null until start runs and gets an entry on the first get for a key, built by
   * the matching create method.
   */
  private LoadingCache<String, KafkaFluxConsumer<ApiCall>> requestConsumers;
  private LoadingCache<String, KafkaSinkProducer<PluginCall>> fetchOutputProducers;
  private LoadingCache<String, KafkaFluxConsumer<ApiCall>> broadcastConsumers;
  private LoadingCache<String, KafkaFluxConsumer<ApiCall>> fetchInputConsumers;
  private LoadingCache<String, KafkaSinkProducer<PluginCall>> replyProducers;
  private LoadingCache<String, KafkaSinkProducer<PluginCall>> notificationsProducers;

  public KafkaClientSupport(RuntimeContext runtimeContext,
      KafkaComponent<KafkaProperties> kafkaComponent) {
    this.runtimeContext = runtimeContext;
    this.kafkaComponent = kafkaComponent;
  }

  @PostConstruct
  public void start() {
    logger.info("Starting");
    // Every public getter and stop dereferences the caches, so they throw NullPointerException if
    // called before this method has run.
    initProducersAndConsumers();
  }

  @PreDestroy
  public void stop() {
    logger.info("Stopping");

    // Each cache is invalidated and then cleaned up, so Caffeine runs its pending maintenance now
    // rather than on some later access.
    requestConsumers.invalidateAll();
    requestConsumers.cleanUp();
    fetchOutputProducers.invalidateAll();
    fetchOutputProducers.cleanUp();
    broadcastConsumers.invalidateAll();
    broadcastConsumers.cleanUp();
    fetchInputConsumers.invalidateAll();
    fetchInputConsumers.cleanUp();
    replyProducers.invalidateAll();
    replyProducers.cleanUp();
    notificationsProducers.invalidateAll();
    notificationsProducers.cleanUp();
  }

  private void initProducersAndConsumers() {
    // The loaders only run on a later get, and by then the field that each create method passes to
    // its KafkaCacheHandler has already been assigned here.
    requestConsumers =
        KafkaSupportUtil.createConsumerCache(this::createRequestConsumers, KafkaSupportUtil::shutdownConsumer);

    fetchOutputProducers =
        KafkaSupportUtil.createProducersCache(this::createFetchOutputProducers, KafkaSupportUtil::shutdownProducer);

    broadcastConsumers =
        KafkaSupportUtil.createConsumerCache(this::createBroadcastConsumers, KafkaSupportUtil::shutdownConsumer);

    fetchInputConsumers =
        KafkaSupportUtil.createConsumerCache(this::createFetchInputConsumers, KafkaSupportUtil::shutdownConsumer);

    replyProducers =
        KafkaSupportUtil.createProducersCache(this::createReplyProducers, KafkaSupportUtil::shutdownProducer);

    notificationsProducers =
        KafkaSupportUtil.createProducersCache(this::createNotificationsProducers, KafkaSupportUtil::shutdownProducer);
  }

  private KafkaFluxConsumer<ApiCall> createRequestConsumers(String pluginType) {
    // There is one request topic per plugin type inside the connectors namespace.
    KafkaTopicName topicName =
        KafkaTopics.createRequestKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace(), pluginType);

    Properties props = kafkaComponent.getConfig().createConsumerProperties("server-requests");
    props.put("key.deserializer", StringDeserializer.class.getCanonicalName());
    props.put("value.deserializer", ApiCallDeserializer.class.getCanonicalName());
    // The group id has no runtime id, so all runtimes that consume the same plugin type join one
    // consumer group, and Kafka splits the topic's partitions among them.
    props.put("group.id", topicName.getLocalName() + "-consumer");
    props.put("client.id", KafkaSupportUtil.createConsumerClientId(topicName, "requests-consumer", runtimeContext.getId()));
    // Auto commit is off, and a group with no committed offset starts at the end of the topic, so
    // records published before then are skipped.
    props.put("enable.auto.commit", false);
    props.put("auto.offset.reset", "latest");

    KafkaFluxConsumer<ApiCall> consumer =
        new KafkaFluxConsumer<>(kafkaComponent, topicName.toString(), props, "server-requests" + pluginType);
    // The handler receives this cache and the same key the loader was called with, which links the
    // new consumer to its own cache entry.
    consumer.setCacheHandler(new KafkaCacheHandler<>(requestConsumers, pluginType));

    return consumer;
  }

  /**
   * Create a producer that writes {@link PluginCall} fetch outputs to the fetch-output topic of the
   * given config id.
   */
  private KafkaSinkProducer<PluginCall> createFetchOutputProducers(String configId) {
    KafkaTopicName topicName =
        KafkaTopics.createFetchOutputKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace(), configId);

    Properties props = kafkaComponent.getConfig().createProducerProperties("fetch-outputs");
    props.put("client.id",
        KafkaSupportUtil.createProducerClientId(topicName, "fetch-output-producer", runtimeContext.getId()));
    props.put("value.serializer", PluginCallSerializer.class.getCanonicalName());
    props.put("key.serializer", StringSerializer.class.getCanonicalName());

    KafkaSinkProducer<PluginCall> producer =
        new KafkaSinkProducer<>(kafkaComponent, topicName.getTopic(), props);
    producer.setCacheHandler(new KafkaCacheHandler<>(fetchOutputProducers, configId));
    return producer;
  }

  /**
   * Create a consumer of ApiCall broadcasts from a Kafka topic. These are calls like
   * fetcherStart/Stop, configEventNotification, and so forth. The specific topic from which
   * broadcasts are consumed depends on the {@code pluginType}.
   */
  private KafkaFluxConsumer<ApiCall> createBroadcastConsumers(String pluginType) {
    KafkaTopicName topicName =
        KafkaTopics.createBroadcastKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace(), pluginType);

    Properties props = kafkaComponent.getConfig().createConsumerProperties("server-broadcasts");
    props.put("key.deserializer", StringDeserializer.class.getCanonicalName());
    props.put("value.deserializer", ApiCallDeserializer.class.getCanonicalName());
    // Adding the runtime id gives each runtime its own group, so every runtime receives every
    // broadcast instead of a share of the partitions.
    props.put("group.id", topicName.getLocalName() + "-consume-" + runtimeContext.getId());
    props.put("client.id",
        KafkaSupportUtil.createConsumerClientId(topicName, "broadcasts-consumer", runtimeContext.getId()));

    props.put("enable.auto.commit", false);
    props.put("auto.offset.reset", "latest");

    KafkaFluxConsumer<ApiCall> consumer =
        new KafkaFluxConsumer<>(kafkaComponent, topicName.toString(), props, "server-broadcasts" + pluginType);
    consumer.setCacheHandler(new KafkaCacheHandler<>(broadcastConsumers, pluginType));

    return consumer;
  }

  private KafkaFluxConsumer<ApiCall> createFetchInputConsumers(String configId) {
    KafkaTopicName topicName =
        KafkaTopics.createFetchInputKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace(), configId);

    Properties props = kafkaComponent.getConfig().createConsumerProperties("server-fetch-input");
    props.put("key.deserializer", StringDeserializer.class.getCanonicalName());
    props.put("value.deserializer", ApiCallDeserializer.class.getCanonicalName());
    // As with requests, the group is shared per config id, so runtimes that read the same config
    // id split its fetch inputs.
    props.put("group.id", topicName.getLocalName() + "-consumer");
    props.put("client.id", KafkaSupportUtil
        .createConsumerClientId(topicName, "fetch-input-consumer", runtimeContext.getId()));
    props.put("enable.auto.commit", false);
    props.put("auto.offset.reset", "latest");

    KafkaFluxConsumer<ApiCall> consumer =
        new KafkaFluxConsumer<>(kafkaComponent, topicName.toString(), props, "server-fetch-input" + configId);
    consumer.setCacheHandler(new KafkaCacheHandler<>(fetchInputConsumers, configId));

    return consumer;
  }

  /**
   * Create a producer that writes replies to the replies topic.
   */
  private KafkaSinkProducer<PluginCall> createReplyProducers(String unused) {
    // The argument is ignored because the replies topic depends only on the namespace.
    KafkaTopicName replyTopic = KafkaTopics.createReplyKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace());

    Properties props = kafkaComponent.getConfig().createProducerProperties("plugin-replies");
    props.put("client.id",
        KafkaSupportUtil.createProducerClientId(replyTopic, "reply-producer", runtimeContext.getId()));
    props.put("value.serializer", PluginCallSerializer.class.getCanonicalName());
    props.put("key.serializer", StringSerializer.class.getCanonicalName());

    KafkaSinkProducer<PluginCall> producer =
        new KafkaSinkProducer<>(kafkaComponent, replyTopic.getTopic(), props);
    // The producer registers under REPLIES_KEY rather than the loader argument, which is the same
    // key getReplySink uses.
    producer.setCacheHandler(new KafkaCacheHandler<>(replyProducers, REPLIES_KEY));
    return producer;
  }

  private KafkaSinkProducer<PluginCall> createNotificationsProducers(String unused) {
    // Like the reply producer, this ignores its argument and writes to one namespace-wide topic.
    KafkaTopicName notificationsTopic =
        KafkaTopics.createNotificationsKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace());

    Properties props = kafkaComponent.getConfig().createProducerProperties("plugin-notifications");
    props.put("client.id",
        KafkaSupportUtil.createProducerClientId(notificationsTopic, "notifications-producer", runtimeContext.getId()));
    props.put("value.serializer", PluginCallSerializer.class.getCanonicalName());
    props.put("key.serializer", StringSerializer.class.getCanonicalName());

    KafkaSinkProducer<PluginCall> producer =
        new KafkaSinkProducer<>(kafkaComponent, notificationsTopic.getTopic(), props);
    producer.setCacheHandler(new KafkaCacheHandler<>(notificationsProducers, NOTIFICATION_KEY));
    return producer;
  }

  public Function<String, Flux<ApiCall>> getFetchInputProvider() {
    // Returns a function so that callers can pick a config id later; each call loads or reuses
    // that id's consumer, and the trace log runs once for each item that passes.
    return (configId) ->
        Objects.requireNonNull(fetchInputConsumers.get(configId))
            .getFlux()
            .doOnNext(apiCall -> logger.trace("Received fetch-input from Kafka for configId={}", configId));
  }

  public Flux<ApiCall> getBroadcasts(String connectorType) {
    // Caffeine's get is declared nullable, so requireNonNull turns a null load into an immediate
    // NullPointerException.
    return Objects.requireNonNull(broadcastConsumers.get(connectorType))
        .getFlux()
        .filter(apiCall -> {
          // Keeps fetcher start, fetcher stop and config event notification calls only; the filter
          // in getRequests is its exact complement.
          return apiCall.hasFetcherStartReq() || apiCall.hasFetcherStopReq() ||
              apiCall.hasConfigEventNotification();
        })
        .share();
  }

  public Function<String, Sinks.Many<PluginCall>> getFetchOutputSinkProvider() {
    // Each config id gets its own producer and sink, created the first time that id is requested.
    return (configId) -> Objects.requireNonNull(fetchOutputProducers.get(configId)).getSink();
  }

  public Flux<ApiCall> getRequests(String connectorType) {
    return Objects.requireNonNull(requestConsumers.get(connectorType))
        .getFlux()
        .filter(apiCall -> {
          // Drops the three broadcast kinds, so a call that matches the filter in getBroadcasts
          // never appears here.
          return !apiCall.hasFetcherStartReq() && !apiCall.hasFetcherStopReq() &&
              !apiCall.hasConfigEventNotification();
        })
        .share();
  }

  public Sinks.Many<PluginCall> getReplySink() {
    // The producer's cache handler is registered under REPLIES_KEY, so the same key is used here.
    return Objects.requireNonNull(replyProducers.get(REPLIES_KEY)).getSink();
  }

  public Sinks.Many<PluginCall> getNotificationSink() {
    // The loader ignores its argument, so NOTIFICATION_KEY only matches the key under which the
    // producer registers its handler.
    return Objects.requireNonNull(notificationsProducers.get(NOTIFICATION_KEY)).getSink();
  }
}
