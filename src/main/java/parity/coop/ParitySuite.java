/*
 * Boots the shared environment for the parity tests once per run. It starts an LDAP server with
 * two users, then either a database-backed control-plane MDS cluster or a topic-backed RBAC
 * cluster, chosen by the backend parameter. Setup runs from TestNG's before-suite hook or, when a
 * test class runs alone, through startIfNeeded, and the static started flag keeps the second path
 * from booting a duplicate. After boot it polls the MDS role-name endpoint as the super user until
 * it answers, and teardown later stops whichever components setup created.
 */
package parity.coop;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterSuite;
import org.testng.annotations.BeforeSuite;
import org.testng.annotations.Optional;
import org.testng.annotations.Parameters;

import retrofit2.Response;

import utils.ControlPlaneMDSCluster;
import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.PostgresDbTestBed;

/**
 * TestNG Suite class for the parity tests, optionally configured via suite parameters.
 */
public class ParitySuite {

  /**
   * "db" selects the database backend; "topic" is the only other value suiteSetup accepts, and
   * anything else throws.
   */
  public static final String DEFAULT_PARITY_BACKEND = "db";
  public static final String DEFAULT_PARITY_MDS_PORT = "8050";
  public static final String DEFAULT_PARITY_LDAP_PORT = "7389";

  public static final String U_BROKER_SUPER_USER = "mds";
  public static final String U_FLOW_SERVICE_ADMIN = "flowserviceadmin";

  private static final MdsScope ROOT_SCOPE = MdsScope.of(Scope.ROOT_SCOPE);

  private LdapServer ldapServer;
  private RbacClusters rbacClusters;
  private ControlPlaneMDSCluster cloudMDSCluster;
  private PostgresDbTestBed postgresDbTestBed;
  private int actualMdsPort;

  /**
   * Static and volatile so that a flag set by the suite instance is seen by later startIfNeeded
   * calls from any test class.
   */
  private static volatile boolean started = false;

  /**
   * Starts the suite with the default settings when a parity test runs outside of the suite.
   */
  public static void startIfNeeded() throws Exception {
    if (!started) {
      System.out.println(
          "\nNOTE : Parity Test being run w/out Suite, starting suite with db based backend.\n");
      // A fresh instance runs the same setup with the default backend, MDS port 8050 and LDAP port
      // 7389.
      ParitySuite paritySuite = new ParitySuite();
      paritySuite.suiteSetup(DEFAULT_PARITY_BACKEND, DEFAULT_PARITY_MDS_PORT,
          DEFAULT_PARITY_LDAP_PORT);
    }
  }

  @BeforeSuite
  @Parameters({"backend", "mdsPort", "ldapPort"})
  public void suiteSetup(
      @Optional(DEFAULT_PARITY_BACKEND) String backendType,
      @Optional(DEFAULT_PARITY_MDS_PORT) String mdsPortStr,
      @Optional(DEFAULT_PARITY_LDAP_PORT) String ldapPortStr
  ) throws Exception {
    // Set before anything boots, so a later startIfNeeded call does not start a second suite, even
    // if the steps below throw.
    started = true;
    int mdsPort = Integer.parseInt(mdsPortStr);
    int ldapPort = Integer.parseInt(ldapPortStr);

    LdapServer.LdapServerConfig ldapServerConfig = new LdapServer.LdapServerConfig();
    ldapServerConfig.port = ldapPort;
    ldapServerConfig.ldifClasspathFile = "/wedgeNoUsers.ldif";
    ldapServer = new LdapServer(ldapServerConfig)
        .start();

    int actualLdapPort = ldapServer.actualPort();
    // LDAP must be on exactly the requested port because test classes build their LDAP clients
    // from the port parameter rather than from the server.
    Assert.assertEquals(actualLdapPort, ldapPort, "Unable to boot ldap on the require port.");

    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    // Both the broker super user and the flow service admin must exist in LDAP before MDS
    // authenticates them.
    ldapCrud.createUsers(new String[]{U_BROKER_SUPER_USER, U_FLOW_SERVICE_ADMIN});

    RbacClusters.Config config;
    if (DEFAULT_PARITY_BACKEND.equals(backendType)) {
      // boot brokers
      postgresDbTestBed = new PostgresDbTestBed();
      postgresDbTestBed.setupDb();

      config = KafkaConfigTool.cloudLdap(actualLdapPort, mdsPort, U_BROKER_SUPER_USER);
      KafkaConfigTool.applyCloudDbConfig(config, postgresDbTestBed);

      cloudMDSCluster = new ControlPlaneMDSCluster(config);
      // The port is read back from the running cluster and checked below against the requested
      // one, since ParityTestBase connects to the requested port directly.
      actualMdsPort = MdsTestUtil.lookupActualMdsPort(cloudMDSCluster);
    } else if ("topic".equals(backendType)) {
      config = KafkaConfigTool.cloudLdap(actualLdapPort, mdsPort, U_BROKER_SUPER_USER);

      rbacClusters = new RbacClusters(config);
      actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    } else {
      throw new IllegalStateException("Unknown backend type : " + backendType);
    }

    Assert.assertEquals(mdsPortStr, Integer.toString(actualMdsPort),
        "MDS should have started on the specified port.");

    // call the super user endpoint of mds to full confirm its up.
    V2RbacRestApi suClient = V2RbacRetrofitFactory
        .build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            U_BROKER_SUPER_USER
        );

    // ConnectException is ignored so polling continues while the MDS listener is still opening;
    // any other exception, or 30 seconds without a successful response, fails setup.
    Awaitility.given().ignoreException(ConnectException.class).await().atMost(30L, TimeUnit.SECONDS)
        .until(
            () -> suClient.getRoleNames()
                .execute()
                .isSuccessful()
        );

    // grant the flow service admin its initial role on the topic backend.
    if ("topic".equals(backendType)) {
      // Only the topic backend gets this grant here: the flow service admin receives the
      // CCloudRoleBindingAdmin role at the root scope, and a failed call fails the suite.
      Response response = suClient
          .addClusterRoleForPrincipal(
              "User:" + U_FLOW_SERVICE_ADMIN,
              "CCloudRoleBindingAdmin", ROOT_SCOPE)
          .execute();

      Assert.assertTrue(response.isSuccessful(),
          "Problem granting initial role to flowserviceadmin for Topic backed v2 Cloud MDS");
    }

  }

  /**
   * Each component is stopped only if setup got far enough to create it, so a partly failed setup
   * still tears down what did start; the MDS port is released last, and is still 0 if setup failed
   * before the lookup.
   */
  @AfterSuite
  public void teardownClass() {

    if (ldapServer != null) {
      ldapServer.stop();
    }

    if (cloudMDSCluster != null) {
      cloudMDSCluster.shutdown();
    }

    if (postgresDbTestBed != null) {
      postgresDbTestBed.teardownDb();
    }

    if (rbacClusters != null) {
      rbacClusters.shutdown();
    }

    MdsTestUtil.releasePort(actualMdsPort);
  }
}
