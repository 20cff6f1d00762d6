package com.ixsadex.connectors.client.pubsub.kafka.topics;

/**
 * One Kafka topic: a local name within a connectors namespace.
 */
public class KafkaTopicName {
  private final String namespace;
  private final String localName;

  KafkaTopicName(final String namespace, final String localName) {
    this.namespace = namespace;
    this.localName = localName;
  }

  /**
   * The full Kafka topic name.
   */
  public String getTopic() {
    return namespace + "." + localName;
  }

  /**
   * The name without the namespace.
   */
  public String getLocalName() {
    return localName;
  }

  @Override
  public String toString() {
    return getTopic();
  }
}
