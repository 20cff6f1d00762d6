/*
 * Checks the Kafka transport between the platform side (KafkaServerSupport) and the plugin side
 * (KafkaClientSupport), with both talking directly to one embedded broker through a single shared
 * KafkaComponent. Before each test both sides start under a namespace equal to the test method's
 * name, so topics never overlap; after each test both sides stop. Tests emit into sinks handed out
 * by one side and read the fluxes handed out by the other. They check delivery order, record keys,
 * unreadable records, shutdown and the diagnostics text. BridgeTest reuses the constants and
 * assertCarried to send the same traffic through the bridge.
 */
package com.ixsadex.connectors.client.pubsub.kafka;

import static com.ixsadex.connectors.client.pubsub.kafka.BridgeExample.PLUGIN_TYPE;
import static com.ixsadex.connectors.client.pubsub.kafka.BridgeExample.fetch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.reactor.ConsumerLocalIterator;
import com.ixsadex.connectors.client.pubsub.kafka.topics.KafkaTopics;
import com.ixsadex.connectors.client.pubsub.kafka.util.diagnostics.ConsumerStatsRecord;
import com.ixsadex.connectors.client.pubsub.kafka.util.diagnostics.DiagnosticsManager;
import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ApiCall;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ConfigEventNotification;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.FetcherStartReq;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.FetcherStopReq;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.PluginCall;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

/** Both sides in local mode, on one broker; each test has a namespace of its own. */
class KafkaSupportTest {
  /**
   * Upper bound on every blocking wait here and in BridgeTest.
   */
  static final Duration TIMEOUT = Duration.ofSeconds(60);
  /**
   * Each one carries a default-instance payload, so only the kind of payload set tells these calls
   * apart.
   */
  static final ApiCall START = ApiCall.newBuilder().setFetcherStartReq(FetcherStartReq.getDefaultInstance()).build();
  static final ApiCall STOP = ApiCall.newBuilder().setFetcherStopReq(FetcherStopReq.getDefaultInstance()).build();
  static final ApiCall CONFIG_EVENT =
      ApiCall.newBuilder().setConfigEventNotification(ConfigEventNotification.getDefaultInstance()).build();

  private static EmbeddedKafkaKraftBroker broker;
  private String namespace;
  private KafkaServerSupport server;
  private KafkaClientSupport client;

  @BeforeAll
  static void startBroker() {
    broker = new EmbeddedKafkaKraftBroker(1, 1);
    broker.afterPropertiesSet();
  }

  @AfterAll
  static void stopBroker() {
    broker.destroy();
  }

  @BeforeEach
  void start(TestInfo test) {
    namespace = test.getTestMethod().orElseThrow().getName();
    // Both sides get the same component. In BridgeTest, by contrast, the plugin's settings point
    // at the bridge.
    KafkaComponent<KafkaProperties> component = new KafkaComponent<>(BridgeExample.kafkaProperties(broker, namespace));
    server = new KafkaServerSupport(new RuntimeContext("platform-1"), component);
    client = new KafkaClientSupport(new RuntimeContext("plugin-1"), component);
    server.start();
    client.start();
  }

  @AfterEach
  void stop() {
    // This also runs after tests that have already stopped both sides, so a second stop must not
    // throw.
    client.stop();
    server.stop();
  }

  /** Broadcasts travel on the request topic; each side of the plugin keeps only its own kind. */
  @Test
  void requestsAndBroadcastsReachTheirOwnFlux() {
    Flux<ApiCall> requests = client.getRequests(PLUGIN_TYPE);
    Flux<ApiCall> broadcasts = client.getBroadcasts(PLUGIN_TYPE);
    List<ApiCall> sent = List.of(fetch("a", ""), START, fetch("b", ""), STOP, CONFIG_EVENT);
    // All five go to the broadcast sink. requests keeps only the two fetch calls, while broadcasts
    // keeps START, STOP and CONFIG_EVENT, each in send order.
    sent.forEach(server.getBroadcastSinkProvider().apply(PLUGIN_TYPE)::tryEmitNext);

    assertEquals(List.of(sent.get(0), sent.get(2)), requests.take(2).collectList().block(TIMEOUT));
    assertEquals(List.of(START, STOP, CONFIG_EVENT), broadcasts.take(3).collectList().block(TIMEOUT));
  }

