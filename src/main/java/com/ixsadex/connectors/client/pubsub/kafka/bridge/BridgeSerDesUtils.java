/*
 * Static helpers that turn bridge payloads into protobuf ByteStrings and back. Properties go
 * through the text form of Properties.store and Properties.load; plugin and API calls go through
 * the Kafka serializers of the serdes package, keyed by topic.
 */
package com.ixsadex.connectors.client.pubsub.kafka.bridge;

import com.google.protobuf.ByteString;
import com.ixsadex.connectors.client.pubsub.kafka.serdes.ApiCallDeserializer;
import com.ixsadex.connectors.client.pubsub.kafka.serdes.PluginCallSerializer;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ApiCall;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.PluginCall;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Turns what the bridge carries into bytes and back.
 */
public class BridgeSerDesUtils {
  /**
   * Values are kept as text, as Properties.store needs them to be.
   */
  public static ByteString serializeProperties(final Properties props) {
    // Properties.store fails on a non-String key or value, so each is turned into text first; an
    // Integer value 5 is stored as "5" and comes back from deSerializeProperties as the String
    // "5", not as a number.
    Properties text = new Properties();
    props.forEach((key, value) -> text.setProperty(String.valueOf(key), String.valueOf(value)));
    ByteString.Output out = ByteString.newOutput();
    try {
      text.store(out, null);
    } catch (IOException e) {
      // Writing to an in-memory ByteString.Output rarely fails, so the checked exception is
      // rethrown unchecked.
      throw new UncheckedIOException(e);
    }
    return out.toByteString();
  }

  public static Properties deSerializeProperties(final ByteString data) {
    Properties props = new Properties();
    try {
      // Load gives back only String keys and values, whatever their type before serializing.
      props.load(data.newInput());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return props;
  }

  public static ByteString serializeToByteString(final byte[] data) {
    // copyFrom copies the array, so later changes to data do not reach the ByteString.
    return ByteString.copyFrom(data);
  }

  public static ByteString serializeWithKafkaSerializer(final String topic, final PluginCall pluginCall) {
    return ByteString.copyFrom(new PluginCallSerializer().serialize(topic, pluginCall));
  }

  public static ApiCall deSerializeWithKafkaApiDeserializer(final String topic, final ByteString data) {
    // An empty ByteString yields an empty array, which protobuf parses as a default ApiCall rather
    // than null.
    return new ApiCallDeserializer().deserialize(topic, data.toByteArray());
  }
}
