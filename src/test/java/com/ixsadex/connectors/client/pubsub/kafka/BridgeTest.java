/*
 * Runs the platform side and a plugin side against one embedded KRaft broker. The platform reaches
 * Kafka directly, while the plugin reaches it only through a gRPC bridge server that uses the same
 * broker itself. The broker, a JWT sign-in server and the bridge start once for the class. Each
 * test then calls startSides with a namespace of its own, so topics never mix between tests, and
 * stopSides tears both sides down afterwards. The sign-in server holds the users whose credentials
 * are checked: plugin-user with role admin, and viewer with roles user and reader.
 */
package com.ixsadex.connectors.client.pubsub.kafka;

import static com.ixsadex.connectors.client.pubsub.kafka.BridgeExample.PLUGIN_TYPE;
import static com.ixsadex.connectors.client.pubsub.kafka.BridgeExample.fetch;
import static com.ixsadex.connectors.client.pubsub.kafka.KafkaSupportTest.START;
import static com.ixsadex.connectors.client.pubsub.kafka.KafkaSupportTest.TIMEOUT;
import static com.ixsadex.connectors.client.pubsub.kafka.KafkaSupportTest.assertCarried;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.bridge.BridgeAuthUtils;
import com.ixsadex.connectors.client.pubsub.kafka.bridge.BridgeCredentialsInspector;
import com.ixsadex.connectors.client.pubsub.kafka.bridge.FailedToCreateConsumerServerException;
import com.ixsadex.connectors.client.pubsub.kafka.bridge.TestBridgeCommunication;
import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ApiCall;
import com.ixsadex.proxy.JwtSignInServer;

import io.grpc.Metadata;
import io.grpc.Server;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

import reactor.core.publisher.Flux;

/** The platform in the cluster, the plugin outside it, reaching Kafka through the bridge. */
class BridgeTest {
  /**
   * Shared by every test: created in startHosts and destroyed in stopHosts.
   */
  private static EmbeddedKafkaKraftBroker broker;
  private static JwtSignInServer signIn;
  /**
   * consumerClosedByTheBridgeIsMadeAnew replaces this with a restarted server, so stopHosts shuts
   * down whichever instance is current.
   */
  private static Server bridge;
  /**
   * JUnit makes a new test instance for each test, so these stay null in any test that never calls
   * startSides.
   */
  private KafkaServerSupport platform;
  private KafkaClientSupport plugin;

  @BeforeAll
  static void startHosts() throws Exception {
    // One broker, with one partition for each topic it is given.
    broker = new EmbeddedKafkaKraftBroker(1, 1);
    // The broker only starts here; the constructor just records its settings.
    broker.afterPropertiesSet();
    // Each entry is user:password:roles. plugin-user is the only one holding admin, which
    // bridgeLetsOnlyAdminsIn depends on.
    signIn = new JwtSignInServer("plugin-user:secret:admin", "viewer:secret:user,reader");
    // Port 0 lets the system choose a free port, which the tests read back with getPort().
    bridge = startBridge(0);
  }

  /**
   * The bridge's own Kafka settings point at the embedded broker under the namespace "bridge".
   * Passing an earlier port lets a restarted bridge be reached by a plugin that was configured for
   * the old one.
   */
  private static Server startBridge(int port) throws Exception {
    return BridgeExample.startBridge(new KafkaComponent<>(BridgeExample.kafkaProperties(broker, "bridge")), port);
  }

  @AfterAll
  static void stopHosts() {
    // Shut down in reverse order of start.
    bridge.shutdownNow();
    signIn.close();
    broker.destroy();
  }

  /**
   * Both sides share the namespace, so the plugin reads and writes the platform's topics. The
   * plugin's settings point at the bridge's current port, with the given user and the password
   * "secret".
   */
  private void startSides(String namespace, String user) {
    platform = new KafkaServerSupport(new RuntimeContext("platform-1"),
        new KafkaComponent<>(BridgeExample.kafkaProperties(broker, namespace)));
    plugin = new KafkaClientSupport(new RuntimeContext("plugin-1"),
        new KafkaComponent<>(BridgeExample.remoteProperties(namespace, bridge.getPort(), user, "secret")));
    platform.start();
    plugin.start();
  }

  @AfterEach
  void stopSides() {
    // plugin is assigned in startSides right after platform, so a non-null plugin means there is a
    // platform to stop as well.
    if (plugin != null) {
      plugin.stop();
      platform.stop();
    }
  }

