package com.ixsadex.connectors.client.pubsub.kafka.topics;

/**
 * Names the topics that carry calls between the platform and the connector plugins.
 */
public class KafkaTopics {
  public static final String FETCH_INPUT_TOPIC_NAME = "fetch-input";

  private static final String FETCH_OUTPUT_TOPIC_NAME = "fetch-output";
  private static final String REQUEST_TOPIC_NAME = "plugin-requests";
  private static final String REPLY_TOPIC_NAME = "plugin-replies";
  private static final String NOTIFICATIONS_TOPIC_NAME = "plugin-notifications";

  public static KafkaTopicName createRequestKafkaTopicName(final String namespace, final String pluginType) {
    return new KafkaTopicName(namespace, REQUEST_TOPIC_NAME + "-" + pluginType);
  }

  /**
   * Broadcasts travel on the request topic of the plugin type; the plugin tells them apart by the
   * kind of call, and reads them in a group of its own.
   */
  public static KafkaTopicName createBroadcastKafkaTopicName(final String namespace, final String pluginType) {
    return createRequestKafkaTopicName(namespace, pluginType);
  }

  public static KafkaTopicName createFetchInputKafkaTopicName(final String namespace, final String configId) {
    return new KafkaTopicName(namespace, FETCH_INPUT_TOPIC_NAME + "-" + configId);
  }

  public static KafkaTopicName createFetchOutputKafkaTopicName(final String namespace, final String configId) {
    return new KafkaTopicName(namespace, FETCH_OUTPUT_TOPIC_NAME + "-" + configId);
  }

  public static KafkaTopicName createReplyKafkaTopicName(final String namespace) {
    return new KafkaTopicName(namespace, REPLY_TOPIC_NAME);
  }

  public static KafkaTopicName createNotificationsKafkaTopicName(final String namespace) {
    return new KafkaTopicName(namespace, NOTIFICATIONS_TOPIC_NAME);
  }
}
