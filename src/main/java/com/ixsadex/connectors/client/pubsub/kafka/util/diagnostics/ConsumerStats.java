package com.ixsadex.connectors.client.pubsub.kafka.util.diagnostics;

/**
 * The counts of one consumed topic, as DiagnosticsManager logs them.
 */
public interface ConsumerStats {
  String getTopic();

  String getCurrentStats();
}
