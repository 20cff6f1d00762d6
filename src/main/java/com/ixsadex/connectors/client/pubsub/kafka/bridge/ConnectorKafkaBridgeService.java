/*
 * Implements the bridge's three streaming RPCs, each of which receives the observer for its
 * responses and returns the observer that gRPC feeds client messages into. Consumer and producer
 * streams each get a new server object built around the one shared in-cluster KafkaComponent, so
 * any per-stream state lives in that object and not in the service. Ping streams get a
 * PingStreamServer directly.
 */
package com.ixsadex.connectors.client.pubsub.kafka.bridge;

import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.KafkaProperties;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.ConnectorKafkaBridgeServiceGrpc;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.KafkaBridgeProtos.PingReq;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.KafkaBridgeProtos.PingRes;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.KafkaBridgeProtos.RemoteConsumerData;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.KafkaBridgeProtos.RemoteConsumerReq;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.KafkaBridgeProtos.RemoteProducerReq;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.KafkaBridgeProtos.RemoteProducerResult;

import io.grpc.stub.StreamObserver;

/**
 * The bridge's gRPC service, in the cluster: each call gets a consumer, producer or ping server of
 * its own. Sign-in is checked by BridgeAuthInterceptor in front of it.
 */
public class ConnectorKafkaBridgeService extends ConnectorKafkaBridgeServiceGrpc.ConnectorKafkaBridgeServiceImplBase {
  /**
   * Shared by all streams; its settings decide which broker they reach.
   */
  private final KafkaComponent<KafkaProperties> kafkaComponent;

  public ConnectorKafkaBridgeService(final KafkaComponent<KafkaProperties> kafkaComponent) {
    this.kafkaComponent = kafkaComponent;
  }

  @Override
  public StreamObserver<RemoteConsumerReq> createRemoteConsumer(final StreamObserver<RemoteConsumerData> responses) {
    // A new consumer server per stream; start() takes the response observer and returns the
    // request observer that gRPC then drives.
    return new KafkaConsumerServer(kafkaComponent).start(responses);
  }

  @Override
  public StreamObserver<RemoteProducerReq> createRemoteProducer(final StreamObserver<RemoteProducerResult> responses) {
    return new KafkaProducerServer(kafkaComponent).start(responses);
  }

  @Override
  public StreamObserver<PingReq> pingStream(final StreamObserver<PingRes> responses) {
    // Needs no start step; it answers from within onNext.
    return new PingStreamServer(responses);
  }
}
