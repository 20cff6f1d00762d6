package com.ixsadex.connectors.client.pubsub.kafka.bridge;

/**
 * The bridge did not create the remote consumer.
 */
public class FailedToCreateConsumerServerException extends RuntimeException {
  public FailedToCreateConsumerServerException(final String message) {
    super(message);
  }
}
