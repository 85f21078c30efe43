/*
 * Creates a throwaway TLS setup for tests. The constructor writes a client keystore and a server
 * keystore to temporary JKS files, each with its own new RSA key pair and certificate. It then
 * writes a truststore holding both certificates. serverConfigs and clientConfigs return property
 * maps pointing at those files, all using one shared password. untrustedClientConfigs builds a
 * fresh client keystore whose certificate is not in the truststore, so a server that requires
 * client authentication should reject it.
 */
package utils;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.test.TestSslUtils;

public class SslConfigs {

    /**
     * These files are created by the constructor in the default temporary directory and reused by
     * every config map this instance returns.
     */
    File trustStore;
    File clientKeystore;
    File serverKeystore;
    String sslPassword = "test1234";

    public SslConfigs() throws Exception {
        trustStore = File.createTempFile("SslTest-truststore", ".jks");
        clientKeystore = File.createTempFile("SslTest-client-keystore", ".jks");
        serverKeystore = File.createTempFile("SslTest-server-keystore", ".jks");
        // Each keystore call adds its alias and certificate here, so the truststore ends up
        // holding exactly the "client" and "server" certificates.
        Map<String, X509Certificate> certs = new HashMap<>();
        createKeystoreWithCert(clientKeystore, "client", certs, sslPassword);
        createKeystoreWithCert(serverKeystore, "server", certs, sslPassword);

        TestSslUtils.createTrustStore(trustStore.getAbsolutePath(), new Password(sslPassword), certs);

    }

    private void createKeystoreWithCert(File file, String alias, Map<String, X509Certificate> certs, String sslPassword) throws Exception {
        // Every call makes a new key pair and certificate, valid for 30 days, with the same
        // localhost subject; reusing an alias in certs replaces the earlier certificate.
        KeyPair keypair = TestSslUtils.generateKeyPair("RSA");
        X509Certificate cCert =
                TestSslUtils.generateCertificate("CN=localhost, O=A client", keypair, 30,
                        "SHA1withRSA");
        TestSslUtils.createKeyStore(file.getPath(), new Password(sslPassword),
                new Password(sslPassword), alias, keypair.getPrivate(), cCert);
        certs.put(alias, cCert);
    }


    public Map<String, String> serverConfigs() throws Exception {
        Map<String, String> sslConfigs = new HashMap<>();

        sslConfigs.put("ssl.keystore.location", serverKeystore.getAbsolutePath());
        sslConfigs.put("ssl.keystore.password", sslPassword);
        sslConfigs.put("ssl.key.password", sslPassword);
        sslConfigs.put("ssl.truststore.location", trustStore.getAbsolutePath());
        sslConfigs.put("ssl.truststore.password", sslPassword);
        // Only the server map sets this key, so the server demands a client certificate that the
        // shared truststore accepts.
        sslConfigs.put("ssl.client.authentication", "REQUIRED");

        return sslConfigs;
    }

    public Map<String, String> clientConfigs() throws Exception {
        Map<String, String> sslConfigs = new HashMap<>();

        // The client presents its own keystore and checks the server against the shared
        // truststore, which already holds the server certificate.
        sslConfigs.put("ssl.keystore.location", clientKeystore.getAbsolutePath());
        sslConfigs.put("ssl.keystore.password", sslPassword);
        sslConfigs.put("ssl.key.password", sslPassword);
        sslConfigs.put("ssl.truststore.location", trustStore.getAbsolutePath());
        sslConfigs.put("ssl.truststore.password", sslPassword);

        return sslConfigs;
    }

    public Map<String, String> untrustedClientConfigs() throws Exception {
        // This certificate is stored only in a local map that is then discarded, so the shared
        // truststore never trusts it, while the client still trusts the server through that
        // truststore.
        File untrustedClient = File.createTempFile("SslTest-client-keystore", ".jks");
        Map<String, X509Certificate> certs = new HashMap<>();
        createKeystoreWithCert(untrustedClient, "client", certs, sslPassword);
        Map<String, String> configs = new HashMap<>();

        configs.put("ssl.keystore.location", untrustedClient.getAbsolutePath());
        configs.put("ssl.keystore.password", sslPassword);
        configs.put("ssl.key.password", sslPassword);
        configs.put("ssl.truststore.location", trustStore.getAbsolutePath());
        configs.put("ssl.truststore.password", sslPassword);
        return configs;
    }
}
