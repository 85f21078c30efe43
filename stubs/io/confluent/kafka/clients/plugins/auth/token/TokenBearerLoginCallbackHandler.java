// Stands in for Confluent's client plugin TokenBearerLoginCallbackHandler: the SASL/OAUTHBEARER
// login of a Kafka client with a token the MDS issued, given as the JAAS option
// authenticationToken. (With a token given, the metadataServerUrls option is not needed.)
package io.confluent.kafka.clients.plugins.auth.token;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.JaasContext;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.SaslExtensionsCallback;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerToken;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerTokenCallback;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

public class TokenBearerLoginCallbackHandler implements AuthenticateCallbackHandler {

  public static final String AUTHENTICATION_TOKEN_OPTION = "authenticationToken";

  private OAuthBearerToken token;

  /** Reads the token; its signature is for the broker to check. */
  @Override
  public void configure(Map<String, ?> configs, String saslMechanism,
                        List<AppConfigurationEntry> jaasConfigEntries) {
    if (!OAuthBearerLoginModule.OAUTHBEARER_MECHANISM.equals(saslMechanism)) {
      throw new IllegalArgumentException("Unexpected SASL mechanism: " + saslMechanism);
    }
    String jws = JaasContext.configEntryOption(jaasConfigEntries, AUTHENTICATION_TOKEN_OPTION,
        OAuthBearerLoginModule.class.getName());
    if (jws == null || jws.isEmpty()) {
      throw new ConfigException("The JAAS option " + AUTHENTICATION_TOKEN_OPTION + " is required");
    }
    try {
      JwtClaims claims = new JwtConsumerBuilder()
          .setSkipSignatureVerification()
          .setSkipAllValidators()
          .build()
          .processToClaims(jws);
      if (claims.getSubject() == null || claims.getExpirationTime() == null) {
        throw new ConfigException("The token has no subject or no expiration time");
      }
      token = token(jws, claims.getSubject(), claims.getIssuedAt() == null
          ? System.currentTimeMillis() : claims.getIssuedAt().getValueInMillis(),
          claims.getExpirationTime().getValueInMillis());
    } catch (InvalidJwtException | MalformedClaimException e) {
      throw new ConfigException("Invalid " + AUTHENTICATION_TOKEN_OPTION + ": " + e.getMessage());
    }
  }

  private static OAuthBearerToken token(String value, String principal, long startMs,
                                        long lifetimeMs) {
    return new OAuthBearerToken() {
      @Override
      public String value() {
        return value;
      }

      @Override
      public Set<String> scope() {
        return Collections.emptySet();
      }

      @Override
      public long lifetimeMs() {
        return lifetimeMs;
      }

      @Override
      public String principalName() {
        return principal;
      }

      @Override
      public Long startTimeMs() {
        return startMs;
      }
    };
  }

  @Override
  public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
    for (Callback callback : callbacks) {
      if (callback instanceof OAuthBearerTokenCallback) {
        ((OAuthBearerTokenCallback) callback).token(token);
      } else if (!(callback instanceof SaslExtensionsCallback)) {
        throw new UnsupportedCallbackException(callback);
      }
    }
  }

  @Override
  public void close() {
  }
}
