/*
 * Runs integration tests against the v2 RBAC REST API for binding roles to principals on a Kafka
 * cluster scope. Class setup starts an LDAP server with no users and builds LDAP-backed RBAC
 * clusters with a broker user. It then creates two LDAP users, gives the administrator UserAdmin
 * on the cluster scope, and waits until the API answers. All tests share one static client
 * authenticated as the administrator. Each test that binds a role uses its own principal name, so
 * the empty-roles precondition it checks holds no matter which other tests in the class have
 * already run. Teardown stops LDAP, shuts the clusters down and releases the MDS port.
 */
package integration.rbacapi.api.v2;

import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;
import static utils.MdsTestUtil.lookupActualMdsPort;
import static utils.MdsTestUtil.releasePort;

import com.bazaarvoice.jolt.JsonUtils;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.ConnectException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.resource.PatternType;
import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;

/**
 * Tests in this group share the static fields set up once per class, which is why each binding
 * test works on a principal no other test touches.
 */
@Test(groups = "classParallelTests")
public class V2CPPrincipalsTest {

  public static final String USER_ADMINISTRATOR = "administrator";

  /**
   * Created in LDAP but given no role in setup; used to check that a caller without UserAdmin is
   * refused.
   */
  private static final String USER_NONADMIN = "nonadmin";
  private static final String BROKER_USER = "kafka";

  private static LdapServer ldapServer;
  private static LdapCrud ldapCrud;
  private static RbacClusters rbacClusters;
  private static int actualMdsPort;
  private static MdsScope kafkaClusterScope;
  /**
   * Client acting as the administrator; built in setupClass and used by the tests both to change
   * bindings and to read them back.
   */
  private static V2RbacRestApi userAdminRbacRestApi;

  @BeforeClass
  public static void setupClass() throws Exception {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);

    RbacClusters.Config config =
        KafkaConfigTool.justLDAPv1v2(actualLdapPort, BROKER_USER);
    rbacClusters = new RbacClusters(config);

    String clusterId = rbacClusters.kafkaClusterId();
    kafkaClusterScope = new MdsScope(Scope.kafkaClusterScope(clusterId));
    actualMdsPort = lookupActualMdsPort(rbacClusters);

    // Must come after ldapCrud, kafkaClusterScope and actualMdsPort are set, because setupUser
    // reads all three from the static fields rather than from its argument.
    userAdminRbacRestApi = setupUser(rbacClusters);

