/*
 * Kafka serializer writing a PluginCall's protobuf bytes; a null call gives a null record value.
 */
package com.ixsadex.connectors.client.pubsub.kafka.serdes;

import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.PluginCall;

import org.apache.kafka.common.serialization.Serializer;

public class PluginCallSerializer implements Serializer<PluginCall> {
  @Override
  public byte[] serialize(final String topic, final PluginCall data) {
    return data == null ? null : data.toByteArray();
  }
}
