/*
 * Builds a Netty gRPC channel to the Kafka bridge from KafkaBridgeProperties. channelFromConfig
 * first checks that the property combinations are consistent. It then adds optional TLS trust, an
 * optional client key pair, plaintext mode and an HTTP CONNECT proxy to the builder.
 * portFromTarget separately reads the port out of a plain "host:port" target.
 */
package com.ixsadex.connectors.client.pubsub.kafka.bridge;

import com.ixsadex.connectors.client.pubsub.kafka.bridge.config.KafkaBridgeProperties;

import io.grpc.HttpConnectProxiedSocketAddress;
import io.grpc.ManagedChannel;
import io.grpc.ProxiedSocketAddress;
import io.grpc.ProxyDetector;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import javax.net.ssl.SSLException;

public class BridgeCommUtils {
    public static int portFromTarget(KafkaBridgeProperties bridgeConfig) {
        String portAsString  = bridgeConfig.getTarget().split(":")[1];
        return Integer.parseInt(portAsString);
    }

    public static ManagedChannel channelFromConfig(KafkaBridgeProperties bridgeProperties) {
        validateConfig(bridgeProperties);
        NettyChannelBuilder channelBuilder;
        try {
            channelBuilder = NettyChannelBuilder.forTarget(bridgeProperties.getTarget());
            // TLS is set up only when a trust collection is given. validateConfig has already
            // rejected a client key without a trust collection, so a client key is only ever used
            // inside this branch.
            if (bridgeProperties.getTrustCertCollectionFilepath() != null) {
                SslContextBuilder sslContextBuilder =
                    GrpcSslContexts.forClient().trustManager(new File(bridgeProperties.getTrustCertCollectionFilepath()));

                // validateConfig guarantees the cert chain path is non-null whenever the private
                // key path is, so both files exist as arguments here.
                if (bridgeProperties.getKeyPrivateKeyFilepath() != null) {
                    sslContextBuilder.keyManager(new File(bridgeProperties.getKeyCertChainFilepath()),
                        new File(bridgeProperties.getKeyPrivateKeyFilepath()));
                }

                channelBuilder.sslContext(sslContextBuilder.build());
            }

            if (bridgeProperties.isPlainText()) {
                channelBuilder.usePlaintext();
            }

            // Validation ensures the port is present whenever the host is, so unboxing it for the
            // int parameter cannot hit a null.
            if (bridgeProperties.getProxyHost() != null) {
                channelBuilder.proxyDetector(getProxyDetector(bridgeProperties.getProxyHost(),
                    bridgeProperties.getProxyPort(), bridgeProperties.getProxyUser(), bridgeProperties.getProxyPassword()));
            }

        } catch (SSLException e) {
            // Only the SSL context build throws this checked exception; it is rethrown unchecked
            // so callers need no throws clause.
            throw new RuntimeException(e);
        }

        return channelBuilder.build();
    }

    /**
     * Each rule below throws before any builder is created. The target is required, the key chain
     * and private key come as a pair, and a key needs a trust collection. Proxy host and port come
     * as a pair, proxy user and password come as a pair, and credentials need a host.
     */
    private static void validateConfig(KafkaBridgeProperties bridgeProperties) {
        if (bridgeProperties.getTarget() == null) {
            throw new RuntimeException("Target configuration is missing");
        }

        if ((bridgeProperties.getKeyCertChainFilepath() != null &&
            bridgeProperties.getKeyPrivateKeyFilepath() == null) ||
            (bridgeProperties.getKeyCertChainFilepath() == null &&
                bridgeProperties.getKeyPrivateKeyFilepath() != null)) {
            throw new RuntimeException("Both the key file and the cert chain file must be specified");
        }

        if (bridgeProperties.getKeyPrivateKeyFilepath() != null &&
            bridgeProperties.getTrustCertCollectionFilepath() == null) {
            throw new RuntimeException("The trust cert collection is not configured - key file configuration is not supported ");
        }

        if ((bridgeProperties.getProxyHost() != null && bridgeProperties.getProxyPort() == null) ||
            (bridgeProperties.getProxyHost() == null && bridgeProperties.getProxyPort() != null)) {
            throw new RuntimeException("Both proxy host and proxy port must be specified");
        }

        if ((bridgeProperties.getProxyUser() != null  && bridgeProperties.getProxyPassword() == null) ||
            (bridgeProperties.getProxyUser() == null && bridgeProperties.getProxyPassword() != null)) {
            throw new RuntimeException("Both proxy user and password must be specified");
        }

        if (bridgeProperties.getProxyUser() != null && bridgeProperties.getProxyHost() == null) {
            throw new RuntimeException("Proxy credentials are specified but proxy host is not configured");
        }
    }

    /**
     * The returned detector routes every address through the same proxy, whatever the target. It
     * casts the target to InetSocketAddress.
     */
    private static ProxyDetector getProxyDetector(String proxyHost, int proxyPort, String proxyServerUser, String proxyServerPassword) {
        return new ProxyDetector() {
            @Override
            public ProxiedSocketAddress proxyFor(SocketAddress socketAddress) {

                HttpConnectProxiedSocketAddress.Builder builder = HttpConnectProxiedSocketAddress.newBuilder()
                    .setProxyAddress(new InetSocketAddress(proxyHost, proxyPort)).setTargetAddress((InetSocketAddress) socketAddress);
                // Credentials are added only when a user is set; validation has already ensured
                // the password is then set too.
                if (proxyServerUser != null) {
                    builder.setUsername(proxyServerUser).setPassword(proxyServerPassword);
                }
                return builder.build();
            }
        };
    }
}
