/*
 * Gives the server side lazily created Kafka clients, the mirror image of the plugin side:
 * producers that write ApiCall requests and fetch inputs, and consumers that read PluginCall
 * replies, notifications and fetch outputs. start builds five Caffeine LoadingCaches, each with a
 * create method as loader and a shutdown function for its kind of client. The public methods load
 * or reuse a cached client and return its Sink or Flux, either directly or as a function of an id.
 * stop invalidates and cleans up every cache, so start must run first.
 */
package com.ixsadex.connectors.client.pubsub.kafka;

import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.base.Strings;
import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.reactor.KafkaFluxConsumer;
import com.ixsadex.connectors.client.pubsub.kafka.reactor.KafkaSinkProducer;
import com.ixsadex.connectors.client.pubsub.kafka.serdes.ApiCallSerializer;
import com.ixsadex.connectors.client.pubsub.kafka.serdes.PluginCallDeserializer;
import com.ixsadex.connectors.client.pubsub.kafka.topics.KafkaTopicName;
import com.ixsadex.connectors.client.pubsub.kafka.topics.KafkaTopics;
import com.ixsadex.connectors.client.pubsub.kafka.util.KafkaSupportUtil;
import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos.FetchItem.Input;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ApiCall;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.PluginCall;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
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

public class KafkaServerSupport {
  private static final Logger logger = LoggerFactory.getLogger(KafkaServerSupport.class);

  /**
   * Fixed keys for the two caches whose loaders ignore their argument, because replies and
   * notifications each use a single namespace-wide topic.
   */
  private static final String REPLIES_KEY = "replies";
  private static final String NOTIFICATION_KEY = "notifications";

  private final RuntimeContext runtimeContext;

  private final KafkaComponent<KafkaProperties> kafkaComponent;

  /**
   * Each cache is null until start runs, and it gets an entry on the first get for a key.
   */
  private LoadingCache<String, KafkaFluxConsumer<PluginCall>> repliesConsumers;
  private LoadingCache<String, KafkaFluxConsumer<PluginCall>> notificationsConsumers;
  private LoadingCache<String, KafkaFluxConsumer<PluginCall>> fetchOutputConsumers;
  private LoadingCache<String, KafkaSinkProducer<ApiCall>> fetchInputProducers;
  private LoadingCache<String, KafkaSinkProducer<ApiCall>> requestProducers;

  public KafkaServerSupport(RuntimeContext runtimeContext,
      KafkaComponent<KafkaProperties> kafkaComponent) {
    this.runtimeContext = runtimeContext;
    this.kafkaComponent = kafkaComponent;
  }

  @PostConstruct
  public void start() {
    logger.info("Starting");
    initProducersAndConsumers();
  }

  @PreDestroy
  public void stop() {
    logger.info("Stopping");
    shutdownProducersAndConsumers();
  }

  private void shutdownProducersAndConsumers() {
    // Consumers are shut down first and producers after them; each cache is invalidated and then
    // cleaned up, so Caffeine runs its pending maintenance at once.
    repliesConsumers.invalidateAll();
    repliesConsumers.cleanUp();

    notificationsConsumers.invalidateAll();
    notificationsConsumers.cleanUp();

    fetchOutputConsumers.invalidateAll();
    fetchOutputConsumers.cleanUp();

    fetchInputProducers.invalidateAll();
    fetchInputProducers.cleanUp();

    requestProducers.invalidateAll();
    requestProducers.cleanUp();
  }

  private void initProducersAndConsumers() {
    // The loaders run only on a later get, when the cache fields that the create methods read have
    // already been assigned.
    repliesConsumers =
        KafkaSupportUtil.createConsumerCache(this::createRepliesConsumer, KafkaSupportUtil::shutdownConsumer);

    notificationsConsumers =
        KafkaSupportUtil.createConsumerCache(this::createNotificationsConsumers, KafkaSupportUtil::shutdownConsumer);

    fetchOutputConsumers =
        KafkaSupportUtil.createConsumerCache(this::createFetchOutputConsumers, KafkaSupportUtil::shutdownConsumer);

    fetchInputProducers =
        KafkaSupportUtil.createProducersCache(this::createFetchInputProducers, KafkaSupportUtil::shutdownProducer);

    requestProducers =
        KafkaSupportUtil.createProducersCache(this::createRequestProducers, KafkaSupportUtil::shutdownProducer);
  }

  public Function<String, Sinks.Many<ApiCall>> getBroadcastSinkProvider() {
    // These sinks come from requestProducers, so writes go to the request topic for the given id.
    return (id) -> Objects.requireNonNull(requestProducers.get(id)).getSink();
  }

  public Function<String, Sinks.Many<ApiCall>> getFetchInputSinkProvider() {
    return (id) -> Objects.requireNonNull(fetchInputProducers.get(id)).getSink();
  }

  public Flux<PluginCall> getNotifications() {
    // Every call passes the same key, so all notification subscribers are served by one cached
    // consumer, reached through a new shared flux.
    return Objects.requireNonNull(notificationsConsumers.get(NOTIFICATION_KEY)).getFlux().share();
  }

  public Flux<PluginCall> getReplies() {
    return Objects.requireNonNull(repliesConsumers.get(REPLIES_KEY)).getFlux().share();
  }

  public Function<String, Flux<PluginCall>> getFetchOutputProvider() {
    // Unlike getNotifications and getReplies, this returns the per-id flux without share.
    return (id) -> Objects.requireNonNull(fetchOutputConsumers.get(id)).getFlux();
  }

  private KafkaFluxConsumer<PluginCall> createNotificationsConsumers(String ignoredId) {
    KafkaTopicName topicName =
        KafkaTopics.createNotificationsKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace());

