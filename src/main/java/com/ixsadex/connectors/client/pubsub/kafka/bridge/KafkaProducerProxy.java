package com.ixsadex.connectors.client.pubsub.kafka.bridge;

import com.google.protobuf.ByteString;
import com.ixsadex.connectors.client.pubsub.kafka.bridge.config.KafkaBridgeProperties;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.PluginCall;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.ConnectorKafkaBridgeServiceGrpc;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.ConnectorKafkaBridgeServiceGrpc.ConnectorKafkaBridgeServiceStub;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.KafkaBridgeProtos.CreateProducer;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.KafkaBridgeProtos.RemoteProducerReq;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.KafkaBridgeProtos.RemoteProducerResult;

import io.grpc.ManagedChannel;
import io.grpc.stub.StreamObserver;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.errors.ProducerFencedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of a {@link Producer} facade that allows for a plugin running in the bridge to send messages
 * to a Kafka broker.
 * Creating an instance of this class instantiates a {@link ConnectorKafkaBridgeServiceStub} client for the gRPC
 * service, which is then used to establish a bi-directional streaming channel.
 * Whenever a record is sent, we serialize a message to the form it will be encapsulated in, and pass it as a push
 * to the server.
 * The responses from the server are only logged; sending is never blocked waiting for them.
 * @param <T> the type of message the producer will handle.
 */
public class KafkaProducerProxy<T> implements Producer<String, PluginProtos.PluginCall> {
  private static final Logger logger = LoggerFactory.getLogger(KafkaProducerProxy.class);

  private final StreamObserver<RemoteProducerReq> requestsStream;
  private final String topic;
  private ManagedChannel channel;
  private final AtomicBoolean closed = new AtomicBoolean();

  /**
   * Creates an instance for the topic with the given properties.
   * This sends an initial request to create the Producer on the server side, but it may be the case that the server is
   * not available. In that case, we'll realize that the server is not working only after some requests.
   * @param topic the topic this Proxy will be sending to
   * @param props  the set of properties used to set up the Producer on the other side
   * @param bridgeConfig the configuration for the client
   */
  public KafkaProducerProxy(final String topic,
                            final Properties props,
                            final KafkaBridgeProperties bridgeConfig) {
    this.topic = topic;
    CreateProducer createRequestParams =
        CreateProducer.newBuilder()
        .setTopicName(this.topic)
        .setProperties(BridgeSerDesUtils.serializeProperties(props))
        .build();
    RemoteProducerReq createRequest = RemoteProducerReq.newBuilder().setCreate(createRequestParams).build();
    this.channel = BridgeCommUtils.channelFromConfig(bridgeConfig);
    ConnectorKafkaBridgeServiceStub bridgeStub = ConnectorKafkaBridgeServiceGrpc.newStub(this.channel);
    bridgeStub = bridgeStub.withInterceptors(
        new BridgeCredentialsInspector(bridgeConfig.getGrpcFusionUser(), bridgeConfig.getGrpcFusionPassword()));
    this.requestsStream = bridgeStub.createRemoteProducer(new RemoteProducerResultImpl());
    this.requestsStream.onNext(createRequest);
  }

  @Override
  public void initTransactions() {
  }

  @Override
  public void beginTransaction() throws ProducerFencedException {
  }

  @Override
  public void sendOffsetsToTransaction(final Map offsets, final String consumerGroupId) throws ProducerFencedException {
  }

  @Override
  public void sendOffsetsToTransaction(final Map offsets, final ConsumerGroupMetadata groupMetadata) throws ProducerFencedException {
  }

  @Override
  public void commitTransaction() throws ProducerFencedException {
  }

  @Override
  public void abortTransaction() throws ProducerFencedException {
  }

  @Override
  public Future<RecordMetadata> send(final ProducerRecord<String, PluginCall> record) {
    // we basically ignore the metadata in this case, always returning an empty future

    ByteString data = BridgeSerDesUtils.serializeWithKafkaSerializer(topic, record.value());
    RemoteProducerReq dataRequest = RemoteProducerReq.newBuilder().setData(data).build();
    requestsStream.onNext(dataRequest);
    return new EmptyFuture();
  }

  @Override
  public Future<RecordMetadata> send(final ProducerRecord<String, PluginCall> record, final Callback callback) {
    // sending with a callback is not supported
    return null;
  }

  @Override
  public void flush() {
  }

  @Override
  public List<PartitionInfo> partitionsFor(final String topic) {
    return null;
  }

  @Override
  public Map<MetricName, ? extends Metric> metrics() {
    return null;
  }

  /**
   * Ends the request stream once; a later call, such as the owner's after a server error, does nothing.
   */
  @Override
  public void close() {
    if (null != this.requestsStream && closed.compareAndSet(false, true)) {
      this.requestsStream.onCompleted();
      logger.info("Sent onCompleted message to the server for topic {}", topic);
    }
  }

  @Override
  public void close(final Duration timeout) {
    this.close();
  }

  /** A {@link Future} that is always done and returns a null value. */
  private static class EmptyFuture implements Future<RecordMetadata> {
    @Override public boolean cancel(boolean mayInterruptIfRunning) {return false;}

    @Override public boolean isCancelled() {return false;}

    @Override public boolean isDone() {return true;}

    @Override public RecordMetadata get() throws InterruptedException, ExecutionException {return null;}

    @Override
    public RecordMetadata get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException,
        TimeoutException {
      return null;
    }
  }

  /**
   * A {@link StreamObserver} of {@link RemoteProducerResult} entries that will process completion, errors, and status
   * entries for producers.
   */
  private class RemoteProducerResultImpl implements StreamObserver<RemoteProducerResult> {
    @Override
    public void onNext(final RemoteProducerResult result) {
      if (result.getOk()) {
        logger.info("Created remote producer for topic {}", topic);
      }
      else {
        logger.info("Failed to create remote producer for topic {}: {}", topic, result.getErrorMessage());
      }
    }

    @Override
    public void onError(final Throwable t) {
      logger.error("Received error from the server for topic " + topic, t);
      close();
      channel.shutdown();
    }

    @Override
    public void onCompleted() {
      logger.info("Received onCompleted from the server for topic {}", topic);
      channel.shutdown();
    }
  }
}
