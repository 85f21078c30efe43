package parity.coop;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;
import static utils.RoleCrudUtil.kafkaPrincipalString;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.TestIndependenceUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

/**
 * Exercises role binding add, remove and lookup across one org, two environments under it and one
 * cloud cluster under each environment. Every test builds its own principal name, so bindings made
 * in one test never show up in another test's checks.
 */
@Test
public class V2CloudPrincipalsTest extends ParityTestBase {

  private final String U_ORG_ADMIN = TestIndependenceUtil.uniquify("u-orgadm");
  private final String U_ENV_ADMIN = TestIndependenceUtil.uniquify("EnvAdminUser");
  private final String ORG_ID = TestIndependenceUtil.uniquify("ddf5d3f5-89f2-4c6c-8d53-f881794d532f");

  private final Scope ORG_SCOPE = new Scope.Builder("organization=" + ORG_ID).build();

  /**
   * The environment and cluster ids are fixed strings; they are nested under ORG_SCOPE, which
   * carries the uniquified ORG_ID, so the full scopes still differ whenever ORG_ID does.
   */
  private final String ENV_ID_A = "env-aaaaa";
  private final String ENV_ID_B = "env-bbbbb";
  // Two environments under the org, each with one cloud cluster
  private final Scope ENV_SCOPE_A = childScope(ORG_SCOPE, "environment=" + ENV_ID_A);
  private final Scope ENV_SCOPE_B = childScope(ORG_SCOPE, "environment=" + ENV_ID_B);
  private final Scope CLOUD_CLUSTER_SCOPE_A1 = childScope(ENV_SCOPE_A, "cloud-cluster=lkc-aaaaa11111");
  private final Scope CLOUD_CLUSTER_SCOPE_B2 = childScope(ENV_SCOPE_B, "cloud-cluster=lkc-bbbbb22222");

  /**
   * Compared with assertEquals against the HashSet built from responses; Set equality ignores the
   * implementation, so an empty HashSet equals this.
   */
  private static final Set<String> NO_ROLES = Collections.emptySet();

  private V2RbacRestApi orgAdminClient;
  private V2RbacRestApi envAdminClient;