    KafkaFluxConsumer<PluginCall> consumer = createCallsFromPluginConsumer(topicName, "plugin-notifications");
    consumer.setCacheHandler(new KafkaCacheHandler<>(notificationsConsumers, NOTIFICATION_KEY));
    return consumer;
  }

  private KafkaFluxConsumer<PluginCall> createRepliesConsumer(String ignoredId) {
    KafkaTopicName topicName =
        KafkaTopics.createReplyKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace());
    return createCallsFromPluginConsumer(topicName, "plugin-replies");
  }

  /**
   * Shared setup for the replies and notifications topics: the runtime id in the group id gives
   * each runtime its own group, so every runtime receives all of these calls, and a group with no
   * committed offset starts at the newest records.
   */
  private KafkaFluxConsumer<PluginCall> createCallsFromPluginConsumer(KafkaTopicName topicName, String consumerName) {
    Properties props = kafkaComponent.getConfig().createConsumerProperties(consumerName);
    props.put("key.deserializer", StringDeserializer.class.getCanonicalName());
    props.put("value.deserializer", PluginCallDeserializer.class.getCanonicalName());
    props.put("group.id", topicName.getLocalName() + "-consumer-" + runtimeContext.getId());
    props.put("client.id",
        KafkaSupportUtil.createConsumerClientId(topicName, "plugins-calls-consumer", runtimeContext.getId()));
    props.put("enable.auto.commit", false);
    props.put("auto.offset.reset", "latest");

    return new KafkaFluxConsumer<>(kafkaComponent, topicName.toString(), props, consumerName);
  }

  /**
   * Builds a consumer for one config id's fetch-output topic.
   */
  private KafkaFluxConsumer<PluginCall> createFetchOutputConsumers(String configId) {
    KafkaTopicName topicName =
        KafkaTopics.createFetchOutputKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace(), configId);

    Properties props = kafkaComponent.getConfig().createConsumerProperties("fetch-outputs");
    props.put("key.deserializer", StringDeserializer.class.getCanonicalName());
    props.put("value.deserializer", PluginCallDeserializer.class.getCanonicalName());
    // The group id has no runtime id, so runtimes that read the same config id share a group and
    // split its partitions.
    props.put("group.id", topicName.getLocalName() + "-consumer");
    props.put("client.id",
        KafkaSupportUtil.createConsumerClientId(topicName, "fetch-output-consumer", runtimeContext.getId()));
    props.put("enable.auto.commit", false);
    props.put("auto.offset.reset", "latest");

    KafkaFluxConsumer<PluginCall> consumer =
        new KafkaFluxConsumer<>(kafkaComponent, topicName.toString(), props, topicName.getLocalName());
    consumer.setCacheHandler(new KafkaCacheHandler<>(fetchOutputConsumers, configId));
    return consumer;
  }


  private KafkaSinkProducer<ApiCall> createFetchInputProducers(String id) {
    KafkaTopicName topicName =
        KafkaTopics.createFetchInputKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace(), id);

    Properties props = kafkaComponent.getConfig().createProducerProperties("fetch-input-producer");
    props.put("client.id",
        KafkaSupportUtil.createProducerClientId(topicName, "fetch-input-producer", runtimeContext.getId()));
    props.put("value.serializer", ApiCallSerializer.class.getCanonicalName());
    props.put("key.serializer", StringSerializer.class.getCanonicalName());

    KafkaSinkProducer<ApiCall> producer =
        new KafkaSinkProducer<>(kafkaComponent, topicName.toString(), props, this::getOrderingKey);
    producer.setCacheHandler(new KafkaCacheHandler<>(fetchInputProducers, id));
    return producer;
  }

  private KafkaSinkProducer<ApiCall> createRequestProducers(String id) {
    KafkaTopicName topicName =
        KafkaTopics.createRequestKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace(), id);

    Properties props = kafkaComponent.getConfig().createProducerProperties("server-requests-producer");
    props.put("client.id",
        KafkaSupportUtil.createProducerClientId(topicName, "requests-producer", runtimeContext.getId()));
    props.put("value.serializer", ApiCallSerializer.class.getCanonicalName());
    props.put("key.serializer", StringSerializer.class.getCanonicalName());

    return new KafkaSinkProducer<>(kafkaComponent, topicName.toString(), props);
  }

  // Record key for fetch inputs: the fetch group if set, otherwise the item id, Base64-encoded.
  private String getOrderingKey(ApiCall apiCall) {
    // Only a fetcher fetch request that carries an input yields a key; any other call logs the
    // warning and gets null.
    if (apiCall.hasFetcherFetchReq() && apiCall.getFetcherFetchReq().hasInput()) {
      Input input = apiCall.getFetcherFetchReq().getInput();
      byte[] orderingKey;

      String fetchGroup = input.getFetchGroup();
      // Protobuf string getters return an empty string when a field is unset, so the fetch group
      // wins whenever it is non-empty; for example, fetch group g1 gives the bytes 0x67 0x31,
      // which encode as ZzE=, and every input in g1 gets that key whatever its id.
      if (!Strings.isNullOrEmpty(fetchGroup)) {
        logger.debug("fetchGroup={} for id={}", fetchGroup, input.getId());
        orderingKey = fetchGroup.getBytes(StandardCharsets.UTF_8);
      } else {
        orderingKey = input.getId().getBytes(StandardCharsets.UTF_8);
      }

      // Equal source text always encodes to an equal string, so inputs with the same fetch group,
      // or with the same id when no group is set, get the same key.
      return Base64.getEncoder().encodeToString(orderingKey);
    }

    logger.warn("Received ApiCall without a FetchInput; this shouldn't happen.");
    return null;
  }
}
