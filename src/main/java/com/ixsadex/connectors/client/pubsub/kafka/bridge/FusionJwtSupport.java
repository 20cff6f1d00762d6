/*
 * Gets a JWT by POSTing to proxyUrl plus /api/jwt with an HTTP Basic header; for user u and
 * password p the header is "Basic " followed by the base64 of "u:p" in UTF-8. A 200 answer's body
 * is trimmed and parsed by JWTParser. The connection is kept in a field so that close() can
 * disconnect it after getJwt().
 */
package com.ixsadex.connectors.client.pubsub.kafka.bridge;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Base64;

/**
 * Signs in at a sign-in endpoint with HTTP Basic credentials and reads the JWT that it answers.
 */
public class FusionJwtSupport {
  /**
   * Appended verbatim, so a proxyUrl ending in a slash gives a double slash.
   */
  private static final String JWT_PATH = "/api/jwt";

  private final String proxyUrl;
  private final String user;
  private final String password;
  /**
   * Each getJwt call replaces it, so close() only disconnects the latest connection.
   */
  private HttpURLConnection connection;

  public FusionJwtSupport(final String proxyUrl, final String user, final String password) {
    this.proxyUrl = proxyUrl;
    this.user = user;
    this.password = password;
  }

  /**
   * Returns the JWT of a 200 answer, and null for any other status.
   */
  public JWT getJwt() throws IOException, ParseException {
    connection = (HttpURLConnection) new URL(proxyUrl + JWT_PATH).openConnection();
    connection.setRequestMethod("POST");
    String credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    connection.setRequestProperty("Authorization", "Basic " + credentials);
    // getResponseCode sends the request; for any status other than 200 the body is not read, and
    // callers must handle the null.
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      return null;
    }
    try (InputStream body = connection.getInputStream()) {
      // Trim drops a trailing newline before parsing; a body that is not a JWT makes JWTParser
      // throw ParseException.
      return JWTParser.parse(new String(body.readAllBytes(), StandardCharsets.UTF_8).trim());
    }
  }

  public void close() {
    // Does nothing when getJwt was never called.
    if (connection != null) {
      connection.disconnect();
    }
  }
}
