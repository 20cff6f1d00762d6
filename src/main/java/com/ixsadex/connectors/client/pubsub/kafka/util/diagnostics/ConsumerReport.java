package com.ixsadex.connectors.client.pubsub.kafka.util.diagnostics;

/**
 * What a consumer iterator reports of its polling.
 */
public interface ConsumerReport {
  void startPolling();

  void numReceived(int count);

  void unRegister();
}
