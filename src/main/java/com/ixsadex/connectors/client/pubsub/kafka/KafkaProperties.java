/*
 * Holds one side's Kafka settings: the bootstrap servers, the connectors namespace and the remote
 * flag, bound from kafka.* placeholders, plus bridge settings that are injected only when such a
 * bean exists. Both createProducerProperties overloads and the named consumer overload delegate to
 * createConsumerProperties(), so consumers, producers and admin clients all start from the same
 * single bootstrap.servers entry. Callers add serializers and other keys themselves.
 */
package com.ixsadex.connectors.client.pubsub.kafka;

import com.ixsadex.connectors.client.pubsub.kafka.bridge.config.KafkaBridgeProperties;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Kafka settings of one side. With remote on, consumers and producers reach Kafka through the
 * bridge that the bridge settings point at.
 */
@ConfigurationProperties
public class KafkaProperties {
  private static final String BOOT_SERVER_PROP = "bootstrap.servers";

  /**
   * The field initializer repeats the placeholder default, so an instance made with new outside
   * Spring, as in BridgeExample, also starts at localhost:9092.
   */
  @Value("${kafka.bootstrap-servers:localhost:9092}") private String bootstrapServers = "localhost:9092";
  /**
   * The placeholder has no default, so Spring fails to start when kafka.connectors-namespace is
   * unset.
   */
  @Value("${kafka.connectors-namespace}") private String connectorsNamespace;
  @Value("${kafka.remote:false}") private boolean remote;

  /**
   * Stays null when no bridge settings bean exists; only remote mode reads it.
   */
  @Autowired(required = false) private KafkaBridgeProperties kafkaBridgeConfig;

  public Properties createConsumerProperties() {
    // A fresh object on each call, so a caller such as KafkaSinkProducer can put serializers into
    // it without changing what the next caller gets.
    Properties props = new Properties();
    props.setProperty(BOOT_SERVER_PROP, bootstrapServers);
    return props;
  }

  public Properties createConsumerProperties(final String name) {
    return createConsumerProperties();
  }

  public Properties createProducerProperties() {
    return createConsumerProperties();
  }

  public Properties createProducerProperties(final String name) {
    return createConsumerProperties();
  }

  public String getBootstrapServers() { return bootstrapServers; }
  public void setBootstrapServers(final String bootstrapServers) { this.bootstrapServers = bootstrapServers; }

  public String getConnectorsNamespace() { return connectorsNamespace; }
  public void setConnectorsNamespace(final String connectorsNamespace) { this.connectorsNamespace = connectorsNamespace; }

  public boolean isRemote() { return remote; }
  public void setRemote(final boolean remote) { this.remote = remote; }

  public KafkaBridgeProperties getKafkaBridgeConfig() { return kafkaBridgeConfig; }
  public void setKafkaBridgeConfig(final KafkaBridgeProperties kafkaBridgeConfig) { this.kafkaBridgeConfig = kafkaBridgeConfig; }
}