  @Test
  void fetchInputsReachTheirConfigKeyedByFetchGroupElseItemId() {
    Flux<ApiCall> inputs = client.getFetchInputProvider().apply("cfg");
    List<ApiCall> sent = List.of(fetch("a", "g1"), fetch("b", ""), START);
    // Three inputs for config "cfg": one with a fetch group, one without, and START, which carries
    // no fetch input.
    sent.forEach(server.getFetchInputSinkProvider().apply("cfg")::tryEmitNext);
    // All three arrive on the one flux, in send order.
    assertEquals(sent, inputs.take(3).collectList().block(TIMEOUT));

    // Reads the same topic with a plain string consumer to see the keys that the producer side
    // wrote.
    String topic = KafkaTopics.createFetchInputKafkaTopicName(namespace, "cfg").getTopic();
    try (KafkaConsumer<String, String> keys = new KafkaConsumer<>(KafkaTestUtils.consumerProps("keys", "false", broker),
        new StringDeserializer(), new StringDeserializer())) {
      keys.subscribe(List.of(topic));
      List<String> received = new ArrayList<>();
      // getRecords keeps polling until at least three records arrive or TIMEOUT passes.
      KafkaTestUtils.getRecords(keys, TIMEOUT, 3).forEach(record -> received.add(record.key()));
      // "g1" and "b" in Base64; a call without an input has no key.
      assertEquals(Arrays.asList("ZzE=", "Yg==", null), received);
    }
  }

  /** A record that cannot be read ends its consumer, instead of failing the same poll over and over. */
  @Test
  void unreadableRequestEndsItsConsumer() {
    Flux<ApiCall> requests = client.getRequests(PLUGIN_TYPE);
    // A single raw byte, written through ByteArraySerializer so that no ApiCall encoding is
    // involved.
    sendRaw(KafkaTopics.createRequestKafkaTopicName(namespace, PLUGIN_TYPE).getTopic(), new ByteArraySerializer(),
        new byte[] {(byte) 0xff});
    // blockLast rethrows an error, so the requests flux must complete normally instead of failing
    // or hanging.
    requests.blockLast(TIMEOUT);
  }

  /** What the poll that brought the partitions already read is handed out first, not dropped. */
  @Test
  void consumerHandsOutWhatItReadWhileWaitingForPartitions() {
    // The topic is used directly by the iterator, without going through the topic-naming helpers.
    String topic = namespace + "-early";
    // Written before the consumer exists. consumerProps reads from the earliest offset, so "first"
    // is available to the first poll.
    sendRaw(topic, new StringSerializer(), "first");
    // Each poll waits for data, so the poll that brings the partitions reads "first" too.
    KafkaConsumer<String, String> consumer = new KafkaConsumer<>(KafkaTestUtils.consumerProps("early", "false", broker),
        new StringDeserializer(), new StringDeserializer()) {
      @Override
      public ConsumerRecords<String, String> poll(Duration timeout) {
        // The iterator's own timeout is ignored.
        return super.poll(TIMEOUT);
      }
    };
    // Group "early"; the stats record is named after the topic.
    ConsumerLocalIterator<String> iterator = new ConsumerLocalIterator<>(consumer, topic, "early", new ConsumerStatsRecord(topic));
    // Sent after the iterator is built. getNextCall must still return "first", the record read by
    // the poll that assigned the partitions.
    sendRaw(topic, new StringSerializer(), "second");
    assertEquals("first", iterator.getNextCall());
    // No @AfterEach covers this consumer, so it is closed here.
    iterator.closeConsumer();
  }

