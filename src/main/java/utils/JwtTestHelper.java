/*
 * Builds RS256-signed JWTs and writes RSA key material as PEM files for tests. Each instance signs
 * every token with its own 2048-bit pair, while each static helper generates or loads a separate
 * pair. writeKeys is the one static path that returns the pair it wrote.
 */
package utils;

import io.confluent.common.security.util.PemUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;

public final class JwtTestHelper {
  private final KeyPair keyPair = generateKeyPair();

  public String buildJwt(String... clusterIds) {
    // Default lifetime is one hour, 3,600,000 ms.
    return buildJwt(TimeUnit.HOURS.toMillis(1), clusterIds);
  }

  public String buildJwt(long expiryMs, String... clusterIds) {
    // Expiry is absolute from the wall clock: now = 1,000,000 ms plus expiryMs = 60,000 gives
    // 1,060,000 ms, held by NumericDate as 1,060 seconds; a negative expiryMs yields an already
    // expired token.
    long expirationMs = Instant.now().toEpochMilli() + expiryMs;
    JwtClaims claims = new JwtClaims();
    claims.setIssuer("Confluent");
    claims.setExpirationTime(NumericDate.fromMilliseconds(expirationMs));
    claims.setJwtId("000-111-222-333");
    // With no cluster ids the claim is an empty JSON array.
    claims.setStringListClaim("clusters", clusterIds);
    claims.setSubject("franz");
    return buildJwt(claims);
  }

  public String buildJwt(JwtClaims claims) {

    try {
      // A JWT is a JWS and/or a JWE with JSON claims as the payload.
      // Here it is a JWS so we create a JsonWebSignature object.
      JsonWebSignature jws = new JsonWebSignature();

      // The payload of the JWS is JSON content of the JWT Claims
      jws.setPayload(claims.toJson());

      // The JWT is signed using the private key
      jws.setKey(keyPair.getPrivate());

      // Set the signature algorithm on the JWT/JWS that will integrity protect the claims
      jws.setAlgorithmHeaderValue("RS256");

      // Signing happens inside this call, yielding header.payload.signature in base64url, so key
      // or algorithm errors surface here.
      return jws.getCompactSerialization();
    } catch (Exception e) {
      throw new RuntimeException("Failed to build JWT", e);
    }
  }

  public static Path createJwtPublicKey(Path file) {

    KeyPair keyPair = generateKeyPair();
    // CREATE with TRUNCATE_EXISTING creates or fully overwrites the file, leaving no bytes of an
    // older, longer key.
    try (OutputStream os = Files.newOutputStream(file, StandardOpenOption.CREATE,
        StandardOpenOption.TRUNCATE_EXISTING)) {

      PemUtils.writePublicKey(os, keyPair.getPublic());
      return file;
    } catch (IOException e) {
      throw new RuntimeException("Failed to load JWT PEM file", e);
    }
  }

  public static void generateKeyPair(Path pemOut) {

    KeyPair keyPair = generateKeyPair();
    try (OutputStream os = Files.newOutputStream(pemOut, StandardOpenOption.CREATE,
        StandardOpenOption.TRUNCATE_EXISTING)) {

      // Both halves go into one file, the form extractPublicKey reads back.
      PemUtils.writeKeyPair(os, keyPair);
    } catch (IOException e) {
      throw new RuntimeException("Failed to load JWT PEM file", e);
    }
  }

  public static void extractPublicKey(Path pemIn, Path pemOut) {
    try (InputStream pemStream = new FileInputStream(pemIn.toFile())) {

      // The input must hold a full pair, such as one from generateKeyPair(Path) or writeKeys.
      KeyPair keys = PemUtils.loadKeyPair(pemStream);
      writePublicKey(pemOut, keys);
    } catch (IOException e) {
      throw new RuntimeException("Failed to extract public key from pem", e);
    }
  }

  public static KeyPair writeKeys(Path privateOut, Path publicOut) {

    KeyPair keyPair = generateKeyPair();
    // Both files come from one pair, so a token signed with the returned private key verifies
    // against publicOut.
    writeKeyPair(privateOut, keyPair);
    writePublicKey(publicOut, keyPair);
    return keyPair;
  }

  private static void writeKeyPair(Path out, KeyPair keys) {
    try (OutputStream os = Files.newOutputStream(out, StandardOpenOption.CREATE,
        StandardOpenOption.TRUNCATE_EXISTING)) {

      PemUtils.writeKeyPair(os, keys);
    } catch (IOException e) {
      throw new RuntimeException("Failed to write PEM encoded private key", e);
    }
  }

  public static void writePublicKey(Path out, KeyPair keys) {
    try (OutputStream os = Files.newOutputStream(out, StandardOpenOption.CREATE,
        StandardOpenOption.TRUNCATE_EXISTING)) {

      PemUtils.writePublicKey(os, keys.getPublic());
    } catch (IOException e) {
      throw new RuntimeException("Failed to write PEM encoded private key", e);
    }
  }

  /**
   * synchronized serializes generation across threads, including instance field initialization.
   */
  private static synchronized KeyPair generateKeyPair() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");

      // set the key size to 2048 bits.
      generator.initialize(2048);

      return generator.generateKeyPair();
    } catch (Exception e) {
      throw new RuntimeException("Failed to generate key pair", e);
    }
  }
}
