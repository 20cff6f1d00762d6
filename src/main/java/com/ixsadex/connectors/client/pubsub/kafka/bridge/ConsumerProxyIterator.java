/*
 * Client side of a remote Kafka consumer. The constructor opens a bidirectional gRPC stream to the
 * bridge service and sends a create request with the topic, serialized properties and label. It
 * blocks until the server answers ok, answers not ok, or times out. After that, the response
 * observer pushes each data message into a bounded queue, and getNextCall drains it, deserializing
 * each payload into an ApiCall. stopFlagged is set when the server completes or fails the stream,
 * and it ends both the offer loop and the poll loop.
 */
package com.ixsadex.connectors.client.pubsub.kafka.bridge;

import com.google.protobuf.ByteString;
import com.ixsadex.connectors.client.pubsub.kafka.bridge.config.KafkaBridgeProperties;
import com.ixsadex.connectors.client.pubsub.kafka.reactor.ConsumerIterator;
import com.ixsadex.connectors.client.pubsub.kafka.util.diagnostics.ConsumerReport;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.ConnectorKafkaBridgeServiceGrpc;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.KafkaBridgeProtos;

import io.grpc.ManagedChannel;
import io.grpc.stub.StreamObserver;

import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerProxyIterator<T> implements ConsumerIterator<PluginProtos.ApiCall> {

    private static final Logger logger = LoggerFactory.getLogger(ConsumerProxyIterator.class);
    private static final int QUEUE_CAPACITY = 10000;
    private static final long SERVER_RESPONSE_MILLIS_WAIT_TIME = 20000;

    /**
     * Holds up to 10000 raw payloads. When it is full, the observer's offer loop holds the gRPC
     * callback thread until space frees or the stream stops.
     */
    ArrayBlockingQueue<ByteString> queue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    private final String topic;

    private final Properties consumerProps;
    private final String label;
    private final ConsumerReport consumerReport;
    private final KafkaBridgeProperties kafkaBridgeProperties;
    private StreamObserver<KafkaBridgeProtos.RemoteConsumerReq> remoteControl;
    private volatile boolean stopFlagged;
    private ManagedChannel channel;
    /**
     * Three states: null until the server replies, then the server's ok value. It is volatile so
     * the wait loop in start sees the write made on the observer thread.
     */
    private volatile Boolean isRemoteConsumerCreated = null;

    public ConsumerProxyIterator(KafkaBridgeProperties kafkaBridgeProperties, String topic, Properties consumerProps,
                                 String label, ConsumerReport consumerReport) {
        this.topic = topic;
        this.consumerProps = consumerProps;
        this.label = label;
        this.consumerReport = consumerReport;
        this.kafkaBridgeProperties = kafkaBridgeProperties;
        start();
    }

    @Override
    public PluginProtos.ApiCall getNextCall() {
        ByteString data = null;
        consumerReport.startPolling();
        // Polling in 100 ms slices lets a stop flagged by the observer end the wait within about
        // 100 ms. An interrupt is logged and polling continues.
        while (!stopFlagged && data == null) {
            try {
                data = queue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                logger.warn("Interrupted while polling on  " + label, e);
            }
        }

        // Null comes back only once the stream has stopped; payloads still queued at that point
        // are not returned.
        if (data != null) {
            consumerReport.numReceived(1);
                return BridgeSerDesUtils.deSerializeWithKafkaApiDeserializer(topic, data);
        } else {
            return null;
        }
    }

    @Override
    public void stop() {
        // Only half-closes the request stream. stopFlagged is set and the channel is shut down
        // later, when the server's completion or error reaches the observer.
        remoteControl.onCompleted();
    }

    @Override
    public void closeConsumer() {}

    private void start() {
        logger.info("Calling createRemoteConsumer for topic {} with properties {}", topic, consumerProps);
        channel = BridgeCommUtils.channelFromConfig(kafkaBridgeProperties);
        ConnectorKafkaBridgeServiceGrpc.ConnectorKafkaBridgeServiceStub bridgeStub =
            ConnectorKafkaBridgeServiceGrpc.newStub(channel).withInterceptors(new BridgeCredentialsInspector(kafkaBridgeProperties.getGrpcFusionUser(),
                            kafkaBridgeProperties.getGrpcFusionPassword()));
        // The returned observer carries requests to the server; server messages arrive in
        // RemoteConsumerDataImpl.
        remoteControl = bridgeStub.createRemoteConsumer(new RemoteConsumerDataImpl());

        KafkaBridgeProtos.CreateConsumer createConsumer = KafkaBridgeProtos.CreateConsumer.newBuilder().setTopicName(topic)
            .setProperties(BridgeSerDesUtils.serializeProperties(consumerProps)).setLabel(label).build();
        KafkaBridgeProtos.RemoteConsumerReq createRequest =
            KafkaBridgeProtos.RemoteConsumerReq.newBuilder().setCreate(
                createConsumer).build();
        remoteControl.onNext(createRequest);
        // Wait for creation response
        long waitStartTime = System.currentTimeMillis();
        // Checks every 100 ms for up to 20000 ms, about 200 naps. A stream error before the reply
        // does not end this wait; only the ok message or the timeout does. The message reports
        // 20000/1000 = 20 seconds.
        while (isRemoteConsumerCreated == null) {
            if ((System.currentTimeMillis() - waitStartTime) > SERVER_RESPONSE_MILLIS_WAIT_TIME) {
                channel.shutdownNow();
                throw new FailedToCreateConsumerServerException(String.format("Server didn't respond in %s seconds for topic %s label %s",
                    SERVER_RESPONSE_MILLIS_WAIT_TIME /1000, topic, label));
            }
            nap();
        }

        // A false ok also tears the channel down before throwing, so a failed constructor leaves
        // no open channel behind.
        if (!isRemoteConsumerCreated) {
            channel.shutdownNow();
            throw new FailedToCreateConsumerServerException(String.format("Failed to create ConsumerServer for topic %s label %s", topic,
                label));
        }

        logger.info("ConsumerServer created for topic {} label {}", topic, label);
    }

    private static void nap() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            logger.warn("Wait interrupted", e);
        }
    }

    private class RemoteConsumerDataImpl implements StreamObserver<KafkaBridgeProtos.RemoteConsumerData> {
        @Override
        public void onNext(KafkaBridgeProtos.RemoteConsumerData data) {
            // The ok message only reports the creation result and is never queued as data.
            if (data.hasOk()) {
                isRemoteConsumerCreated = data.getOk();
                return;
            }

            try {
                boolean inserted = false;
                while (!stopFlagged && !inserted) {
                    inserted = queue.offer(data.getData(), 100, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                logger.warn("Interrupted", e);
            }
        }

        @Override
        public void onError(Throwable t) {
            logger.error("onError called for topic" +topic, t);
            // Setting the flag makes getNextCall return null and stops any pending offer loop.
            stopFlagged = true;
            channel.shutdown();
        }

        @Override
        public void onCompleted() {
            logger.info("onCompleted called for topic {}", topic);
            stopFlagged = true;
            channel.shutdown();
        }
    }
}
