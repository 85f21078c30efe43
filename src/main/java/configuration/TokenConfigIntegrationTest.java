/*
 * Checks that giving the token signing setting the wrong kind of key stops the metadata cluster
 * from starting with an IllegalStateException. One test passes a key pair where a public key is
 * expected, and the other puts a public key where a key pair is expected. Both build configs
 * through KafkaConfigTool and trim background services before starting.
 */
package configuration;

import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.server.LdapServer;

import java.time.Duration;
import java.util.concurrent.ExecutionException;

import org.junit.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;

public class TokenConfigIntegrationTest {

  private static final String BROKER_SUPER_USER = "kafka";
  private RbacClusters rbacClusters;
  private EmbeddedKafkaCluster cluster;

  @AfterMethod
  public void tearDown() {
    if (rbacClusters != null) {
      rbacClusters.shutdown();
      rbacClusters = null;
    }
    if (cluster != null) {
      cluster.shutdown();
      cluster = null;
    }
  }

  @Test
  public void keyPairFailsWhenExpectingPublicKey() throws Exception {
    KafkaConfigTool.TokenPemFiles pemFiles = KafkaConfigTool.createTokenPemFiles();
    RbacClusters.Config config = KafkaConfigTool.actualCloudConfig(BROKER_SUPER_USER, 0, pemFiles.tokenKeyPair);
    KafkaConfigTool.minimizeBackgroundServices(config);
    try {
      rbacClusters = new RbacClusters(config, false);
      rbacClusters.startMetadataCluster(Duration.ofMinutes(5));
      Assert.fail();
    } catch (ExecutionException e) {
      // Only the type of the cause is checked, not its message.
      Assert.assertTrue(e.getCause() instanceof IllegalStateException);
    }
  }

  @Test
  public void publicKeyFailsWhenExpectingKeyPair() {
    // The LDAP server starts first so that its actual port can go into the config; the finally
    // block stops it whatever the outcome.
    LdapServer ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();

    KafkaConfigTool.TokenPemFiles pemFiles = KafkaConfigTool.createTokenPemFiles();
    RbacClusters.Config config = KafkaConfigTool.ldapWithTokens(actualLdapPort, BROKER_SUPER_USER)
        .overrideMetadataBrokerConfig("confluent.metadata.server.token.key.path",
            pemFiles.tokenPublicKey);
    KafkaConfigTool.minimizeBackgroundServices(config);

    try {
      rbacClusters = new RbacClusters(config, false);
      rbacClusters.startMetadataCluster(Duration.ofMinutes(10));
      Assert.fail();
    } catch (Exception e) {
      Assert.assertTrue(e.getCause() instanceof IllegalStateException);
    } finally {
      ldapServer.stop();
    }
  }
}
