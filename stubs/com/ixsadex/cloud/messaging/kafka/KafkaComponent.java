package com.ixsadex.cloud.messaging.kafka;

/**
 * Stand-in for the platform's Kafka component, which the host program hands to this library. It
 * only holds the Kafka settings.
 */
public class KafkaComponent<C> {
  private final C config;

  public KafkaComponent(C config) {
    this.config = config;
  }

  public C getConfig() {
    return config;
  }
}
