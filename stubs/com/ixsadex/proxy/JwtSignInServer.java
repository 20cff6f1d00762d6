package com.ixsadex.proxy;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform proxy's sign-in service, on the loopback endpoint that BridgeAuthUtils
 * names (127.0.0.1:6464). It is given its users as "user:password:role[,role...]". POST /api/jwt
 * with the HTTP Basic credentials of a known user answers an unsigned JWT whose subject is the user
 * and whose "authorities" claim lists the user's roles; any other credentials get 401.
 */
public class JwtSignInServer implements AutoCloseable {
  public static final int PORT = 6464;

  private final Map<String, String> passwords = new HashMap<>();
  private final Map<String, List<String>> roles = new HashMap<>();
  private final HttpServer server;

  public JwtSignInServer(final String... users) throws IOException {
    for (String user : users) {
      String[] parts = user.split(":", 3);
      passwords.put(parts[0], parts[1]);
      roles.put(parts[0], Arrays.asList(parts[2].split(",")));
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
    server.createContext("/api/jwt", this::signIn);
    server.start();
  }

  private void signIn(final HttpExchange exchange) throws IOException {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    String[] credentials = authorization == null || !authorization.startsWith("Basic ") ? new String[0]
        : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
    if (credentials.length != 2 || !credentials[1].equals(passwords.get(credentials[0]))) {
      exchange.sendResponseHeaders(401, -1);
      exchange.close();
      return;
    }
    JWTClaimsSet claims = new JWTClaimsSet.Builder().subject(credentials[0])
        .claim("authorities", roles.get(credentials[0])).build();
    byte[] body = new PlainJWT(claims).serialize().getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
