/*
 * Tests MDS authentication against one LDAP server that lives for the whole class, with new RBAC
 * clusters for each test that are torn down after each method. The two tests differ only in
 * config. One leaves the default bind-based check, and the other sets ldap.user.password.attribute
 * to userPassword. Each test creates two users with unique names. One is stored with its plain
 * password and the other with an {MD5} digest of it. Both get ResourceOwner on TestTopic. A
 * RestAuthorizer using the right password must allow Write on TestTopic and deny it on
 * SensitiveTopic. Wrong and empty passwords must fail with a RestClientException carrying 401.
 */
package integration.rbacapi.configuration;

import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;
import static utils.MdsTestUtil.getUniqueishMdsPort;
import static utils.MdsTestUtil.lookupActualMdsPort;
import static utils.MdsTestUtil.releasePort;

import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders;
import io.confluent.security.auth.client.rest.exceptions.RestClientException;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;

@Test(groups = "classParallelTests")
public class LdapLoginIntegrationTest {

  /**
   * Only the requested MDS port is held here; the bound port is read back from each cluster
   * instance.
   */
  private int mdsTestPort = getUniqueishMdsPort();
  private static final String BROKER_USER = "kafka";
  /**
   * Shared by both tests. Unique user names keep their entries from clashing in this one server.
   */
  private LdapCrud ldapCrud;
  private LdapServer ldapServer;
  private int actualLdapPort;
  /**
   * Set by each test method. It is read by tearDown and by verifyClientAuthentication, so a test
   * must assign it before either runs.
   */
  private RbacClusters rbacClusters;

  @BeforeClass
  public void setupClass() {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
  }

  @AfterClass
  public void teardownClass() {
    ldapServer.stop();
  }

  @AfterMethod
  public void tearDown() throws InterruptedException {
    // Reads the bound port from the clusters the test built, shuts them down, and then releases
    // that port.
    int actualMdsPort = lookupActualMdsPort(rbacClusters);
    rbacClusters.shutdown();
    releasePort(actualMdsPort);
  }

  /**
   * Tests LDAP authentication that uses the LDAP bind operation.
   */
  @Test
  public void testLdapAuthenticationUsingBind() throws Exception {
    // Unlike the password-search test, no password attribute override is set.
    rbacClusters = new RbacClusters(KafkaConfigTool.justLDAPv1(actualLdapPort, mdsTestPort, BROKER_USER));
    int actualMdsPort = lookupActualMdsPort(rbacClusters);

    // A unique suffix such as 7 yields the user "testUser-7" with the password
    // "testUser-7-password".
    int uniqueInt = TestIndependenceUtil.getUniqueInteger();
    String username = "testUser-" + uniqueInt;
    String password = username + "-password";

    ldapCrud.createUser(username, password);

    rbacClusters.assignRole(
        KafkaPrincipal.USER_TYPE, username,
        "ResourceOwner", rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));

    // The correct plain password must authorize as ResourceOwner.
    verifyClientAuthentication(actualMdsPort, username, password);

    // Verify that bad password fails
    verifyBadPasswordFailure(actualMdsPort, username, "invalid", "with an invalid password");
    // The empty password is checked on its own, and must be rejected with 401 just like a wrong
    // one.
    verifyBadPasswordFailure(actualMdsPort, username, "", "with an empty string password");


    // second user, stored with an MD5-hashed password
    int uniqueInt1 = TestIndependenceUtil.getUniqueInteger();
    String username1 = "testUser-" + uniqueInt1;
    String password1 = username1 + "-password";

    // Only the digest is stored, while the client below still sends password1 in plain form, so
    // the server must match it against the hash.
    ldapCrud.createUser(username1, encryptLdapPassword(password1));

