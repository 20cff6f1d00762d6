/*
 * Wraps every new client call so that, as it starts, the user and password go into its request
 * headers under two ASCII keys. The server reads the same key objects, so a key name changed here
 * must change there too. The values are fixed per interceptor instance.
 */
package com.ixsadex.connectors.client.pubsub.kafka.bridge;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

/**
 * Puts the bridge user and password into the headers of each call, where BridgeAuthUtils reads
 * them on the server.
 */
public class BridgeCredentialsInspector implements ClientInterceptor {
  /**
   * The key names are lowercase, as gRPC metadata keys must be.
   */
  public static final Metadata.Key<String> USER_TOKEN_KEY =
      Metadata.Key.of("bridge-user", Metadata.ASCII_STRING_MARSHALLER);
  public static final Metadata.Key<String> PASSWORD_TOKEN_KEY =
      Metadata.Key.of("bridge-password", Metadata.ASCII_STRING_MARSHALLER);

  private final String user;
  private final String password;

  public BridgeCredentialsInspector(final String user, final String password) {
    this.user = user;
    this.password = password;
  }

  @Override
  public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(final MethodDescriptor<ReqT, RespT> method,
                                                             final CallOptions callOptions, final Channel next) {
    return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
      @Override
      public void start(final Listener<RespT> responseListener, final Metadata headers) {
        // Headers are added in start because that is when gRPC sends them; doing it here covers
        // streaming calls as well as unary ones.
        headers.put(USER_TOKEN_KEY, user);
        headers.put(PASSWORD_TOKEN_KEY, password);
        super.start(responseListener, headers);
      }
    };
  }
}
