/*
 * Thread-safe count of records sent to one topic, read out as a line for DiagnosticsManager's log.
 */
package com.ixsadex.connectors.client.pubsub.kafka.util.diagnostics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the records sent to a topic, as DiagnosticsManager logs them.
 */
public class ProducerStats {
  private final String topic;
  private final AtomicLong sent = new AtomicLong();

  public ProducerStats(final String topic) {
    this.topic = topic;
  }

  public void numSent(final int count) {
    sent.addAndGet(count);
  }

  public String getTopic() {
    return topic;
  }

  public String getCurrentStats() {
    // The trailing %n means each stats string carries its own line break, for example producer
    // topic=t sent=3.
    return String.format("producer topic=%s sent=%d%n", topic, sent.get());
  }
}
