/*
 * Kafka serializer writing an ApiCall's protobuf bytes; a null call gives a null record value.
 */
package com.ixsadex.connectors.client.pubsub.kafka.serdes;

import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ApiCall;

import org.apache.kafka.common.serialization.Serializer;

public class ApiCallSerializer implements Serializer<ApiCall> {
  @Override
  public byte[] serialize(final String topic, final ApiCall data) {
    return data == null ? null : data.toByteArray();
  }
}
