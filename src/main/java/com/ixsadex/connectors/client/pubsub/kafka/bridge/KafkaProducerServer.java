/*
 * Serves one producer bridge per gRPC call. start returns the observer for the client's requests.
 * A create request sets up a KafkaProducer for the named topic with the client's properties, and
 * each data request is sent to that topic as a byte-array record. Replies go back on the response
 * stream only for creates and failures. The producer, topic and properties are fields of the
 * server instance, so every observer returned by start on the same instance shares them, and a
 * create must come before any data request.
 */
package com.ixsadex.connectors.client.pubsub.kafka.bridge;

import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.KafkaProperties;
import com.ixsadex.connectors.client.pubsub.kafka.util.KafkaAdminUtil;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.KafkaBridgeProtos.RemoteProducerReq;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.KafkaBridgeProtos.RemoteProducerResult;

import io.grpc.stub.StreamObserver;

import java.time.Duration;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a Producer facade within the cluster so that it can be used from outside.
 * Clients send instances of {@link com.ixsadex.fusion.proto.connectors.service.kafkabridge.KafkaBridgeProtos.RemoteProducerReq}
 * over a bi-directional stream: a create request sets up a Kafka producer for the topic, and each following data
 * request is sent to that topic.
 */
public class KafkaProducerServer {

  private static final String BOOT_SERVER_PROP = "bootstrap.servers";
  /**
   * Seconds that close waits for the producer to finish pending sends.
   */
  private static final int CLOSE_TIMEOUT = 30;
  private static final Logger logger = LoggerFactory.getLogger(KafkaProducerServer.class);
  private final KafkaComponent<KafkaProperties> kafkaComponent;

  private Producer<String, byte[]> producer;
  private String topic;
  private Properties producerProperties;


  public KafkaProducerServer(final KafkaComponent<KafkaProperties> kafkaComponent) {
    this.kafkaComponent = kafkaComponent;
  }

  public StreamObserver<RemoteProducerReq> start(final StreamObserver<RemoteProducerResult> createResult) {
    return new StreamObserver<RemoteProducerReq>() {
      @Override
      public void onNext(final RemoteProducerReq request) {
        try {
          if (request.hasCreate()) {
            // A producer of an earlier create is closed before it is replaced.
            if (producer != null) {
              close();
            }
            topic = request.getCreate().getTopicName();
            KafkaAdminUtil.createTopic(topic, kafkaComponent);
            producerProperties = BridgeSerDesUtils.deSerializeProperties(request.getCreate().getProperties());
            // The client's bootstrap servers are replaced by the value from the cluster's own
            // producer configuration, so the producer connects to this cluster whatever the client
            // sent.
            producerProperties.setProperty(BOOT_SERVER_PROP,
                kafkaComponent.getConfig().createProducerProperties().getProperty(BOOT_SERVER_PROP));
            logger.info("Creating a producer for topic {} with properties {}", topic, producerProperties);
            producer = new KafkaProducer<>(producerProperties);
            createResult.onNext(RemoteProducerResult.newBuilder().setOk(true).build());
          }
          else if (request.hasData()) {
            if (logger.isDebugEnabled()) {
              logger.debug("Sending {} bytes", request.getData().toByteArray().length);
            }
            // The send is asynchronous and its callback only logs failures, so the client gets no
            // reply for data requests.
            producer.send(new ProducerRecord<>(topic, request.getData().toByteArray()), (metadata, e) -> {
              if (e != null) {
                logger.error("Failed to send Kafka message to topic " + topic, e);
              }
            });
          }
          else {
            throw new RuntimeException(String.format("Got bad message %s", request));
          }
        }
        catch (Throwable t) {
          // Any failure ends the call with that error for the client, including a data request
          // before any create or a request with neither part set.
          createResult.onError(t);
          logger.error("Failed to send Kafka message", t);
          // The call has ended, so its producer is closed too.
          close();
        }
      }

      @Override
      public void onError(final Throwable t) {
        logger.error("Got error from client for topic" + topic, t);
        close();
      }

      @Override
      public void onCompleted() {
        // Closing first lets the producer finish pending records, up to CLOSE_TIMEOUT, before the
        // client sees the stream complete.
        close();
        createResult.onCompleted();
      }
    };
  }

  private void close() {
    logger.info("Closing producer on topic {} ", topic);
    try {
      // Failures here are logged rather than thrown, so the observer's handlers never fail on
      // close. This includes a null producer when no create was received.
      producer.close(Duration.ofSeconds(CLOSE_TIMEOUT));
    }
    catch (Exception e) {
      logger.warn("Failed to close producer for topic " + topic, e);
    }
  }
}
