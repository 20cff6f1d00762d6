/*
 * Checks BridgeCommUtils.channelFromConfig against two in-process gRPC servers running the bridge
 * service on loopback: one plain, and one requiring mutual TLS. A channel counts as working when a
 * ping sent on the service's stream comes back as "healthResponse". A one-shot HTTP CONNECT proxy
 * shows that the channel tunnels through a proxy and sends Basic proxy credentials. Further tests
 * check that settings given only in part are refused with a message naming the missing part, and
 * that the port is read from the target.
 */
package com.ixsadex.connectors.client.pubsub.kafka.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.connectors.client.pubsub.kafka.bridge.config.KafkaBridgeProperties;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.ConnectorKafkaBridgeServiceGrpc;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.KafkaBridgeProtos.PingReq;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.KafkaBridgeProtos.PingRes;

import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.ClientAuth;
import io.grpc.stub.StreamObserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Channels to the bridge as BridgeCommUtils builds them from the settings. */
class BridgeChannelTest {
  /**
   * The one certificate and key serve both ends. The certificate is the server's certificate, the
   * trust collection on each side, and the client's certificate chain.
   */
  private static final String CERT = "src/test/resources/bridge.crt";
  private static final String KEY = "src/test/resources/bridge.key";
  private static Server plainBridge;
  private static Server tlsBridge;

  @BeforeAll
  static void startBridges() throws IOException {
    // Loopback at port 0, so each server binds a free port that is read back with getPort().
    InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    plainBridge = NettyServerBuilder.forAddress(loopback).addService(new ConnectorKafkaBridgeService(null)).build().start();
    // With REQUIRE, the handshake fails unless the client presents a certificate that CERT trusts.
    tlsBridge = NettyServerBuilder.forAddress(loopback).addService(new ConnectorKafkaBridgeService(null))
        .sslContext(GrpcSslContexts.forServer(new File(CERT), new File(KEY))
            .trustManager(new File(CERT)).clientAuth(ClientAuth.REQUIRE).build())
        .build().start();
  }

  @AfterAll
  static void stopBridges() {
    plainBridge.shutdownNow();
    tlsBridge.shutdownNow();
  }

  @Test
  void tlsChannelTrustsItsCollectionAndShowsItsClientKey() throws Exception {
    KafkaBridgeProperties config = config("localhost:" + tlsBridge.getPort());
    // The client checks the server against CERT and presents CERT with KEY, which the server's
    // REQUIRE setting demands.
    config.setTrustCertCollectionFilepath(CERT);
    config.setKeyCertChainFilepath(CERT);
    config.setKeyPrivateKeyFilepath(KEY);
    assertEquals("healthResponse", healthCheck(config));
  }

  @Test
  void proxiedChannelGoesThroughHttpConnect() throws Exception {
    List<String> proxyRequest = new CopyOnWriteArrayList<>();
    // Closing the proxy socket at the end of the try only stops new accepts; the recorded lines
    // stay in proxyRequest.
    try (ServerSocket proxy = startConnectProxy(proxyRequest)) {
      KafkaBridgeProperties config = config("localhost:" + plainBridge.getPort());
      // Plain text to the bridge inside the tunnel; the proxy just pipes the bytes it gets after
      // CONNECT.
      config.setPlainText(true);
      config.setProxyHost("127.0.0.1");
      config.setProxyPort(proxy.getLocalPort());
      config.setProxyUser("proxy-user");
      config.setProxyPassword("proxy-secret");
      assertEquals("healthResponse", healthCheck(config));
    }
    // The first line must be a CONNECT to the bridge's port; the pattern leaves the host part
    // open.
    assertTrue(proxyRequest.get(0).matches("CONNECT .*:" + plainBridge.getPort() + " HTTP/1.1"), proxyRequest.get(0));
    // Basic credentials are user:password in Base64. The header line is matched ignoring case, as
    // HTTP header names are case-insensitive.
    String credentials = Base64.getEncoder().encodeToString("proxy-user:proxy-secret".getBytes(StandardCharsets.UTF_8));
    assertTrue(proxyRequest.stream().anyMatch(line -> line.equalsIgnoreCase("proxy-authorization: Basic " + credentials)),
        proxyRequest.toString());
  }

