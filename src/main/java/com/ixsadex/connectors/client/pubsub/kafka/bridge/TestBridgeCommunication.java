/*
 * Checks a bridge server's ping stream over gRPC in two phases and reports success as a boolean.
 * In the first phase a call sends NUM_PINGS FULLY_ACTIVE requests 20 ms apart and waits up to
 * MAX_WAIT for as many responses. In the second, a new call sends one NOT_ACTIVE request, stays
 * idle for INACTIVITY_TIME, sends a health request and waits for the matching reply. The response
 * observers update the two volatile fields from gRPC threads while the caller polls them with
 * short sleeps. On either timeout the channel is shut down and false is returned.
 */
package com.ixsadex.connectors.client.pubsub.kafka.bridge;

import com.ixsadex.connectors.client.pubsub.kafka.bridge.PingStreamServer.ActivityModes;
import com.ixsadex.connectors.client.pubsub.kafka.bridge.config.KafkaBridgeProperties;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.ConnectorKafkaBridgeServiceGrpc;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.ConnectorKafkaBridgeServiceGrpc.ConnectorKafkaBridgeServiceStub;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.KafkaBridgeProtos.PingReq;
import com.ixsadex.fusion.proto.connectors.service.kafkabridge.KafkaBridgeProtos.PingRes;

import io.grpc.ManagedChannel;
import io.grpc.stub.StreamObserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestBridgeCommunication {
  private static final long INACTIVITY_TIME = 120000L; // in millis
  private static final int NUM_PINGS = 1000;
  private static final long DELAY_BETWEEN_ITEMS = 20L; // in millis
  private static final long MAX_WAIT = 30000L; // in millis
  private static final Logger logger = LoggerFactory.getLogger(TestBridgeCommunication.class);

  KafkaBridgeProperties kafkaBridgeProperties;
  private volatile boolean healthResponseReceived;
  /**
   * Counts responses from every call started by this instance and is never reset, so it only gates
   * the first phase.
   */
  private volatile int counter;

  public TestBridgeCommunication(KafkaBridgeProperties kafkaBridgeProperties) {
    this.kafkaBridgeProperties = kafkaBridgeProperties;
  }

  private StreamObserver<PingReq> makeGRPCCall(ConnectorKafkaBridgeServiceStub bridgeStub) {
    return bridgeStub.pingStream(new StreamObserver<PingRes>() {

      @Override
      public void onCompleted() {
        logger.info("Got onCompleted response");
      }

      @Override
      public void onError(Throwable t) {
        logger.error("Got error response", t);
      }

      @Override
      public void onNext(PingRes value) {
        String response = value.getResponse();
        logger.info("Got response {}", response);
        // Overwritten on each response, so it holds whether the most recent reply was the health
        // reply.
        healthResponseReceived = response.equals("healthResponse");
        counter++;
      }
    });
  }

  public boolean testCommunication() {
    ManagedChannel channel = BridgeCommUtils.channelFromConfig(kafkaBridgeProperties);
    ConnectorKafkaBridgeServiceStub bridgeStub = ConnectorKafkaBridgeServiceGrpc.newStub(channel);
    bridgeStub = bridgeStub.withInterceptors(
        new BridgeCredentialsInspector(kafkaBridgeProperties.getGrpcFusionUser(), kafkaBridgeProperties.getGrpcFusionPassword()));

    logger.info("\n   Testing bi-directional streaming...");
    StreamObserver<PingReq> requests = makeGRPCCall(bridgeStub);
    sendStream(requests, ActivityModes.FULLY_ACTIVE);
    if (!waitForResponses()) {
      channel.shutdown();
      return false;
    }
    requests.onCompleted();
    logger.info("   ...the bi-directional streaming test is successful\n");

    nap(5000);

    logger.info(String.format("\n   Verifying the gRPC call is valid after %d seconds on inactivity...", INACTIVITY_TIME/1000));
    requests = makeGRPCCall(bridgeStub);
    sendStream(requests, ActivityModes.NOT_ACTIVE);
    waitInactive(INACTIVITY_TIME);
    sendHealthCall(requests);
    if (!waitForHealthResponse()) {
      channel.shutdown();
      return false;
    }
    requests.onCompleted();
    logger.info("   ...the inactivity test is successful\n");

    channel.shutdown();
    return true;
  }

  private void sendHealthCall(StreamObserver<PingReq> requests) {
    logger.info("Sending a health call");
    PingReq request = PingReq.newBuilder().setRequest("healthRequest").build();
    requests.onNext(request);
  }

  private void sendStream(final StreamObserver<PingReq> requests, PingStreamServer.ActivityModes activityMode) {
    PingReq request = PingReq.newBuilder().setRequest(activityMode.toString()).build();
    // In FULLY_ACTIVE mode the loop takes at least NUM_PINGS times DELAY_BETWEEN_ITEMS, 1000 × 20
    // ms = 20 s, before the wait for responses begins.
    for (int i = 1; i <= NUM_PINGS; i++) {
      logger.info("Sending request {}", i);
      requests.onNext(request);
      if (activityMode.equals(PingStreamServer.ActivityModes.NOT_ACTIVE)) {
        break; // only a single request is sent in the inactive mode
      }
      nap(DELAY_BETWEEN_ITEMS);
    }
  }

  private boolean waitForResponses() {
    long startTime = System.currentTimeMillis();
    // The MAX_WAIT limit of 30 s starts only after all pings are sent and is checked every 200 ms,
    // so the wait can run past it by up to one nap.
    while (counter < NUM_PINGS) {
      if ((System.currentTimeMillis() - startTime) > MAX_WAIT) {
        return false;
      }
      nap(200);
    }
    return true;
  }
  
  private boolean waitForHealthResponse() {
    long startTime = System.currentTimeMillis();
    while (!healthResponseReceived) {
      if ((System.currentTimeMillis() - startTime) > MAX_WAIT) {
        return false;
      }
      nap(200);
    }
    return true;
  }

  private void waitInactive(long timeToWait) {
    long startTime = System.currentTimeMillis();
    // Sleeps in 10 s steps until timeToWait has passed, so with 120000 ms the log counts down 120,
    // 110 and so on. When timeToWait is not a multiple of 10 s, the total can exceed it by up to
    // one step.
    while ((System.currentTimeMillis() - startTime) < timeToWait) {
      logger.info("Waiting inactive for {} more seconds", (timeToWait - (System.currentTimeMillis() - startTime)) / 1000);
      nap(10000);
    }
  }

  private void nap(long millis) {
    try {
      // Any exception, including an interrupt, is logged and the sleep simply ends early, so
      // callers carry on with their loops.
      Thread.sleep(millis);
    }
    catch (Exception e) {
      logger.warn("Interrupted", e);
    }
  }

}
