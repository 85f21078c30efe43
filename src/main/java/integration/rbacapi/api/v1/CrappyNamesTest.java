package integration.rbacapi.api.v1;

import com.google.common.collect.Lists;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.ConnectException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.ApiValidationUtil;
import utils.KafkaConfigTool;
import utils.MdsTestUtil;

/**
 * verify endpoints with names that would otherwise be invalid in other
 * contexts.  This could include names that contain characters that
 * have meaning in other areas (e.g. LDAP needs to escape certain
 * characters) or names that would be invalid according to other spec.
 */
@Test(groups = "classParallelTests")
public class CrappyNamesTest {

  private RbacClusters rbacClusters;
  private static int actualMdsPort;
  private String mdsClusterId;
  private LdapServer ldapServer;
  private LdapCrud ldapCrud;

  public static final String SUPER_USER = "mds";

  private MdsScope testScope;
  /**
   * Static and shared by every data-provider row, which run in parallel.
   */
  private static V1RbacRestApi brokerSuperUserClient;

  @BeforeClass
  public void setUp() throws Throwable {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);

    ldapCrud.createUser(SUPER_USER);
    RbacClusters.Config config = KafkaConfigTool.justLDAPv1(actualLdapPort, SUPER_USER);
    rbacClusters = new RbacClusters(config);
    mdsClusterId = rbacClusters.metadataClusterId();
    // Roles in this class are bound at the metadata cluster's own scope.
    testScope = new MdsScope(Scope.kafkaClusterScope(mdsClusterId));

    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    brokerSuperUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        SUPER_USER
        );

    // before we start messing with apis, ensure that we're up and running by getting
    // something (anything) that doesn't throw a [403, 500, unknown]
    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> brokerSuperUserClient.getRoleNames().execute().isSuccessful());
  }

  @AfterClass
  public void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Rows run concurrently, so each row must use a principal no other row touches.
   */
  @DataProvider(parallel = true)
  public Object[][] crappyNames() {
    return new Object[][]{
        {"bad apple"},
        {"bad*apple"},
        {"TestUser_\\_..+/"},
        // also test a kerberos principal
        {"kafka/kafka-1.confluent.test@CONFLUENT.TEST"}
    };
  }

  @Test(dataProvider = "crappyNames")
  public void addRemoveRoleForUserWithCrappyNameTest(final String crappyName) throws Throwable {

    // The unique suffix keeps parallel rows and reruns apart. For example, "bad apple" becomes
    // something like "bad apple17", which never collides with the unsuffixed user in the test
    // below.
    String testUser = crappyName + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;

    // Precondition: the fresh principal starts with no roles, so the count of one below is exact.
    ApiValidationUtil.verifyPrincipalHasNoRoles(brokerSuperUserClient, testPrincipal, mdsClusterId);

    // assign some role
    int responseCode = brokerSuperUserClient
        .addClusterRoleForPrincipal(
            testPrincipal, "Operator", testScope)
        .execute().code();
    Assert.assertEquals(204, responseCode);

    List<String> userRoles =
        ApiValidationUtil.lookupRolesForPrincipal(brokerSuperUserClient, testPrincipal, mdsClusterId);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("Operator"));

    // Built from the same cluster id as testScope, so it names the same scope the role was added
    // at.
    MdsScope mdsScope = new MdsScope(Scope.kafkaClusterScope(mdsClusterId));
    int responseCode1 = brokerSuperUserClient
        .removeRoleForPrincipal(
            testPrincipal, "Operator", mdsScope)
        .execute().code();
    Assert.assertEquals(204, responseCode1);

    ApiValidationUtil.verifyPrincipalHasNoRoles(brokerSuperUserClient, testPrincipal, mdsClusterId);
  }

  @Test
  public void testLdapUserWithSpace_mma_7359() throws Exception {
    // create a "grouchy" user and grant minimal permissions
    String testUser = "bad apple";
    // Unlike the data-provider names, this user must exist in LDAP so it can authenticate with a
    // space in its name.
    ldapCrud.createUser(testUser);
    String testPrincipal = "User:" + testUser;

    V1RbacRestApi userClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        testUser
    );

    // sanity check that we are authenticated
    Assert.assertTrue(userClient.getRoleNames().execute().isSuccessful());

    // assign some role
    int responseCode = brokerSuperUserClient
        .addClusterRoleForPrincipal(
            testPrincipal, "Operator", testScope)
        .execute().code();
    Assert.assertEquals(204, responseCode);

    // user can call authorize with default roles and tests success
    Action action = new Action(
        testScope.scope(), new ResourceType("Topic"), "foo", new Operation("Describe")
    );
    AuthorizeRequest authorizeRequest = new AuthorizeRequest(
        testPrincipal, Lists.newArrayList(action)
    );
    Response<List<AuthorizeResult>> response =
        userClient.authorize(authorizeRequest).execute();

    // verify authz
    Assert.assertTrue(response.isSuccessful(), "User able to make authorize request");
    // Index 0 matches the single action sent.
    Assert.assertEquals(AuthorizeResult.ALLOWED, response.body().get(0));

    // user has some roles so they can make this call and have access to the Kafka cluster
    VisibilityRequest visibilityRequest = new VisibilityRequest(
        mdsClusterId,
        Collections.emptyList(),
        Collections.emptyList(),
        Collections.emptyList()
    );
    // The principal must match the caller exactly, space included. With only Operator, a user may
    // query visibility only for itself.
    Response<List<VisibilityResponse>> response1 = userClient.getVisibilityForPrincipal(
        "User:bad apple", Collections.singletonList(visibilityRequest)).execute();

    Assert.assertTrue(response1.body().get(0).kafkaCluster.visible);

    // this request should fail because the requested principal is not the calling user
    Response<List<VisibilityResponse>> response2 = userClient.getVisibilityForPrincipal(
        "User:bad+apple", Collections.singletonList(visibilityRequest)).execute();
    // "bad+apple" is treated as a different principal, not as an encoded form of "bad apple". That
    // is why this is refused with 403.
    Assert.assertFalse(response2.isSuccessful());
    Assert.assertEquals(403, response2.code());

    // add additional role and retry request, which should then succeed
    int responseCode1 = brokerSuperUserClient
        .addClusterRoleForPrincipal(
            testPrincipal, "UserAdmin", testScope)
        .execute().code();
    Assert.assertEquals(204, responseCode1);


    // The same request succeeds once UserAdmin is held, so the earlier 403 came from missing
    // rights and not from the name.
    Response<List<VisibilityResponse>> response3 = userClient.getVisibilityForPrincipal(
        "User:bad+apple", Collections.singletonList(visibilityRequest)).execute();
    Assert.assertTrue(response3.isSuccessful());
    Assert.assertEquals(200, response3.code());
  }

}
