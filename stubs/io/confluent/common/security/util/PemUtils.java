// Stand-in for io.confluent.common.security.util.PemUtils of Confluent's common security
// library: reads and writes RSA keys as standard PEM (X.509 public key, PKCS#8 private key).
package io.confluent.common.security.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PemUtils {
  private static final String PUBLIC = "PUBLIC KEY";
  private static final String PRIVATE = "PRIVATE KEY";
  private static final Pattern BLOCK =
      Pattern.compile("-----BEGIN ([A-Z ]+)-----([^-]*)-----END \\1-----");

  private PemUtils() {
  }

  public static void writePublicKey(OutputStream out, PublicKey key) throws IOException {
    write(out, PUBLIC, key);
  }

  public static void writeKeyPair(OutputStream out, KeyPair keyPair) throws IOException {
    write(out, PRIVATE, keyPair.getPrivate());
    write(out, PUBLIC, keyPair.getPublic());
  }

  /**
   * Reads the RSA keys of a PEM. The public key is required; the private key of the returned
   * pair is null when the PEM holds only a public key.
   */
  public static KeyPair loadKeyPair(InputStream in) throws IOException {
    Matcher m = BLOCK.matcher(new String(in.readAllBytes(), StandardCharsets.US_ASCII));
    PublicKey publicKey = null;
    PrivateKey privateKey = null;
    try {
      KeyFactory factory = KeyFactory.getInstance("RSA");
      while (m.find()) {
        byte[] der = Base64.getMimeDecoder().decode(m.group(2));
        if (m.group(1).equals(PUBLIC) && publicKey == null) {
          publicKey = factory.generatePublic(new X509EncodedKeySpec(der));
        } else if (m.group(1).equals(PRIVATE) && privateKey == null) {
          privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(der));
        } else {
          throw new IOException("Unexpected PEM block: " + m.group(1));
        }
      }
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new IOException("Invalid RSA key in PEM", e);
    }
    if (publicKey == null) {
      throw new IOException("PEM holds no public key");
    }
    return new KeyPair(publicKey, privateKey);
  }

  private static void write(OutputStream out, String type, Key key) throws IOException {
    String body = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(key.getEncoded());
    String pem = "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n";
    out.write(pem.getBytes(StandardCharsets.US_ASCII));
  }
}