    // MDS may not accept connections yet, so the role-names call is polled for up to 30 seconds.
    // Connection refusals count as not ready, and tests start only once the call returns a success
    // status.
    Awaitility.given().ignoreException(ConnectException.class)
        .await()
        .atMost(30L, TimeUnit.SECONDS)
        .until(() -> userAdminRbacRestApi.getRoleNames().execute().isSuccessful());
  }

  @AfterClass
  public static void teardownClass() {
    ldapServer.stop();
    // The MDS port is released only after the clusters using it are shut down.
    rbacClusters.shutdown();
    releasePort(actualMdsPort);
  }

  /**
   * Creates both LDAP users, binds the administrator to UserAdmin on the cluster scope, and
   * returns a client for the administrator. The rbacClusters argument is used only for the role
   * assignment; the other inputs come from static fields that setupClass must set first.
   */
  public static V2RbacRestApi setupUser(RbacClusters rbacClusters) throws Exception {
    List<String> usernames = Arrays.asList(USER_ADMINISTRATOR, USER_NONADMIN);
    ldapCrud.createUsers(usernames);

    // Assign the administrator as the UserAdmin
    rbacClusters.assignRole(
        "User", USER_ADMINISTRATOR, "UserAdmin", kafkaClusterScope.scope(), Collections.emptySet());

    return V2RbacRetrofitFactory.build(
        DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_ADMINISTRATOR, USER_ADMINISTRATOR);
  }

  @Test
  public void test_bindUserPrincipal() throws Exception {
    // Confirms alice starts with no roles, so the later check proves the binding came from this
    // test.
    Assert.assertEquals(
        userAdminRbacRestApi.getRoleNamesForPrincipal("User:alice", kafkaClusterScope)
            .execute()
            .body(),
        Collections.emptyList());
    Response<Void> result =
        userAdminRbacRestApi.addClusterRoleForPrincipal("User:alice", "ClusterAdmin", kafkaClusterScope).execute();
    // A successful binding answers 204 with no body.
    Assert.assertEquals(result.code(), 204);
    Assert.assertEquals(
        userAdminRbacRestApi.getRoleNamesForPrincipal("User:alice", kafkaClusterScope)
            .execute()
            .body(),
        Collections.singletonList("ClusterAdmin"));
  }


  @Test
  public void test_bindGroupPrincipal() throws Exception {
    // Same flow as the user case, showing that a Group principal binds the same way.
    Assert.assertEquals(
        userAdminRbacRestApi.getRoleNamesForPrincipal("Group:admins", kafkaClusterScope)
            .execute()
            .body(),
        Collections.emptyList());
    Response<Void> result =
        userAdminRbacRestApi.addClusterRoleForPrincipal("Group:admins", "ClusterAdmin", kafkaClusterScope).execute();
    Assert.assertEquals(result.code(), 204);
    Assert.assertEquals(
        userAdminRbacRestApi.getRoleNamesForPrincipal("Group:admins", kafkaClusterScope)
            .execute()
            .body(),
        Collections.singletonList("ClusterAdmin"));

  }

  @Test
  public void test_bindEmptyUserPrincipalName() throws Exception {
    // A principal type with an empty name is rejected with 400, and the JSON error message echoes
    // the principal exactly as sent.
    Response<Void> result =
        userAdminRbacRestApi.addClusterRoleForPrincipal("User:", "ClusterAdmin", kafkaClusterScope).execute();
    Assert.assertEquals(result.code(), 400);
    Assert.assertNotNull(result.errorBody());
    Map<String, Object> error = JsonUtils.jsonToMap(result.errorBody().string());
    Assert.assertEquals(error.get("message"), "Invalid principal : User:");
  }

  @Test
  public void test_bindEmptyGroupPrincipalName() throws Exception {
    Response<Void> result =
        userAdminRbacRestApi.addClusterRoleForPrincipal("Group:", "ClusterAdmin", kafkaClusterScope).execute();
    Assert.assertEquals(result.code(), 400);
    Assert.assertNotNull(result.errorBody());
    Map<String, Object> error = JsonUtils.jsonToMap(result.errorBody().string());
    Assert.assertEquals(error.get("message"), "Invalid principal : Group:");
  }


  @Test
  public void test_bindBogusPrincipalType() throws Exception {
    // An unknown principal type is rejected the same way as an empty name.
    Response<Void> result =
        userAdminRbacRestApi.addClusterRoleForPrincipal("Grape:admins", "ClusterAdmin", kafkaClusterScope).execute();
    Assert.assertEquals(result.code(), 400);
    Assert.assertNotNull(result.errorBody());
    Map<String, Object> error = JsonUtils.jsonToMap(result.errorBody().string());
    Assert.assertEquals(error.get("message"), "Invalid principal : Grape:admins");
  }

  @Test
  public void test_deleteAllBindings() throws Exception {
    Assert.assertEquals(
        userAdminRbacRestApi.getRoleNamesForPrincipal("User:marisol", kafkaClusterScope)
            .execute()
            .body(),
        Collections.emptyList());

    Response<Void> result1 =
        userAdminRbacRestApi.addClusterRoleForPrincipal("User:marisol", "ClusterAdmin", kafkaClusterScope).execute();
    Assert.assertEquals(result1.code(), 204);
    // Adds a resource-level role on top of the cluster role, so the later removal must clear both
    // kinds of binding. The role is bound to one prefixed topic pattern, billing, and one literal
    // topic pattern, *.
    Response<Void> result2 = userAdminRbacRestApi.addRoleResourcesForPrincipal(
        "User:marisol",
        "DeveloperRead",
        new ResourcesRequest(
            kafkaClusterScope,
            Arrays.asList(
                new ResourcePattern("Topic", "billing", PatternType.PREFIXED),
                new ResourcePattern("Topic", "*", PatternType.LITERAL))
        )).execute();
    Assert.assertEquals(result2.code(), 204);
    // List equality is order-sensitive, so this also expects the names back in exactly this order.
    Assert.assertEquals(
        userAdminRbacRestApi.getRoleNamesForPrincipal("User:marisol", kafkaClusterScope)
            .execute()
            .body(),
        Arrays.asList("ClusterAdmin", "DeveloperRead")
    );

    // One call removes the principal's bindings on this scope; the follow-up read shows no role
    // names remain.
    Response<Void> result3 =
        userAdminRbacRestApi.removeAllRolesForPrincipal("User:marisol", kafkaClusterScope)
            .execute();
    Assert.assertEquals(result3.code(), 204);
    Assert.assertEquals(
        userAdminRbacRestApi.getRoleNamesForPrincipal("User:marisol", kafkaClusterScope)
            .execute()
            .body(),
        Collections.emptyList());
  }

  @Test
  public void test_deleteAllBindingsNonadmin() throws Exception {
    Assert.assertEquals(
        userAdminRbacRestApi.getRoleNamesForPrincipal("User:sam", kafkaClusterScope)
            .execute()
            .body(),
        Collections.emptyList());

    Response<Void> result1 =
        userAdminRbacRestApi.addClusterRoleForPrincipal("User:sam", "ClusterAdmin", kafkaClusterScope).execute();
    Assert.assertEquals(result1.code(), 204);
    Response<Void> result2 = userAdminRbacRestApi.addRoleResourcesForPrincipal(
        "User:sam",
        "DeveloperRead",
        new ResourcesRequest(
            kafkaClusterScope,
            Arrays.asList(
                new ResourcePattern("Topic", "billing", PatternType.PREFIXED),
                new ResourcePattern("Topic", "*", PatternType.LITERAL))
        )).execute();
    Assert.assertEquals(result2.code(), 204);
    Assert.assertEquals(
        userAdminRbacRestApi.getRoleNamesForPrincipal("User:sam", kafkaClusterScope)
            .execute()
            .body(),
        Arrays.asList("ClusterAdmin", "DeveloperRead")
    );

    // A second client authenticated as the non-admin user, who received no role in setup.
    V2RbacRestApi nonAdminRbacRestApi = V2RbacRetrofitFactory.build(
        DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_NONADMIN, USER_NONADMIN);

    Response<Void> result3 = nonAdminRbacRestApi.removeAllRolesForPrincipal(
        "User:sam",
        kafkaClusterScope).execute();
    // The non-admin is refused with 403, and the follow-up read through the admin client shows
    // both roles are still bound.
    Assert.assertEquals(result3.code(), 403);
    Assert.assertEquals(
        userAdminRbacRestApi.getRoleNamesForPrincipal("User:sam", kafkaClusterScope)
            .execute()
            .body(),
        Arrays.asList("ClusterAdmin", "DeveloperRead")
    );
  }
}