  @Test
  void remotePluginConsumesThroughTheBridge() {
    startSides("remoteConsuming", "plugin-user");
    Flux<ApiCall> requests = plugin.getRequests(PLUGIN_TYPE);
    Flux<ApiCall> broadcasts = plugin.getBroadcasts(PLUGIN_TYPE);
    Flux<ApiCall> inputs = plugin.getFetchInputProvider().apply("cfg");
    // a, START and b all go to the broadcast sink for the plugin type. The plugin splits them: the
    // two fetch calls go to requests and START goes to broadcasts.
    List.of(fetch("a", ""), START, fetch("b", "")).forEach(platform.getBroadcastSinkProvider().apply(PLUGIN_TYPE)::tryEmitNext);
    platform.getFetchInputSinkProvider().apply("cfg").tryEmitNext(fetch("c", "g"));

    // take(2) ends the flux after two items so collectList can finish; block(TIMEOUT) fails the
    // test if they do not arrive in time.
    assertEquals(List.of(fetch("a", ""), fetch("b", "")), requests.take(2).collectList().block(TIMEOUT));
    assertEquals(START, broadcasts.blockFirst(TIMEOUT));
    assertEquals(fetch("c", "g"), inputs.blockFirst(TIMEOUT));
  }

  @Test
  void remotePluginProducesThroughTheBridge() {
    startSides("remoteProducing", "plugin-user");
    // Each call sends two PluginCalls into a plugin sink and expects them, in order, on the
    // matching platform flux.
    assertCarried(plugin.getReplySink(), platform.getReplies());
    assertCarried(plugin.getNotificationSink(), platform.getNotifications());
    assertCarried(plugin.getFetchOutputSinkProvider().apply("cfg"), platform.getFetchOutputProvider().apply("cfg"));
  }

  /** A consumer whose stream the bridge closed ends, and the next get makes a fresh one. */
  @Test
  void consumerClosedByTheBridgeIsMadeAnew() throws Exception {
    startSides("reopened", "plugin-user");
    // Obtained before the bridge goes down, so its stream is the one the shutdown cuts.
    Flux<ApiCall> closed = plugin.getRequests(PLUGIN_TYPE);
    int port = bridge.getPort();
    // Waiting for termination makes sure the streams are really closed before blockLast waits on
    // them.
    bridge.shutdownNow().awaitTermination(TIMEOUT.toSeconds(), TimeUnit.SECONDS);
    // blockLast returns only once the flux completes, and it rethrows an error. The flux must
    // therefore end normally within TIMEOUT.
    closed.blockLast(TIMEOUT);

    // Same port as before, so the plugin's unchanged settings reach the new bridge.
    bridge = startBridge(port);
    // A second get for the same type must give a new consumer over the new bridge, not the ended
    // one.
    Flux<ApiCall> fresh = plugin.getRequests(PLUGIN_TYPE);
    platform.getBroadcastSinkProvider().apply(PLUGIN_TYPE).tryEmitNext(fetch("a", ""));
    assertEquals(fetch("a", ""), fresh.blockFirst(TIMEOUT));
  }

  @Test
  void bridgeLetsOnlyAdminsIn() {
    // Only plugin-user with its right password passes. A wrong password, an unknown user, and a
    // known user without admin are all refused.
    assertTrue(signsIn("plugin-user", "secret"));
    assertFalse(signsIn("plugin-user", "wrong"));
    assertFalse(signsIn("stranger", "secret"));
    assertFalse(signsIn("viewer", "secret"));

    startSides("refused", "viewer");
    // Consumer creation is refused at the get call itself, before anything subscribes.
    assertThrows(FailedToCreateConsumerServerException.class, () -> plugin.getRequests(PLUGIN_TYPE));
  }

  /**
   * Puts the credentials into gRPC metadata under the inspector's header keys and runs the check
   * directly, with no bridge call.
   */
  private static boolean signsIn(String user, String password) {
    Metadata headers = new Metadata();
    headers.put(BridgeCredentialsInspector.USER_TOKEN_KEY, user);
    headers.put(BridgeCredentialsInspector.PASSWORD_TOKEN_KEY, password);
    return BridgeAuthUtils.authenticateAndAuthorize(headers);
  }

  @Test
  void bridgeCheckPassesOnlyWhenTheBridgeAnswers() throws Exception {
    int closedPort;
    // Binding port 0 and closing the socket at once yields a port that was just free, with nothing
    // left listening on it.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    // The settings reach the live bridge, so the check gives true. The same settings on the closed
    // port give false.
    assertTrue(new TestBridgeCommunication(
        BridgeExample.remoteProperties("check", bridge.getPort(), "plugin-user", "secret").getKafkaBridgeConfig())
        .testCommunication());
    assertFalse(new TestBridgeCommunication(
        BridgeExample.remoteProperties("check", closedPort, "plugin-user", "secret").getKafkaBridgeConfig())
        .testCommunication());
  }
}