  @Test
  void halfSetPairsAreRefused() {
    // Each entry pairs a change that leaves a group of settings half filled with text the
    // resulting error message must contain. The cases are: no target, one half of the key pair, a
    // key pair without a trust collection, one of proxy host and port, one of proxy user and
    // password, and proxy credentials with no host.
    List<Map.Entry<String, Consumer<KafkaBridgeProperties>>> halfSet = List.of(
        Map.entry("Target", config -> config.setTarget(null)),
        Map.entry("key file and the cert chain", config -> config.setKeyCertChainFilepath(CERT)),
        Map.entry("key file and the cert chain", config -> config.setKeyPrivateKeyFilepath(KEY)),
        Map.entry("trust cert collection", config -> {
          config.setKeyCertChainFilepath(CERT);
          config.setKeyPrivateKeyFilepath(KEY);
        }),
        Map.entry("proxy host and proxy port", config -> config.setProxyHost("127.0.0.1")),
        Map.entry("proxy host and proxy port", config -> config.setProxyPort(3128)),
        Map.entry("proxy user and password", config -> config.setProxyUser("proxy-user")),
        Map.entry("proxy user and password", config -> config.setProxyPassword("proxy-secret")),
        Map.entry("proxy host is not configured", config -> {
          config.setProxyUser("proxy-user");
          config.setProxyPassword("proxy-secret");
        }));
    for (Map.Entry<String, Consumer<KafkaBridgeProperties>> setting : halfSet) {
      // A fresh config for each entry, so one change never carries into the next.
      KafkaBridgeProperties config = config("localhost:1");
      setting.getValue().accept(config);
      // Any RuntimeException passes; only its message shows which check refused the config.
      String message = assertThrows(RuntimeException.class, () -> BridgeCommUtils.channelFromConfig(config)).getMessage();
      assertTrue(message.contains(setting.getKey()), message);
    }
  }

  @Test
  void portComesFromTheTarget() {
    // The number after the colon in "bridge:9090".
    assertEquals(9090, BridgeCommUtils.portFromTarget(config("bridge:9090")));
  }

  private static KafkaBridgeProperties config(String target) {
    KafkaBridgeProperties config = new KafkaBridgeProperties();
    config.setTarget(target);
    return config;
  }

  /**
   * Opens a channel from the settings, sends one ping on the bidirectional stream, and waits up to
   * 30 seconds for the first answer or an error. The channel is shut down whether or not the ping
   * worked.
   */
  private static String healthCheck(KafkaBridgeProperties config) throws Exception {
    ManagedChannel channel = BridgeCommUtils.channelFromConfig(config);
    try {
      CompletableFuture<String> answer = new CompletableFuture<>();
      StreamObserver<PingReq> pings = ConnectorKafkaBridgeServiceGrpc.newStub(channel).pingStream(new StreamObserver<>() {
        @Override
        public void onNext(PingRes response) {
          // Only the first response settles the future; later calls to complete have no effect.
          answer.complete(response.getResponse());
        }

        @Override
        public void onError(Throwable t) {
          answer.completeExceptionally(t);
        }

        @Override
        public void onCompleted() {
        }
      });
      // The request side is never closed; the first response alone decides the result.
      pings.onNext(PingReq.newBuilder().setRequest("healthRequest").build());
      return answer.get(30, TimeUnit.SECONDS);
    } finally {
      channel.shutdownNow();
    }
  }

  /** An HTTP CONNECT proxy on loopback for one connection; it keeps the request's lines. */
  private static ServerSocket startConnectProxy(List<String> requestLines) throws IOException {
    // Backlog 1, since a single connection from the channel is all that is expected.
    ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try (Socket client = proxy.accept()) {
        BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        // Collects the request's header lines up to the blank line that ends them.
        for (String line = request.readLine(); !line.isEmpty(); line = request.readLine()) {
          requestLines.add(line);
        }
        // From "CONNECT host:port HTTP/1.1", takes the host and port for the onward socket.
        String[] target = requestLines.get(0).split(" ")[1].split(":");
        try (Socket server = new Socket(target[0], Integer.parseInt(target[1]))) {
          // The 200 tells the client the tunnel is open; after it, bytes pass both ways unchanged.
          client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
          // Server-to-client copying runs on a second thread while this thread copies
          // client-to-server. When the client side ends, leaving the try closes the server socket,
          // which ends the other copy.
          new Thread(() -> pipe(server, client)).start();
          pipe(client, server);
        }
      } catch (IOException e) {
        // An error is stored as a line too, so it shows up in the assertion messages.
        requestLines.add(e.toString());
      }
    }).start();
    return proxy;
  }

  private static void pipe(Socket from, Socket to) {
    try {
      // Copies until end of stream, or until an I/O error once the other side closes.
      from.getInputStream().transferTo(to.getOutputStream());
    } catch (IOException e) {
      // The other side closed the connection.
    }
  }
}
