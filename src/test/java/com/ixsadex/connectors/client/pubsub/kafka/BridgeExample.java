/*
 * Runs the whole path in one JVM: an embedded KRaft broker, a JWT sign-in server, a bridge gRPC
 * server on a loopback port, a platform side that talks to the broker directly and a plugin side
 * that reaches it only through the bridge. The platform emits one fetcher-start broadcast and
 * three fetch requests for the web plugin type; the plugin prints each and answers the requests on
 * its reply sink, and the platform counts replies with a latch. Shutdown runs plugin, platform,
 * bridge, then broker.
 */
package com.ixsadex.connectors.client.pubsub.kafka;

import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.bridge.BridgeAuthInterceptor;
import com.ixsadex.connectors.client.pubsub.kafka.bridge.ConnectorKafkaBridgeService;
import com.ixsadex.connectors.client.pubsub.kafka.bridge.config.KafkaBridgeProperties;
import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos.FetchItem;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ApiCall;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.FetcherFetchReq;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.FetcherStartReq;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.PluginCall;
import com.ixsadex.proxy.JwtSignInServer;

import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

import reactor.core.publisher.Sinks;

/**
 * The platform sends a broadcast and a few requests to a connector plugin that reaches Kafka
 * through the bridge; the plugin answers each request, and the platform prints the replies.
 */
public class BridgeExample {
  static final String PLUGIN_TYPE = "web";

  public static void main(String[] args) throws Exception {
    // One broker, one partition per topic; afterPropertiesSet starts it.
    EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 1);
    broker.afterPropertiesSet();
    KafkaComponent<KafkaProperties> inCluster = new KafkaComponent<>(kafkaProperties(broker, "example"));
    // The user and password that the plugin uses below appear in this string; try-with-resources
    // closes the sign-in server when main leaves the block.
    try (JwtSignInServer signIn = new JwtSignInServer("plugin-user:plugin-secret:admin")) {
      // Port 0 lets the system pick a free port, which the plugin's settings read back through
      // getPort().
      Server bridge = startBridge(inCluster, 0);
      KafkaServerSupport platform = new KafkaServerSupport(new RuntimeContext("platform-1"), inCluster);
      KafkaClientSupport plugin = new KafkaClientSupport(new RuntimeContext("plugin-1"),
          new KafkaComponent<>(remoteProperties("example", bridge.getPort(), "plugin-user", "plugin-secret")));
      platform.start();
      plugin.start();

      // One count per fetch request; the broadcast gets no reply.
      CountDownLatch replies = new CountDownLatch(3);
      platform.getReplies().subscribe(reply -> {
        System.out.println("platform received reply: " + reply.getId());
        replies.countDown();
      });
      plugin.getBroadcasts(PLUGIN_TYPE).subscribe(call -> System.out.println("plugin received broadcast: fetcher start"));
      Sinks.Many<PluginCall> replySink = plugin.getReplySink();
      plugin.getRequests(PLUGIN_TYPE).subscribe(call -> {
        String item = call.getFetcherFetchReq().getInput().getId();
        System.out.println("plugin received request: fetch " + item);
        // Each reply id is built from the item id, so item-2 comes back to the platform as fetched
        // item-2.
        replySink.tryEmitNext(PluginCall.newBuilder().setId("fetched " + item).build());
      });

      // Requests go through the broadcast sink as well, since KafkaTopics gives broadcasts and
      // requests the same topic.
      Sinks.Many<ApiCall> toPlugins = platform.getBroadcastSinkProvider().apply(PLUGIN_TYPE);
      toPlugins.tryEmitNext(ApiCall.newBuilder().setFetcherStartReq(FetcherStartReq.getDefaultInstance()).build());
      for (int i = 1; i <= 3; i++) {
        toPlugins.tryEmitNext(fetch("item-" + i, ""));
      }
      // On timeout await returns false; the example only prints and goes on to shut down.
      if (!replies.await(60, TimeUnit.SECONDS)) {
        System.out.println("not every reply came back");
      }
      // The plugin, whose streams pass through the bridge, stops while the bridge is still
      // running.
      plugin.stop();
      platform.stop();
      // shutdown refuses new calls; awaitTermination waits at most ten seconds for the running
      // ones.
      bridge.shutdown().awaitTermination(10, TimeUnit.SECONDS);
    } finally {
      // Runs even when something above throws, so the embedded broker never outlives main.
      broker.destroy();
    }
  }

  static ApiCall fetch(String id, String fetchGroup) {
    FetchItem.Input input = FetchItem.Input.newBuilder().setId(id).setFetchGroup(fetchGroup).build();
    return ApiCall.newBuilder().setFetcherFetchReq(FetcherFetchReq.newBuilder().setInput(input)).build();
  }

  static KafkaProperties kafkaProperties(EmbeddedKafkaKraftBroker broker, String namespace) {
    KafkaProperties properties = new KafkaProperties();
    // The embedded broker's address list; the plugin's settings have no such entry of their own.
    properties.setBootstrapServers(broker.getBrokersAsString());
    properties.setConnectorsNamespace(namespace);
    return properties;
  }

  /** Settings of a plugin outside the cluster: it knows the bridge and its sign-in, not Kafka. */
  static KafkaProperties remoteProperties(String namespace, int bridgePort, String user, String password) {
    KafkaBridgeProperties bridgeConfig = new KafkaBridgeProperties();
    // Loopback and the port the bridge was started on.
    bridgeConfig.setTarget("127.0.0.1:" + bridgePort);
    // Matches the bridge built in startBridge, which has no TLS.
    bridgeConfig.setPlainText(true);
    bridgeConfig.setGrpcFusionUser(user);
    bridgeConfig.setGrpcFusionPassword(password);
    KafkaProperties properties = new KafkaProperties();
    properties.setConnectorsNamespace(namespace);
    // Remote makes the plugin's producers and consumers take the bridge path, as in
    // KafkaSinkProducer.
    properties.setRemote(true);
    properties.setKafkaBridgeConfig(bridgeConfig);
    return properties;
  }

  /** The bridge, in the cluster, with its sign-in check in front of it. */
  static Server startBridge(KafkaComponent<KafkaProperties> inCluster, int port) throws IOException {
    // The loopback address keeps the bridge local, and ServerInterceptors.intercept puts the
    // sign-in check in front of every call to the service.
    return NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        .addService(ServerInterceptors.intercept(new ConnectorKafkaBridgeService(inCluster), new BridgeAuthInterceptor()))
        .build()
        .start();
  }
}
