/*
 * Kafka deserializer that parses protobuf bytes into a PluginCall; null data gives null, and bytes
 * that fail to parse become a SerializationException naming the topic.
 */
package com.ixsadex.connectors.client.pubsub.kafka.serdes;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.PluginCall;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

public class PluginCallDeserializer implements Deserializer<PluginCall> {
  @Override
  public PluginCall deserialize(final String topic, final byte[] data) {
    try {
      // An empty array parses as a default PluginCall.
      return data == null ? null : PluginCall.parseFrom(data);
    } catch (InvalidProtocolBufferException e) {
      throw new SerializationException("Failed to parse a PluginCall from topic " + topic, e);
    }
  }
}
