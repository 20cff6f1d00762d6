/*
 * Kafka deserializer that parses protobuf bytes into an ApiCall; null data gives null, and bytes
 * that do not parse become a Kafka SerializationException naming the topic.
 */
package com.ixsadex.connectors.client.pubsub.kafka.serdes;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ApiCall;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

public class ApiCallDeserializer implements Deserializer<ApiCall> {
  @Override
  public ApiCall deserialize(final String topic, final byte[] data) {
    try {
      // An empty array parses as a default ApiCall, not null.
      return data == null ? null : ApiCall.parseFrom(data);
    } catch (InvalidProtocolBufferException e) {
      throw new SerializationException("Failed to parse a ApiCall from topic " + topic, e);
    }
  }
}
