package com.ixsadex.connectors.client.pubsub.kafka.util.diagnostics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the polls and records of a topic's consumer. It is registered with DiagnosticsManager from
 * the moment it is made until unRegister().
 */
public class ConsumerStatsRecord implements ConsumerReport, ConsumerStats {
  private final String topic;
  private final AtomicLong polls = new AtomicLong();
  private final AtomicLong received = new AtomicLong();

  public ConsumerStatsRecord(final String topic) {
    this.topic = topic;
    DiagnosticsManager.registerConsumer(this);
  }

  @Override
  public void startPolling() {
    polls.incrementAndGet();
  }

  @Override
  public void numReceived(final int count) {
    received.addAndGet(count);
  }

  @Override
  public void unRegister() {
    DiagnosticsManager.unRegisterConsumer(this);
  }

  @Override
  public String getTopic() {
    return topic;
  }

  @Override
  public String getCurrentStats() {
    return String.format("consumer topic=%s polls=%d received=%d%n", topic, polls.get(), received.get());
  }
}