  /**
   * Closing the producer in try-with-resources waits for the pending send, so the record is on the
   * broker when this returns. Records are sent without a key.
   */
  private static <V> void sendRaw(String topic, Serializer<V> serializer, V value) {
    try (KafkaProducer<String, V> producer =
             new KafkaProducer<>(KafkaTestUtils.producerProps(broker), new StringSerializer(), serializer)) {
      producer.send(new ProducerRecord<>(topic, value));
    }
  }

  @Test
  void fetchOutputsReachThePlatform() {
    // The platform flux is obtained before the plugin sends anything.
    Flux<PluginCall> outputs = server.getFetchOutputProvider().apply("cfg");
    assertCarried(client.getFetchOutputSinkProvider().apply("cfg"), outputs);
  }

  @Test
  void repliesReachThePlatform() {
    Flux<PluginCall> replies = server.getReplies();
    assertCarried(client.getReplySink(), replies);
  }

  @Test
  void notificationsReachThePlatform() {
    Flux<PluginCall> notifications = server.getNotifications();
    assertCarried(client.getNotificationSink(), notifications);
  }

  /**
   * Two calls that differ only in id go into the sink, and must come out of the flux in the same
   * order. take(2) lets the flux end after them.
   */
  static void assertCarried(Sinks.Many<PluginCall> sink, Flux<PluginCall> received) {
    List<PluginCall> sent = List.of(PluginCall.newBuilder().setId("1").build(), PluginCall.newBuilder().setId("2").build());
    sent.forEach(sink::tryEmitNext);
    assertEquals(sent, received.take(2).collectList().block(TIMEOUT));
  }

  @Test
  void stopEndsEveryConsumerAndProducer() {
    // then() completes once all six merged fluxes have ended, and the future records whether that
    // has happened yet.
    CompletableFuture<Void> consumersEnded = Flux.merge(client.getRequests(PLUGIN_TYPE), client.getBroadcasts(PLUGIN_TYPE),
        client.getFetchInputProvider().apply("cfg"), server.getReplies(), server.getNotifications(),
        server.getFetchOutputProvider().apply("cfg")).then().toFuture();
    List<Sinks.Many<?>> producers = List.of(server.getBroadcastSinkProvider().apply(PLUGIN_TYPE),
        server.getFetchInputSinkProvider().apply("cfg"), client.getReplySink(), client.getNotificationSink(),
        client.getFetchOutputSinkProvider().apply("cfg"));

    client.stop();
    server.stop();
    // Each entry is shut down by the time stop() returns.
    assertTrue(consumersEnded.isDone());
    // tryEmitComplete answers FAIL_TERMINATED only when a sink has already ended, so each producer
    // sink must have been terminated by stop().
    producers.forEach(sink -> assertEquals(Sinks.EmitResult.FAIL_TERMINATED, sink.tryEmitComplete()));
  }

  @Test
  void diagnosticsListEveryTopicWhileAFetchInputIsConsumed() throws Exception {
    // gatherStats is private and static, hence reflection and invoke with a null target.
    Method gatherStats = DiagnosticsManager.class.getDeclaredMethod("gatherStats");
    gatherStats.setAccessible(true);
    server.getBroadcastSinkProvider().apply(PLUGIN_TYPE);
    // With only a producer open and no consumer, gatherStats gives null.
    assertNull(gatherStats.invoke(null));

    // Opening one fetch-input consumer makes the stats non-null. They then name the fetch-input
    // topic and also the request topic, which has only a producer.
    client.getFetchInputProvider().apply("cfg");
    String stats = (String) gatherStats.invoke(null);
    assertTrue(stats.contains(KafkaTopics.createRequestKafkaTopicName(namespace, PLUGIN_TYPE).getTopic()), stats);
    assertTrue(stats.contains(KafkaTopics.createFetchInputKafkaTopicName(namespace, "cfg").getTopic()), stats);

    client.stop();
    server.stop();
    // Once both sides stop, gatherStats gives null again.
    assertNull(gatherStats.invoke(null));
  }
}
