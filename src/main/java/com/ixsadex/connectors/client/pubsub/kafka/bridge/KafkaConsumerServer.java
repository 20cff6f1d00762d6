/*
 * Server side of the Kafka bridge for one client stream; its fields hold that single stream's
 * state. start(outputStream) returns the observer for the client's requests. A create request
 * ensures the topic exists and builds a local KafkaConsumer from the client's properties, with the
 * local bootstrap servers put in. It then replies ok and runs run on its own thread, which
 * forwards each record's bytes to the client. Completion or error on the request stream calls
 * stop, which ends the pump thread, closes the consumer and completes the response stream.
 */
package com.ixsadex.connectors.client.pubsub.kafka.bridge;

import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.KafkaProperties;
import com.ixsadex.connectors.client.pubsub.kafka.reactor.ConsumerLocalIterator;
import com.ixsadex.connectors.client.pubsub.kafka.util.KafkaAdminUtil;
import com.ixsadex.connectors.client.pubsub.kafka.util.diagnostics.ConsumerReport;
import com.ixsadex.connectors.client.pubsub.kafka.util.diagnostics.ConsumerStatsRecord;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.KafkaBridgeProtos;

import io.grpc.stub.StreamObserver;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaConsumerServer implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(KafkaConsumerServer.class);
    private static final String BOOT_SERVER_PROP = "bootstrap.servers";

    // Fields
    private String topic;
    /**
     * Volatile because stop sets it on the gRPC thread while run reads it on the pump thread.
     */
    private volatile boolean stopFlagged = false;
    private Future<?> consumerRunner = null;
    private ConsumerLocalIterator<byte[]> consumerIterator = null;
    private ConsumerReport consumerReport = null;
    private StreamObserver<KafkaBridgeProtos.RemoteConsumerData> outputStream = null;

    private final KafkaComponent<KafkaProperties> kafkaComponent;

    public KafkaConsumerServer(KafkaComponent<KafkaProperties> kafkaComponent){
        this.kafkaComponent = kafkaComponent;
    }

    public void run() {
        // A null from the iterator means no record yet, so the loop keeps polling until stop sets
        // the flag. A failed consumer is closed and its failure passed on to the client.
        try {
            while (!stopFlagged) {
                byte[] data = consumerIterator.getNextCall();
                if (data != null) {
                    logger.debug("Consumer server sending {} bytes to the client proxy", data.length);
                    outputStream.onNext(KafkaBridgeProtos.RemoteConsumerData.newBuilder()
                            .setData(BridgeSerDesUtils.serializeToByteString(data)).build());
                }
            }
        } catch (RuntimeException e) {
            logger.error(String.format("Consumer server for topic %s failed", topic), e);
            consumerIterator.closeConsumer();
            outputStream.onError(e);
        }
    }

    public String getTopic() {
        return topic;
    }

    // Return the control stream
    public StreamObserver<KafkaBridgeProtos.RemoteConsumerReq> start(
        StreamObserver<KafkaBridgeProtos.RemoteConsumerData> outputStream) {
        this.outputStream = outputStream;
        return new StreamObserver<KafkaBridgeProtos.RemoteConsumerReq>() {

            @Override
            public void onNext(KafkaBridgeProtos.RemoteConsumerReq createConsumerRequest) {
                if (createConsumerRequest.hasCreate()) {
                    topic = createConsumerRequest.getCreate().getTopicName();

                    // Create the topic if needed
                    KafkaAdminUtil.createTopic(topic,kafkaComponent);

                    // Properties arrive in the serialized form that the client proxy produced.
                    Properties props = BridgeSerDesUtils.deSerializeProperties(createConsumerRequest.getCreate().getProperties());
                    // Use the bootstrap servers of the local Kafka configuration
                    props.setProperty(BOOT_SERVER_PROP,kafkaComponent.getConfig().createConsumerProperties().getProperty(BOOT_SERVER_PROP));
                    String label = createConsumerRequest.getCreate().getLabel();
                    consumerReport = new ConsumerStatsRecord(topic);
                    consumerIterator = new ConsumerLocalIterator<>(new KafkaConsumer<>(props), topic, label, consumerReport);
                    // Ok is sent only after the consumer is built. If topic creation or consumer
                    // construction throws, no ok is sent and the client's wait ends only by its
                    // timeout.
                    outputStream.onNext(KafkaBridgeProtos.RemoteConsumerData.newBuilder().setOk(true).build());
                    logger.info("Consumer server starting to stream {} from topic {} properties {}", label, topic, props);
                    // Calls the private no-arg start of the enclosing server, which launches run.
                    KafkaConsumerServer.this.start();
                } else if (createConsumerRequest.hasGetNItems()) {
                    // GetNItems requests are only logged; no items are sent for them.
                    logger.warn("Requested {} items - not implemented", createConsumerRequest.getGetNItems());
                } else {
                    logger.error("Got bad request {} ", createConsumerRequest);
                }
            }

            @Override
            public void onError(Throwable t) {
                logger.error(String.format("Got error from control stream for topic %s - stopping", topic), t);
                stop();
            }

            @Override
            public void onCompleted() {
                stop();
            }
        };
    }

    private void start() {
        // Each start uses its own new single-thread executor to run the pump loop. Shutting the
        // executor down at once lets its thread end with the loop instead of idling on.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The future is kept so stop can wait for run to finish.
        consumerRunner = executor.submit(this);
        executor.shutdown();
    }

    private void stop() {
        logger.info("Stopping consumer server for topic {} ", topic);
        // No create request arrived, so there is no consumer or pump to stop; only the response
        // stream is completed.
        if (consumerIterator == null) {
            outputStream.onCompleted();
            return;
        }
        // Stopping the iterator first lets a pending getNextCall return, so the loop can see the
        // flag. get then waits for the pump thread to end before the consumer is closed, since a
        // KafkaConsumer must not be used from two threads at once.
        consumerIterator.stop();
        stopFlagged = true;
        try {
            consumerRunner.get();
        } catch (Exception e) {
            logger.warn(String.format("Consumer server thread on topic %s was interrupted", topic), e);
        }
        consumerIterator.closeConsumer();
        outputStream.onCompleted();
        // Unregistering the report comes last, after the consumer is closed and the client has
        // been told the stream is complete.
        consumerReport.unRegister();
    }
}