  /**
   * Only U_ORG_ADMIN gets a role here. Every helper adds and reads bindings through
   * orgAdminClient, so this grant must succeed before any test runs. U_ENV_ADMIN has no role until
   * a test calls setupTwoRoleUser on it.
   */
  @BeforeClass
  public void setup() throws IOException {
    ldapCrud.createUsers(U_ORG_ADMIN, U_ENV_ADMIN);
    orgAdminClient = V2RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, U_ORG_ADMIN);
    envAdminClient = V2RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, U_ENV_ADMIN);

    // We need to be able to call into the endpoints that we're testing, which requires these users to have some
    // role privileges:
    // Give an admin at the org path
    Response<Void> response = suClient.addClusterRoleForPrincipal(
      kafkaPrincipalString(U_ORG_ADMIN),
      "OrganizationAdmin",
        new MdsScope(ORG_SCOPE)
    ).execute();
    assertTrue(response.isSuccessful());
  }

  /**
   * Returns the role names bound exactly at the given scope. A role at a parent or child scope
   * does not appear, as the checks in setupTwoRoleUser show. The list is turned into a set, so
   * order and repeated names do not affect the comparison.
   */
  private Set<String> roleNamesForUser(String principalString, Scope scope) throws Exception {
    Response<List<String>> response = orgAdminClient.getRoleNamesForPrincipal(principalString, new MdsScope(scope)).execute();
    assertTrue(response.isSuccessful());
    return new HashSet<>(response.body());
  }


  /**
   * Checks only the env A branch (org, env A, cluster A1); env B and cluster B2 are not queried.
   */
  private void checkEnvARoles(String principalString,
          Set<String> expectedOrgRoles,
          Set<String> expectedEnvRoles,
          Set<String> expectedCloudClusterRoles
  ) throws Exception {
    assertEquals(roleNamesForUser(principalString, ORG_SCOPE), expectedOrgRoles);
    assertEquals(roleNamesForUser(principalString, ENV_SCOPE_A), expectedEnvRoles);
    assertEquals(roleNamesForUser(principalString, CLOUD_CLUSTER_SCOPE_A1), expectedCloudClusterRoles);
  }

  /**
   * Checks all five scopes. Use this when a binding may sit in the env B branch.
   */
  private void checkRoles(
    String principalString,
    Set<String> expectedOrgRoles,
    Set<String> expectedEnvARoles,
    Set<String> expectedCloudClusterA1Roles,
    Set<String> expectedEnvBRoles,
    Set<String> expectedCloudClusterB2Roles
  ) throws Exception {
    assertEquals(roleNamesForUser(principalString, ORG_SCOPE), expectedOrgRoles);
    assertEquals(roleNamesForUser(principalString, ENV_SCOPE_A), expectedEnvARoles);
    assertEquals(roleNamesForUser(principalString, CLOUD_CLUSTER_SCOPE_A1), expectedCloudClusterA1Roles);
    assertEquals(roleNamesForUser(principalString, ENV_SCOPE_B), expectedEnvBRoles);
    assertEquals(roleNamesForUser(principalString, CLOUD_CLUSTER_SCOPE_B2), expectedCloudClusterB2Roles);
  }

  /**
   * Places both roles in the env A branch, which is the state checkForTwoExpectedRoles expects.
   */
  private void setupTwoRoleUser(String principalString) throws Exception {
    setupTwoRoleUser(principalString, ENV_SCOPE_A, CLOUD_CLUSTER_SCOPE_A1);
  }

  /**
   * The two scopes need not share a branch. For example, envScope = ENV_SCOPE_A with
   * cloudClusterScope = CLOUD_CLUSTER_SCOPE_B2 leaves EnvironmentAdmin at env A, CloudClusterAdmin
   * at B2, and nothing at org, A1 or env B.
   */
  private void setupTwoRoleUser(String principalString,
                                Scope envScope,
                                Scope cloudClusterScope) throws Exception {
    // Sets principal up as a user with the EnvironmentAdmin role at envScope and the CloudClusterAdmin role at
    // cloudClusterScope
    Response<Void> response = orgAdminClient.addClusterRoleForPrincipal(principalString, "CloudClusterAdmin", new MdsScope(cloudClusterScope))
      .execute();
    assertTrue(response.isSuccessful());

    response = orgAdminClient.addClusterRoleForPrincipal(principalString, "EnvironmentAdmin", new MdsScope(envScope))
      .execute();
    assertTrue(response.isSuccessful());

    // Check resulting roles
    // Org shouldn't have anything; every other scope only has the role bound directly at it.
    assertEquals(roleNamesForUser(principalString, ORG_SCOPE), NO_ROLES);
    assertEquals(roleNamesForUser(principalString, ENV_SCOPE_A),
                 envScope.equals(ENV_SCOPE_A) ? Collections.singleton("EnvironmentAdmin") : NO_ROLES);
    assertEquals(roleNamesForUser(principalString, CLOUD_CLUSTER_SCOPE_A1),
                 cloudClusterScope.equals(CLOUD_CLUSTER_SCOPE_A1) ? Collections.singleton("CloudClusterAdmin") : NO_ROLES);
    assertEquals(roleNamesForUser(principalString, ENV_SCOPE_B),
                 envScope.equals(ENV_SCOPE_B) ? Collections.singleton("EnvironmentAdmin") : NO_ROLES);
    assertEquals(roleNamesForUser(principalString, CLOUD_CLUSTER_SCOPE_B2),
                 cloudClusterScope.equals(CLOUD_CLUSTER_SCOPE_B2) ? Collections.singleton("CloudClusterAdmin") : NO_ROLES);
  }

  /**
   * State left by the default setupTwoRoleUser; rejected or no-op calls must leave exactly this.
   */
  private void checkForTwoExpectedRoles(String principalString) throws Exception {
    checkEnvARoles(
            principalString,
            NO_ROLES,
            Collections.singleton("EnvironmentAdmin"),
            Collections.singleton("CloudClusterAdmin")
    );
  }

  @Test
  public void testNoRoles() throws Exception {
    // A principal that was never bound has no roles at any scope, and the lookup still succeeds.
    String principalString = kafkaPrincipalString(TestIndependenceUtil.uniquify("u-testNoRoles"));
    checkEnvARoles(principalString, NO_ROLES, NO_ROLES, NO_ROLES);
  }

  @Test
  public void testAddFirstRole() throws Exception {
    String principalString = kafkaPrincipalString(TestIndependenceUtil.uniquify("u-testAddFirstRole"));
    // Confidence-check the starting state
    checkEnvARoles(principalString, NO_ROLES, NO_ROLES, NO_ROLES);

    // Add a role
    Response<Void> response = orgAdminClient.addClusterRoleForPrincipal(principalString, "EnvironmentAdmin", new MdsScope(ENV_SCOPE_A))
      .execute();
    assertTrue(response.isSuccessful());

    // Make sure it's there
    checkEnvARoles(principalString, NO_ROLES, Collections.singleton("EnvironmentAdmin"), NO_ROLES);
  }

  @Test
  public void testAddSecondRole() throws Exception {
    String principalString = kafkaPrincipalString(TestIndependenceUtil.uniquify("u-testAddSecondRole"));
    // Confidence-check the starting state
    checkEnvARoles(principalString, NO_ROLES, NO_ROLES, NO_ROLES);

    // Add a role
    Response<Void> response = orgAdminClient.addClusterRoleForPrincipal(principalString, "EnvironmentAdmin", new MdsScope(ENV_SCOPE_A))
      .execute();
    assertTrue(response.isSuccessful());

    checkEnvARoles(principalString, NO_ROLES, Collections.singleton("EnvironmentAdmin"), NO_ROLES);

    // Add the second role
    response = orgAdminClient.addClusterRoleForPrincipal(principalString, "CloudClusterAdmin", new MdsScope(CLOUD_CLUSTER_SCOPE_A1))
      .execute();
    assertTrue(response.isSuccessful());

    // Make sure both roles are there
    checkForTwoExpectedRoles(principalString);
  }

  /**
   * Adding a binding that already exists succeeds and leaves a single copy.
   * testRemoveAllRolesEnvAdminAt* rely on this when each re-adds the same roles for U_ENV_ADMIN.
   */
  @Test
  public void testAddDuplicateRole() throws Exception {
    String principalString = kafkaPrincipalString(TestIndependenceUtil.uniquify("u-testAddDuplicateRole"));
    // Confidence-check the starting state
    setupTwoRoleUser(principalString);

    // Add a duplicate role should succeed and have no effect
    Response<Void> response = orgAdminClient.addClusterRoleForPrincipal(principalString, "CloudClusterAdmin", new MdsScope(CLOUD_CLUSTER_SCOPE_A1))
      .execute();
    assertTrue(response.isSuccessful());

    checkForTwoExpectedRoles(principalString);
  }

  /**
   * CloudClusterAdmin is rejected at an environment scope, and nothing changes.
   */
  @Test
  public void testAddRoleAtTooHighScope() throws Exception {
    // Ensure the CloudClusterAdmin role can't be added in EnvA
    String principalString = kafkaPrincipalString(TestIndependenceUtil.uniquify("u-testAddRoleAtTooHighScope"));
    // Confidence-check the starting state
    setupTwoRoleUser(principalString);

    // Adding the role at the environment scope should fail and have no effect
    Response<Void> response = orgAdminClient.addClusterRoleForPrincipal(principalString, "CloudClusterAdmin", new MdsScope(ENV_SCOPE_A))
      .execute();
    assertFalse(response.isSuccessful());

    checkForTwoExpectedRoles(principalString);
  }

  /**
   * OrganizationAdmin is likewise rejected at the lower environment scope.
   */
  @Test
  public void testAddRoleAtTooLowScope() throws Exception {
    // Ensure the OrganizationAdmin role can't be added in EnvA
    String principalString = kafkaPrincipalString(TestIndependenceUtil.uniquify("u-testAddRoleAtTooLowScope"));
    // Confidence-check the starting state
    setupTwoRoleUser(principalString);

    // Adding the role at the environment scope should fail and have no effect
    Response<Void> response = orgAdminClient.addClusterRoleForPrincipal(principalString, "OrganizationAdmin", new MdsScope(ENV_SCOPE_A))
      .execute();
    assertFalse(response.isSuccessful());

    checkForTwoExpectedRoles(principalString);
  }

  @Test
  public void testAddNonexistentRole() throws Exception {
    String principalString = kafkaPrincipalString(TestIndependenceUtil.uniquify("u-testAddNonexistentRole"));
    // Confidence-check the starting state
    setupTwoRoleUser(principalString);

    // Add a nonexistent role should fail
    Response<Void> response = orgAdminClient.addClusterRoleForPrincipal(principalString, "NoSuchRole", new MdsScope(CLOUD_CLUSTER_SCOPE_A1))
      .execute();
    assertFalse(response.isSuccessful());

    checkForTwoExpectedRoles(principalString);
  }

  /**
   * A known role that was never bound can be removed without error. Contrast with
   * testRemoveNonexistentRole, where an unknown role name fails.
   */
  @Test
  public void testRemoveUnboundRole() throws Exception {
    // Succeed with no effect if removing a role that isn't in effect
    String principalString = kafkaPrincipalString(TestIndependenceUtil.uniquify("u-testRemoveUnboundRole"));
    setupTwoRoleUser(principalString);

    // Remove an unused role at the right scope
    Response<Void> response = orgAdminClient.removeRoleForPrincipal(principalString, "OrganizationAdmin", new MdsScope(ORG_SCOPE))
      .execute();
    assertTrue(response.isSuccessful());

    // Role should be unchanged
    checkForTwoExpectedRoles(principalString);
  }

  @Test
  public void testRemoveNonexistentRole() throws Exception {
    // Fail if removing a nonexistent role
    String principalString = kafkaPrincipalString(TestIndependenceUtil.uniquify("u-testRemoveNonexistentRole"));
    setupTwoRoleUser(principalString);

    // Remove a nonexistent role should fail
    Response<Void> response = orgAdminClient.removeRoleForPrincipal(principalString, "NoSuchRole", new MdsScope(CLOUD_CLUSTER_SCOPE_A1))
      .execute();
    assertFalse(response.isSuccessful());

    // Role should be unchanged
    checkForTwoExpectedRoles(principalString);
  }

  @Test
  public void testRemoveRole() throws Exception {
    // Basic functionality test: Succeeds and has the promised effect if we remove an existing role
    String principalString = kafkaPrincipalString(TestIndependenceUtil.uniquify("u-testRemoveRole"));
    setupTwoRoleUser(principalString);

    // Remove a role
    Response<Void> response = orgAdminClient.removeRoleForPrincipal(principalString, "EnvironmentAdmin", new MdsScope(ENV_SCOPE_A))
      .execute();
    assertTrue(response.isSuccessful());

    // Check it's gone
    checkEnvARoles(principalString, NO_ROLES, NO_ROLES, Collections.singleton("CloudClusterAdmin"));
  }

  /**
   * Removing all roles at a scope clears bindings at that scope and below it, and leaves the rest.
   * EnvironmentAdmin is always at env A; only the cluster binding moves. For example, EnvA_test2
   * clears env A but keeps CloudClusterAdmin at B2. EnvB_test1 removes nothing, because both
   * bindings are under env A. CloudClusterA1_test1 keeps EnvironmentAdmin, because env A is above
   * the cluster.
   */
  @DataProvider
  public Object[][] removeAll() {
    return new Object[][]{
        // testName, scope for delete, path with CloudClusterAdmin role, results from checkRoles
        {"Org_test1", ORG_SCOPE, CLOUD_CLUSTER_SCOPE_A1, NO_ROLES, NO_ROLES, NO_ROLES, NO_ROLES, NO_ROLES},
        {"Org_test2", ORG_SCOPE, CLOUD_CLUSTER_SCOPE_B2, NO_ROLES, NO_ROLES, NO_ROLES, NO_ROLES, NO_ROLES},
        {"EnvA_test1", ENV_SCOPE_A, CLOUD_CLUSTER_SCOPE_A1, NO_ROLES, NO_ROLES, NO_ROLES, NO_ROLES, NO_ROLES},
        {"EnvA_test2", ENV_SCOPE_A, CLOUD_CLUSTER_SCOPE_B2, NO_ROLES, NO_ROLES, NO_ROLES, NO_ROLES, Collections.singleton("CloudClusterAdmin")},
        {"EnvB_test1", ENV_SCOPE_B, CLOUD_CLUSTER_SCOPE_A1, NO_ROLES, Collections.singleton("EnvironmentAdmin"), Collections.singleton("CloudClusterAdmin"), NO_ROLES, NO_ROLES},
        {"EnvB_test2", ENV_SCOPE_B, CLOUD_CLUSTER_SCOPE_B2, NO_ROLES, Collections.singleton("EnvironmentAdmin"), NO_ROLES, NO_ROLES, NO_ROLES},
        {"CloudClusterA1_test1", CLOUD_CLUSTER_SCOPE_A1, CLOUD_CLUSTER_SCOPE_A1, NO_ROLES, Collections.singleton("EnvironmentAdmin"), NO_ROLES, NO_ROLES, NO_ROLES},
        {"CloudClusterA1_test2", CLOUD_CLUSTER_SCOPE_A1, CLOUD_CLUSTER_SCOPE_B2, NO_ROLES, Collections.singleton("EnvironmentAdmin"), NO_ROLES, NO_ROLES, Collections.singleton("CloudClusterAdmin")},
    };
  }

  @Test(dataProvider = "removeAll")
  public void testRemoveAllRoles(String testName,
                                 Scope scopeToDeleteAt,
                                 Scope clusterAdminScope,
                                 Set<String> expectedOrgRoles,
                                 Set<String> expectedEnvARoles,
                                 Set<String> expectedCloudClusterA1Roles,
                                 Set<String> expectedEnvBRoles,
                                 Set<String> expectedCloudClusterB2Roles) throws Exception {
    // Removing all roles at a scope succeeds and leaves only the roles outside that scope
    String principalString = kafkaPrincipalString(TestIndependenceUtil.uniquify("u-testRemoveAllRoles"));
    // The env scope is always ENV_SCOPE_A, matching the env column of every data row.
    setupTwoRoleUser(principalString, ENV_SCOPE_A, clusterAdminScope);

    // Remove all roles
    Response<Void> response = orgAdminClient.removeAllRolesForPrincipal(principalString, new MdsScope(scopeToDeleteAt))
      .execute();
    assertTrue(response.isSuccessful());

    checkRoles(
      principalString,
      expectedOrgRoles,
      expectedEnvARoles,
      expectedCloudClusterA1Roles,
      expectedEnvBRoles,
      expectedCloudClusterB2Roles
    );
  }

  /**
   * Binding EnvironmentAdmin for U_ENV_ADMIN at env A is what lets envAdminClient remove roles
   * inside env A.
   */
  @Test
  public void testRemoveAllRolesEnvAdminAtEnv() throws Exception {
    // EnvAdmin to perform the removeAllRoles operation. The role holds specifically at path ENV_ID_A
    setupTwoRoleUser(kafkaPrincipalString(U_ENV_ADMIN));

    String targetString = kafkaPrincipalString(TestIndependenceUtil.uniquify("u-testRemoveAllRolesEnvAdminAtEnvTarget"));
    setupTwoRoleUser(targetString);

    // Remove all roles
    Response<Void> response = envAdminClient.removeAllRolesForPrincipal(targetString, new MdsScope(ENV_SCOPE_A))
      .execute();
    assertTrue(response.isSuccessful());

    // Check resulting roles
    checkEnvARoles(
      targetString,
      NO_ROLES,
      NO_ROLES,
      NO_ROLES
    );
  }

  /**
   * Same setup, but removal at the org scope is refused, since U_ENV_ADMIN holds nothing at the
   * org. The target's roles are not rechecked afterwards.
   */
  @Test
  public void testRemoveAllRolesEnvAdminAtOrg() throws Exception {
    // EnvAdmin to perform the removeAllRoles operation. As in testRemoveAllRolesEnvAdminAtEnv, the role holds specifically
    // at path ENV_ID_A, not at the org path.
    setupTwoRoleUser(kafkaPrincipalString(U_ENV_ADMIN));

    String targetString = kafkaPrincipalString(TestIndependenceUtil.uniquify("u-testRemoveAllRolesEnvAdminAtOrgTarget"));
    setupTwoRoleUser(targetString);

    // Remove all roles
    Response<Void> response = envAdminClient.removeAllRolesForPrincipal(targetString, new MdsScope(ORG_SCOPE))
      .execute();
    assertFalse(response.isSuccessful());
  }
}
