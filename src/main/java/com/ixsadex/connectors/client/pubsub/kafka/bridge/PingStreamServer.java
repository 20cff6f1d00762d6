package com.ixsadex.connectors.client.pubsub.kafka.bridge;

import com.ixsadex.fusion.proto.connectors.service.kafkabridge.KafkaBridgeProtos.PingReq;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.KafkaBridgeProtos.PingRes;

import io.grpc.stub.StreamObserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server half of the ping stream that TestBridgeCommunication drives. An active ping is answered
 * at once, an inactive one leaves the stream idle, and a health request gets a health response.
 */
public class PingStreamServer implements StreamObserver<PingReq> {
  private static final Logger logger = LoggerFactory.getLogger(PingStreamServer.class);
  private static final String HEALTH_REQUEST = "healthRequest";
  private static final String HEALTH_RESPONSE = "healthResponse";

  public enum ActivityModes { FULLY_ACTIVE, NOT_ACTIVE }

  private final StreamObserver<PingRes> responses;

  public PingStreamServer(final StreamObserver<PingRes> responses) {
    this.responses = responses;
  }

  @Override
  public void onNext(final PingReq request) {
    if (HEALTH_REQUEST.equals(request.getRequest())) {
      responses.onNext(PingRes.newBuilder().setResponse(HEALTH_RESPONSE).build());
    } else if (ActivityModes.FULLY_ACTIVE.toString().equals(request.getRequest())) {
      responses.onNext(PingRes.newBuilder().setResponse(request.getRequest()).build());
    }
  }

  @Override
  public void onError(final Throwable t) {
    logger.warn("Ping stream failed", t);
  }

  @Override
  public void onCompleted() {
    responses.onCompleted();
  }
}
