/*
 * Groups the settings for reaching a bridge endpoint: a plain-text switch, the target, an optional
 * proxy with host, port and credentials, and file paths for a trust certificate collection and a
 * client private key and certificate chain. Spring fills most fields from `kafka-bridge.*`
 * properties through `@Value`, with `plainText` defaulting to false and every other injected field
 * defaulting to null. The two `grpcFusion*` fields carry no `@Value`, so only a setter or property
 * binding gives them a value. Every field also has a public setter, so any value can be replaced
 * after injection.
 */
package com.ixsadex.connectors.client.pubsub.kafka.bridge.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties
public class KafkaBridgeProperties {
  /**
   * When the property is absent this is false, not null, because the field is a primitive with an
   * explicit default.
   */
  @Value("${kafka-bridge.plain-text:false}") private boolean plainText;
  /**
   * The `#{null}` expression makes an absent property a real null rather than an empty string, so
   * callers can test for null to mean "not configured".
   */
  @Value("${kafka-bridge.target:#{null}}") private String target;
  @Value("${kafka-bridge.proxy-server.host:#{null}}") private String proxyHost;
  /**
   * An `Integer` rather than an `int`, so a missing port stays null instead of becoming 0.
   */
  @Value("${kafka-bridge.proxy-server.port:#{null}}") private Integer proxyPort;
  @Value("${kafka-bridge.proxy-server.user:#{null}}") private String proxyUser;
  @Value("${kafka-bridge.proxy-server.password:#{null}}") private String proxyPassword;
  @Value("${kafka-bridge.trust.cert-collection-filepath:#{null}}") private String trustCertCollectionFilepath;
  @Value("${kafka-bridge.key.private-key-filepath:#{null}}") private String keyPrivateKeyFilepath;
  @Value("${kafka-bridge.key.cert-chain-filepath:#{null}}") private String keyCertChainFilepath;

  private String grpcFusionUser;
  private String grpcFusionPassword;

  public String getGrpcFusionUser() { return grpcFusionUser; }
  public void setGrpcFusionUser(final String grpcFusionUser) { this.grpcFusionUser = grpcFusionUser; }

  public String getGrpcFusionPassword() { return grpcFusionPassword; }
  public void setGrpcFusionPassword(final String grpcFusionPassword) { this.grpcFusionPassword = grpcFusionPassword; }

  public boolean isPlainText() { return plainText; }
  public String getTarget() { return target; }
  public String getProxyHost() { return proxyHost; }
  public Integer getProxyPort() { return proxyPort; }
  public String getProxyUser() { return proxyUser; }
  public String getProxyPassword() { return proxyPassword; }
  public String getTrustCertCollectionFilepath() { return trustCertCollectionFilepath; }
  public String getKeyPrivateKeyFilepath() { return keyPrivateKeyFilepath; }
  public String getKeyCertChainFilepath() { return keyCertChainFilepath; }

  public void setTarget(final String target) { this.target = target; }
  public void setPlainText(final boolean plainText) { this.plainText = plainText; }
  public void setProxyHost(final String proxyHost) { this.proxyHost = proxyHost; }
  public void setProxyPort(final Integer proxyPort) { this.proxyPort = proxyPort; }
  public void setProxyUser(final String proxyUser) { this.proxyUser = proxyUser; }
  public void setProxyPassword(final String proxyPassword) { this.proxyPassword = proxyPassword; }
  public void setTrustCertCollectionFilepath(final String trustCertCollectionFilepath) { this.trustCertCollectionFilepath = trustCertCollectionFilepath; }
  public void setKeyPrivateKeyFilepath(final String keyPrivateKeyFilepath) { this.keyPrivateKeyFilepath = keyPrivateKeyFilepath; }
  public void setKeyCertChainFilepath(final String keyCertChainFilepath) { this.keyCertChainFilepath = keyCertChainFilepath; }
}
