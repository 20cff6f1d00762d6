/*
 * A pull source of values, with `getNextCall`, a `stop` signal and `closeConsumer`.
 */
package com.ixsadex.connectors.client.pubsub.kafka.reactor;

public interface ConsumerIterator<T> {
    void stop();
    T getNextCall();
    void closeConsumer();
}
