/*
 * Issues and validates RS256 tokens for user principals from one PEM key file. One of the two
 * configure methods must run first. configure sets both the signing key and the validating
 * consumer from a key pair, while configurePublicKey sets only the consumer and clears any signing
 * key. So newJwsToken works only after configure, principal works after either, and a later call
 * to either method replaces what the earlier one set.
 */
package io.confluent.tokenapi.jwt;

import io.confluent.common.security.util.PemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.ReservedClaimNames;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;

/**
 * Issues and validates RS256 JSON Web Tokens whose subject is a user principal's name.
 * {@link #configure} loads a key pair (issue and validate); {@link #configurePublicKey}
 * loads a public key only (validate). Both read the PEM at {@code token.key.path}.
 */
public class JwtProvider {
  public static final String TOKEN_KEY_PATH = "token.key.path";
  public static final String ISSUER = "Confluent";
  public static final String CLUSTERS_CLAIM = "clusters";
  /**
   * One hour, or 3600 seconds. newJwsToken turns it into 3600 / 60 = 60.0 minutes for the
   * expiration claim, and tokenLifetimeSeconds reports the same value.
   */
  private static final long TOKEN_LIFETIME_SECONDS = TimeUnit.HOURS.toSeconds(1);

  private PrivateKey signingKey;
  private JwtConsumer consumer;

  public void configure(Map<String, ?> configs) {
    KeyPair keys = loadKeys(configs);
    if (keys.getPrivate() == null) {
      throw new IllegalStateException(TOKEN_KEY_PATH + " must hold a key pair to issue tokens,"
          + " but it holds only a public key");
    }
    signingKey = keys.getPrivate();
    consumer = consumer(keys);
  }

  public void configurePublicKey(Map<String, ?> configs) {
    KeyPair keys = loadKeys(configs);
    if (keys.getPrivate() != null) {
      throw new IllegalStateException(TOKEN_KEY_PATH + " must hold only a public key to validate"
          + " tokens, but it holds a private key");
    }
    signingKey = null;
    consumer = consumer(keys);
  }

  public boolean canIssueTokens() {
    return signingKey != null;
  }

  public long tokenLifetimeSeconds() {
    return TOKEN_LIFETIME_SECONDS;
  }

  public String newJwsToken(KafkaPrincipal principal, String[] clusters) throws JoseException {
    if (signingKey == null) {
      throw new IllegalStateException("No token signing key is configured");
    }
    JwtClaims claims = new JwtClaims();
    claims.setIssuer(ISSUER);
    claims.setSubject(principal.getName());
    claims.setIssuedAtToNow();
    claims.setExpirationTimeMinutesInTheFuture(TOKEN_LIFETIME_SECONDS / 60f);
    claims.setGeneratedJwtId();
    // Each token gets a fresh generated id and, as a string-list claim, the clusters it names. The
    // subject carries only the principal's name, so its type is not kept.
    claims.setStringListClaim(CLUSTERS_CLAIM, clusters);

    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(signingKey);
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    // Signed with the private key and returned in compact header.payload.signature form.
    return jws.getCompactSerialization();
  }

  /**
   * The user principal a token was issued for. Fails when the token is malformed, is not
   * signed by the configured key pair, has expired or has no subject.
   */
  public KafkaPrincipal principal(String token) throws InvalidJwtException {
    if (consumer == null) {
      throw new IllegalStateException("No token key is configured");
    }
    // Throws InvalidJwtException unless the signature verifies with the configured public key, the
    // algorithm is RS256, both subject and expiration are present, and the token has not expired.
    JwtClaims claims = consumer.processToClaims(token);
    // The principal type is always User, whatever type the principal passed to newJwsToken had.
    return new KafkaPrincipal(KafkaPrincipal.USER_TYPE,
        (String) claims.getClaimValue(ReservedClaimNames.SUBJECT));
  }

  private static KeyPair loadKeys(Map<String, ?> configs) {
    // The config value may be of any type, since its toString is used as the file path. A missing
    // key or an unreadable file becomes IllegalStateException.
    Object path = configs.get(TOKEN_KEY_PATH);
    if (path == null) {
      throw new IllegalStateException(TOKEN_KEY_PATH + " is not set");
    }
    try (InputStream in = Files.newInputStream(Paths.get(path.toString()))) {
      return PemUtils.loadKeyPair(in);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read the token key PEM " + path, e);
    }
  }

  private static JwtConsumer consumer(KeyPair keys) {
    // Only RS256 is permitted, so tokens signed with any other algorithm, or not signed at all,
    // fail validation even when their claims are valid.
    return new JwtConsumerBuilder()
        .setRequireSubject()
        .setRequireExpirationTime()
        .setVerificationKey(keys.getPublic())
        .setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT,
            AlgorithmIdentifiers.RSA_USING_SHA256)
        .build();
  }
}
