/*
 * Decides whether a gRPC call to the Kafka bridge service may proceed. It reads a user and
 * password from the request headers and asks each proxy endpoint in a fixed list for a JWT with
 * them. The call is accepted as soon as one returned token's "authorities" claim holds an
 * authorized role. The public header check runs the private per-endpoint checks and logs a warning
 * only when every endpoint has failed. Any exception while getting or reading a token counts as
 * that endpoint failing, not as an error.
 */
package com.ixsadex.connectors.client.pubsub.kafka.bridge;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;

import io.grpc.Metadata;

import net.minidev.json.JSONArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeAuthUtils {
    private static final String AUTHORITIES_CLAIM = "authorities";

    private static final String[] AUTHORIZED_ROLES = {"admin"};

    private static final String[] PROXY_ENDPOINTS =
        {"http://proxy:6764", "https://proxy:6764", "http://127.0.0.1:6464"} ;

    private static final Logger logger = LoggerFactory.getLogger(BridgeAuthUtils.class);
    private static final String BRIDGE_SERVICE_NAME =
        "ixsadex.connectors.service.api.ConnectorKafkaBridgeService";

    /**
     * Matches by prefix, so every full gRPC method name under the service, such as the service
     * name followed by "/" and a method, counts as a bridge method.
     */
    public static boolean isKafkaBridgeMethod(String method) {
        return method.startsWith(BRIDGE_SERVICE_NAME);
    }

    public static boolean authenticateAndAuthorize(Metadata headers) {
        String bridgeUser = headers.get(BridgeCredentialsInspector.USER_TOKEN_KEY);
        String bridgePassword = headers.get(BridgeCredentialsInspector.PASSWORD_TOKEN_KEY);

        boolean result = authenticateAndAuthorize(bridgeUser, bridgePassword);

        if (!result) {
            logger.warn("Failed to authenticate or authorize user {} for remote connector call", bridgeUser);
        }

        return result;
    }

    private static boolean authenticateAndAuthorize(String bridgeUser, String bridgePassword) {
        // Endpoints are tried in array order and the loop stops at the first success, so later
        // endpoints are contacted only when earlier ones refuse or fail.
        for (String endpoint : PROXY_ENDPOINTS) {
            if (authorize(endpoint, bridgeUser, bridgePassword)) {
                return true;
            }
        }
        return false;
    }

    private static boolean authorize(String proxyUrl, String user, String password) {
        // A one-element array lets the lambda below set the result, since a lambda cannot assign a
        // local variable.
        boolean[] authorized = new boolean[1];
        try {
            FusionJwtSupport jwtSupport = new FusionJwtSupport(proxyUrl, user, password);
            JWT jwt = jwtSupport.getJwt();
            jwtSupport.close();
            if (jwt == null) {
                logger.debug("Authentication of {} using endpoint {} failed", user, proxyUrl);
                return false;
            }
            JWTClaimsSet cs = jwt.getJWTClaimsSet();
            // A token without this claim gives null here, and the resulting NullPointerException
            // is caught below and reported as a failed check. A non-string entry fails the same
            // way through the cast.
            JSONArray ja = (JSONArray) cs.getClaim(AUTHORITIES_CLAIM);
            ja.forEach(item -> {
                if (isRoleAuthorized((String)item)) {
                    authorized[0] = true;
                }
            });

        } catch (Throwable t) {
            logger.debug("Authentication of {} using endpoint {} failed", user, proxyUrl);
            logger.debug("Failure trace", t);
            return false;
        }
        return authorized[0];
    }

    private static boolean isRoleAuthorized(String role) {
        logger.debug("Checking if role {} is authorized", role);
        // The match is exact and case-sensitive, so "Admin" is rejected.
        for (String authorizedRole : AUTHORIZED_ROLES) {
            if (authorizedRole.equals(role)) {
                logger.debug("Role {} is authorized", role);
                return true;
            } else {
                logger.debug("Role {} is not authorized", role);
            }
        }

        return false;
    }
}
