/*
 * Gates bridge calls on the server: only methods that BridgeAuthUtils recognizes as bridge methods
 * are checked, and every other call goes straight to the next handler.
 */
package com.ixsadex.connectors.client.pubsub.kafka.bridge;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

/**
 * Lets a call to the bridge service through only when its caller signs in with an authorized role.
 */
public class BridgeAuthInterceptor implements ServerInterceptor {
  @Override
  public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(final ServerCall<ReqT, RespT> call,
                                                               final Metadata headers,
                                                               final ServerCallHandler<ReqT, RespT> next) {
    // Short-circuit order means credentials are read only for bridge methods.
    if (BridgeAuthUtils.isKafkaBridgeMethod(call.getMethodDescriptor().getFullMethodName())
        && !BridgeAuthUtils.authenticateAndAuthorize(headers)) {
      // The call is closed with empty trailers, and the no-op listener returned below drops any
      // messages the client still sends, so the service never sees them.
      call.close(Status.UNAUTHENTICATED.withDescription("Bridge sign-in refused"), new Metadata());
      return new ServerCall.Listener<ReqT>() {};
    }
    return next.startCall(call, headers);
  }
}
