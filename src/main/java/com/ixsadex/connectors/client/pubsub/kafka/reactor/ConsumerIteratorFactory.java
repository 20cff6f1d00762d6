/*
 * Builds the consumer iterator that matches the component's configuration. When the config is
 * remote, it writes a String key deserializer and a byte-array value deserializer into the
 * caller's `Properties` and returns a `ConsumerProxyIterator` driven by the bridge config.
 * Otherwise it first asks `KafkaAdminUtil` to create the topic, then wraps a new `KafkaConsumer`
 * built from the same properties in a `ConsumerLocalIterator`. The label and `ConsumerReport` are
 * passed through unchanged in both cases.
 */
package com.ixsadex.connectors.client.pubsub.kafka.reactor;

import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.KafkaProperties;
import com.ixsadex.connectors.client.pubsub.kafka.bridge.ConsumerProxyIterator;
import com.ixsadex.connectors.client.pubsub.kafka.util.KafkaAdminUtil;
import com.ixsadex.connectors.client.pubsub.kafka.util.diagnostics.ConsumerReport;

import java.util.Properties;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;

public class ConsumerIteratorFactory {

    private final KafkaComponent<KafkaProperties> kafkaComponent;

    public ConsumerIteratorFactory(final KafkaComponent<KafkaProperties> kafkaComponent) {
        this.kafkaComponent = kafkaComponent;
    }

    @SuppressWarnings("unchecked")
    public <T> ConsumerIterator<T> createIterator(final String topic, final Properties consumerProps, final String label,
                                                  final ConsumerReport consumerReport) {
        if (kafkaComponent.getConfig().isRemote()) {
            // These puts overwrite any deserializers the caller set, and they change the caller's
            // own `Properties` object, which stays changed after this returns.
            consumerProps.put("key.deserializer", StringDeserializer.class.getCanonicalName());
            consumerProps.put("value.deserializer", ByteArrayDeserializer.class.getCanonicalName());
            return (ConsumerIterator<T>) new ConsumerProxyIterator<T>(kafkaComponent.getConfig().getKafkaBridgeConfig(), topic, consumerProps, label,
                    consumerReport);
        } else {
            // The topic is created before the consumer is built, because `ConsumerLocalIterator`
            // subscribes and waits for partitions inside its constructor.
            KafkaAdminUtil.createTopic(topic, kafkaComponent);
            return new ConsumerLocalIterator<>(new KafkaConsumer<>(consumerProps), topic, label, consumerReport);
        }
    }
}
