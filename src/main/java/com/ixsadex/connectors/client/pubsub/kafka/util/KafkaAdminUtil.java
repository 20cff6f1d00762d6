/*
 * Creates a topic through a short-lived Admin client built from the producer properties and closed
 * by try-with-resources when the call ends.
 */
package com.ixsadex.connectors.client.pubsub.kafka.util;

import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.KafkaProperties;

import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.errors.TopicExistsException;

public class KafkaAdminUtil {
  /**
   * Creates the topic with the broker's default partitions and replication. A topic that exists
   * already is left as it is.
   */
  public static void createTopic(final String topic, final KafkaComponent<KafkaProperties> kafkaComponent) {
    try (Admin admin = Admin.create(kafkaComponent.getConfig().createProducerProperties())) {
      // Empty Optionals leave partition count and replication to the broker's defaults; get()
      // blocks until the broker answers, and any failure arrives wrapped in ExecutionException.
      admin.createTopics(Collections.singleton(new NewTopic(topic, Optional.empty(), Optional.empty()))).all().get();
    } catch (ExecutionException e) {
      // An existing topic counts as success, so repeated or concurrent creators all pass.
      if (!(e.getCause() instanceof TopicExistsException)) {
        throw new KafkaException("Failed to create topic " + topic, e.getCause());
      }
    } catch (InterruptedException e) {
      // The interrupt flag is restored before the exception leaves, so callers up the stack can
      // still see it.
      Thread.currentThread().interrupt();
      throw new KafkaException("Interrupted while creating topic " + topic, e);
    }
  }
}
