/*
 * Runs integration tests that compare the roles served by the v2 RBAC API with the expected
 * default role definitions. Class setup starts an LDAP server and builds LDAP-backed RBAC
 * clusters. It creates the administrator in LDAP with UserAdmin on the cluster scope, then builds
 * both a Retrofit client and a basic-auth header for that user and waits until the API answers.
 * Some tests read typed Role objects through the client. Others fetch raw JSON through
 * RolesTestUtils with the version string v2alpha1 and diff it against entries in
 * default_rbac_roles.json.
 */
package integration.rbacapi.api.v2;

import static org.apache.kafka.common.utils.Utils.mkSet;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;
import static utils.MdsTestUtil.basicAuthHeader;
import static utils.MdsTestUtil.lookupActualMdsPort;
import static utils.MdsTestUtil.releasePort;

import com.bazaarvoice.jolt.ArrayOrderObliviousDiffy;
import com.bazaarvoice.jolt.Diffy;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.Role;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.RolesTestUtils;

@Test(groups = "classParallelTests")
public class V2CPRolesTest {

  public static final String USER_ADMINISTRATOR = "administrator";
  private static final String BROKER_USER = "kafka";

  private static LdapServer ldapServer;
  private static LdapCrud ldapCrud;
  private static RbacClusters rbacClusters;
  private static int actualMdsPort;
  private static V2RbacRestApi rbacRestApi;
  private static String authHeaderValue;
  /**
   * Compares JSON trees without regard to array order, so role JSON with the same entries in
   * another order still matches.
   */
  private static Diffy diffy = new ArrayOrderObliviousDiffy();

  @BeforeClass
  public static void setupClass() throws Exception {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);

    RbacClusters.Config config =
        KafkaConfigTool.justLDAPv1v2(actualLdapPort, BROKER_USER);
    rbacClusters = new RbacClusters(config);

    String clusterId = rbacClusters.kafkaClusterId();
    actualMdsPort = lookupActualMdsPort(rbacClusters);

    // set up User:administrator as UserAdmin for tests
    List<String> usernames = Arrays.asList(USER_ADMINISTRATOR);
    ldapCrud.createUsers(usernames);
    MdsScope kafkaScope = new MdsScope(Scope.kafkaClusterScope(rbacClusters.kafkaClusterId()));
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin",
                            kafkaScope.scope(), Collections.emptySet());

    rbacRestApi =
        V2RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_ADMINISTRATOR);
    // Header for the raw JSON requests made through RolesTestUtils, which do not go through the
    // Retrofit client.
    authHeaderValue = basicAuthHeader(USER_ADMINISTRATOR);

    // Polls for up to 30 seconds, ignoring refused connections, until the role-names call
    // succeeds, so tests run only after MDS is serving.
    Awaitility.given().ignoreException(ConnectException.class)
        .await()
        .atMost(30L, TimeUnit.SECONDS)
        .until(() -> {
          Response<List<String>> response = rbacRestApi.getRoleNames().execute();
          return response.isSuccessful();
        });
  }

  @AfterClass
  public static void teardownClass() {
    ldapServer.stop();
    rbacClusters.shutdown();
    releasePort(actualMdsPort);
  }

  @Test
  public void testRole() throws Exception {
    // Check the format of the result for a single Operator role
    Role role = rbacRestApi.getRole("Operator").execute().body();
    assertNotNull(role.accessPolicies());
    assertEquals(1, role.accessPolicies().size());

    // Takes the single policy; the size check above guarantees there is exactly one.
    AccessPolicy policy = role.accessPolicies().values().iterator().next();
    assertEquals("cluster", policy.bindingScope());
    assertFalse(policy.bindWithResource());
  }

  /**
   * Fetches one role's JSON using the v2alpha1 version, the MDS port and the admin header, along
   * with the status the caller expects.
   */
  private Map<String, Object> roleJsonFromRolesEndpoint(String roleName, int expectedStatus) {
    return RolesTestUtils.roleJsonFromRolesEndpoint(
        roleName,
        "v2alpha1",
        actualMdsPort,
        authHeaderValue,
        expectedStatus);
  }

  /**
   * Fetches the full role list as JSON; testRolesJson passes a null organization.
   */
  private JsonNode rolesJsonFromRolesEndpoint(
      String organization, int expectedStatus) throws JsonProcessingException {
    return RolesTestUtils.rolesJsonFromRolesEndpoint(
        "v2alpha1",
        actualMdsPort,
        authHeaderValue,
        organization,
        expectedStatus);
  }

  @Test
  public void testUnknownRole() throws Exception {
    // An unknown role is expected to answer 404 with no role JSON returned.
    Map<String, Object> roleJson = roleJsonFromRolesEndpoint("NoSuchRole", 404);
    assertNull(roleJson);
  }

  /**
   * Looks up a role's expected JSON in default_rbac_roles.json and fails the test if the name is
   * not found there.
   */
  private ObjectNode roleJsonFromFile(String roleName) throws IOException {
    ObjectNode role = (ObjectNode) RolesTestUtils.roleJsonNode("default_rbac_roles.json", roleName);
    assertNotNull(role);
    return role;
  }

  @Test
  public void testClusterRoleJson() throws Exception {
    // ClusterAdmin covers a cluster-level role; testResourceRoleJson covers a resource-level one.
    Diffy.Result diff =
        diffy.diff(roleJsonFromFile("ClusterAdmin"), roleJsonFromRolesEndpoint("ClusterAdmin", 200));
    assertTrue(diff.isEmpty(), diff.toString());
  }

  @Test
  public void testResourceRoleJson() throws Exception {
    Diffy.Result diff = diffy.diff(
        roleJsonFromFile("DeveloperRead"), roleJsonFromRolesEndpoint("DeveloperRead", 200));
    assertTrue(diff.isEmpty(), diff.toString());
  }

  @Test
  public void testRolesJson() throws Exception {
    // The whole served role list must match the file, ignoring array order.
    Diffy.Result diff = diffy.diff(
        RolesTestUtils.rolesJsonNode("default_rbac_roles.json"),
        rolesJsonFromRolesEndpoint(null, 200));
    assertTrue(diff.isEmpty(), diff.toString());
  }

  @Test
  public void testRoles() throws Exception {
    List<Role> roles = rbacRestApi.getRoles().execute().body();
    // Ten matches the ten names checked in testRoleNames. Every role must have at least one
    // policy, and each policy must report cluster as its binding scope.
    assertEquals(10, roles.size());
    for (Role role: roles) {
      assertFalse(role.accessPolicies().isEmpty());
      for (AccessPolicy policy : role.accessPolicies().values()) {
        assertEquals(policy.bindingScope(), "cluster");
      }
    }
  }

  @Test
  public void testRoleNames() throws Exception {
    List<String> roleNames = rbacRestApi.getRoleNames().execute().body();

    // Compared as sets, so the server's order is ignored and a repeated name would not be caught.
    Assert.assertEquals(mkSet("Operator",
        "AuditAdmin", "ClusterAdmin", "UserAdmin", "DeveloperWrite", "ResourceOwner",
        "SecurityAdmin", "DeveloperRead", "DeveloperManage", "SystemAdmin"),
        new HashSet<>(roleNames));
  }
}
