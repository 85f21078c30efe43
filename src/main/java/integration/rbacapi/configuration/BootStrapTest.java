/*
 * Two tests check that a user can be granted a role once the RBAC clusters are running against
 * LDAP. Before each test a fresh LDAP server is started with users mds and alice, and alice is put
 * in admins_group. After each test that server is stopped. One test grants alice UserAdmin through
 * the RbacClusters harness. The other grants it through the REST API while signed in as mds. Both
 * first wait for the REST endpoint to answer, then read alice's roles back as alice, and in a
 * finally block shut the clusters down and release the MDS port.
 */
package integration.rbacapi.configuration;

import static org.junit.Assert.assertTrue;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;
import static utils.MdsTestUtil.lookupActualMdsPort;
import static utils.MdsTestUtil.releasePort;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.ConnectException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.ScopeBuilder;

@Test(groups = "classParallelTests")
public class BootStrapTest {

  private static final String MDS_USER = "mds";
  private static final String ALICE_USER = "alice";
  private static final String ADMINS_GROUP = "admins_group";
  /**
   * Replaced in every setUp, so each test method talks to its own LDAP server.
   */
  private LdapServer ldapServer;
  private int actualLdapPort;

  @BeforeMethod
  public void setUp() {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    // The port is read from the running server and is used both for user creation here and for the
    // cluster config in each test.
    actualLdapPort = ldapServer.actualPort();

    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUser(MDS_USER);
    ldapCrud.createUser(ALICE_USER);
    ldapCrud.addUserToGroup(ALICE_USER, ADMINS_GROUP);
  }

  @AfterMethod
  public void tearDown() {
    // Stopping per method means the next test's setUp creates the three LDAP entries again on a
    // new server.
    ldapServer.stop();
  }

  @Test
  public void backdoorBoostrapSetup() throws Throwable {
    RbacClusters rbacClusters = new RbacClusters(KafkaConfigTool.justLDAPv1(actualLdapPort, MDS_USER));

    // The bound MDS port is looked up from the clusters, and this same value is released in the
    // finally block.
    int actualMdsPort = lookupActualMdsPort(rbacClusters);

    // The client signs in with alice's name as both username and password.
    V1RbacRestApi aliceApiClient = V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, ALICE_USER, ALICE_USER);

    // make sure server is up and running
    Awaitility.given().ignoreException(ConnectException.class).await().atMost(30, TimeUnit.SECONDS)
        .until(() -> {
          // ConnectException is ignored by the await, so refused connections during start-up are
          // retried, for at most 30 seconds, until this call succeeds.
          Response<List<String>> response = aliceApiClient.getRoleNames().execute();
          return response.isSuccessful();
        });

    MdsScope mdsScope = ScopeBuilder.withKafka(rbacClusters.metadataClusterId()).build();

    try {
      // The grant goes through the test harness rather than the REST client, so it does not depend
      // on any caller's permissions.
      rbacClusters.assignRole("User", ALICE_USER, "UserAdmin", mdsScope.scope(), Collections.emptySet());
      List<String> aliceRoleNames = aliceApiClient.getRoleNamesForPrincipal("User:alice", mdsScope).execute().body();
      assertTrue(aliceRoleNames.contains("UserAdmin"));
    } finally {

      // Placed in finally so the clusters stop and the port is freed even when an assertion fails.
      rbacClusters.shutdown();
      releasePort(actualMdsPort);
    }
  }

  @Test
  public void realBootstrap() throws Throwable {
    RbacClusters.Config rbacConfig = KafkaConfigTool.justLDAPv1(actualLdapPort, MDS_USER);
    RbacClusters rbacClusters = new RbacClusters(rbacConfig);

    int actualMdsPort = lookupActualMdsPort(rbacClusters);

    // The mds client is used both for the readiness probe and for the role grant below.
    V1RbacRestApi mdsApiClient = V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, MDS_USER, MDS_USER);
    V1RbacRestApi aliceApiClient = V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, ALICE_USER, ALICE_USER);

    // make sure server is up and running
    Awaitility.given().ignoreException(ConnectException.class).await().atMost(30, TimeUnit.SECONDS)
        .until(() -> {
          Response<List<String>> response = mdsApiClient.getRoleNames().execute();
          return response.isSuccessful();
        });

    MdsScope mdsScope = ScopeBuilder.withKafka(rbacClusters.metadataClusterId()).build();

    try {
      Response response = mdsApiClient.addClusterRoleForPrincipal("User:" + ALICE_USER, "UserAdmin", mdsScope).execute();
      // Checking the grant response first means a refused grant fails here, not later at the role
      // lookup.
      assertTrue(response.isSuccessful());

      List<String> aliceRoleNames = aliceApiClient.getRoleNamesForPrincipal("User:alice", mdsScope).execute().body();
      assertTrue(aliceRoleNames.contains("UserAdmin"));
    } finally {

      rbacClusters.shutdown();
      releasePort(actualMdsPort);
    }
  }
}