    rbacClusters.assignRole(
        KafkaPrincipal.USER_TYPE, username1,
        "ResourceOwner", rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));

    verifyClientAuthentication(actualMdsPort, username1, password1);

    // Verify that bad password fails
    verifyBadPasswordFailure(actualMdsPort, username1, "invalid", "with an invalid password");
    verifyBadPasswordFailure(actualMdsPort, username1, "", "with an empty string password");
  }

  /**
   * Tests LDAP authentication that uses the LDAP password search operation.
   */
  @Test
  public void testLdapAuthenticationUsingPasswordSearch() throws Exception {
    RbacClusters.Config clusterConfig = KafkaConfigTool
        .justLDAPv1(actualLdapPort, mdsTestPort, BROKER_USER)
        .overrideMetadataBrokerConfig("ldap.user.password.attribute", "userPassword");

    rbacClusters = new RbacClusters(clusterConfig);
    int actualMdsPort = lookupActualMdsPort(rbacClusters);

    int uniqueInt = TestIndependenceUtil.getUniqueInteger();
    String username = "testUser-" + uniqueInt;
    String password = username + "-password";

    // Created the same way as in the bind test, so any difference in outcome comes from the
    // override above.
    ldapCrud.createUser(username, password);

    rbacClusters.assignRole(
        KafkaPrincipal.USER_TYPE, username,
        "ResourceOwner", rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));

    verifyClientAuthentication(actualMdsPort, username, password);

    verifyBadPasswordFailure(actualMdsPort, username, "invalid", "with an invalid password");
    verifyBadPasswordFailure(actualMdsPort, username, "", "with an empty string password");


    // second user, stored with an MD5-hashed password
    int uniqueInt1 = TestIndependenceUtil.getUniqueInteger();
    String username1 = "testUser-" + uniqueInt1;
    String password1 = username1 + "-password";

    // Stores the {MD5} form of password1 for the second user.
    ldapCrud.createUser(username1, encryptLdapPassword(password1));

    rbacClusters.assignRole(
        KafkaPrincipal.USER_TYPE, username1,
        "ResourceOwner", rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));

    // The plain password1 is sent and must match the stored hash under password search.
    verifyClientAuthentication(actualMdsPort, username1, password1);

    // Verify that bad password fails
    verifyBadPasswordFailure(actualMdsPort, username1, "invalid", "with an invalid password");
    verifyBadPasswordFailure(actualMdsPort, username1, "", "with an empty string password");
  }

  /**
   * Uses the cluster id from the current rbacClusters, so it can only run after the test has built
   * them.
   */
  private void verifyClientAuthentication(int actualMdsPort, String username, String goodPassword) throws Exception {
    try (RestAuthorizer restAuthorizer = createClient(actualMdsPort, username, goodPassword)) {
      Action action1 = new Action(Scope.kafkaClusterScope(rbacClusters.kafkaClusterId()), new ResourceType("Topic"),
          "TestTopic", new Operation("Write"));
      Action action2 = new Action(Scope.kafkaClusterScope(rbacClusters.kafkaClusterId()), new ResourceType("Topic"),
          "SensitiveTopic", new Operation("Write"));

      List<AuthorizeResult> result = restAuthorizer
          .authorize(new KafkaPrincipal("User", username), "", Arrays.asList(action1, action2));
      Assert.assertEquals(2, result.size());
      Assert.assertEquals(AuthorizeResult.ALLOWED, result.get(0));
      Assert.assertEquals(AuthorizeResult.DENIED, result.get(1));

    }
  }

  /**
   * Static and independent of the clusters. The cluster id is a literal because the call is
   * expected to be rejected with 401 whatever the scope.
   */
  private static void verifyBadPasswordFailure(int actualMdsPort,
      String username, String badPassword, final String failReason) throws IOException {
    try {

      try (RestAuthorizer restAuthorizer = createClient(actualMdsPort, username, badPassword)) {
        Action action = new Action(Scope.kafkaClusterScope("clusterID"), new ResourceType("Topic"), "SensitiveTopic",
            new Operation("Write"));

        restAuthorizer.authorize(new KafkaPrincipal("User", username), "http://myMDShost.com", Arrays.asList(action));
        // Assert.fail throws an AssertionError, which neither catch below handles, so an accepted
        // bad password fails the test.
        Assert.fail("Should not have been able to make a successful call with RestAuthorizer because : " + failReason);
      }
    } catch (RuntimeException e) {
      // expected
      Throwable cause = e.getCause();
      // The authorizer wraps the REST failure in a RuntimeException, and the wrapped cause must be
      // a RestClientException.
      org.junit.Assert.assertTrue(cause instanceof RestClientException);
      RestClientException restException = (RestClientException)cause;
      org.junit.Assert.assertEquals(401L, restException.errorCode());
    } catch (Exception e) {
      // Any checked exception also fails the test, and the message names its type.
      Assert.fail("Unexpected exception thrown from RestAuthorizer of type:" + e.getClass().getSimpleName());
    }
  }

  private static RestAuthorizer createClient(final int mdsPort, String username, String password)  {
    Map<String, Object> configs = new HashMap<>();
    configs.put("confluent.metadata.bootstrap.server.urls",
        DEFAULT_HTTP_ADVERTISED_HOST + ":" + mdsPort);
    configs.put("confluent.metadata.http.auth.credentials.provider",
        BuiltInAuthProviders.HttpCredentialProviders.BASIC.name());
    configs.put("confluent.metadata.basic.auth.user.info", String.format("%s:%s", username, password));
    configs.put("confluent.metadata.basic.auth.credentials.provider",
        BuiltInAuthProviders.BasicAuthCredentialProviders.USER_INFO.name());
    // Short timeouts (2000 ms per request, 500 ms per HTTP call) keep a rejected or stalled call
    // from holding up the test.
    configs.put("confluent.metadata.request.timeout.ms", 2000);
    configs.put("confluent.metadata.http.request.timeout.ms", 500);

    RestAuthorizer restAuthorizer = new RestAuthorizer();
    restAuthorizer.configure(configs);
    return restAuthorizer;
  }

  /**
   * Builds the stored form "{MD5}" followed by the base64 of the digest of the UTF-8 bytes; the
   * 16-byte digest becomes 24 base64 characters.
   */
  private static String encryptLdapPassword(String password) throws Exception {
    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
    byte[] digest = messageDigest.digest(password.getBytes(StandardCharsets.UTF_8));
    return "{MD5}" + DatatypeConverter.printBase64Binary(digest);
  }
}
