/*
 * Checks three V2 role binding lookups against a fixed hierarchy: one organization scope, two
 * environments under it, and two cloud clusters under env-1. `setUpUsers` creates six users,
 * builds one REST client per user and grants each user its bindings. The data-driven tests then
 * call the lookups through those clients, so the caller's identity is decided by which client is
 * used. `retrofitClients` is the state the tests share; it is written only during setup and read
 * afterwards, including by the parallel data-provider rows. The per-scope lookup compares results
 * as ordered lists, while the two principal lookups flatten scope-to-principal-to-role mappings
 * into `RoleBinding` sets.
 */
package parity.coop;

import io.confluent.rbacapi.entities.ManagedRoleBinding;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.testing.TestIndependenceUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;
import org.apache.kafka.common.utils.Utils;
import org.jetbrains.annotations.NotNull;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsTestUtil;
import utils.RoleCrudUtil;

/**
 * Tests for MDS and CC parity of the V2 cloud role binding lookups.
 */
@Test
public class V2CloudLookupTest extends ParityTestBase {

  /**
   * Every scope below is derived from `ORG_SCOPE`, so all of them carry this uniquified
   * organization id.
   */
  public static final String ORG_ID = TestIndependenceUtil.uniquify("ddf5d3f5-89f2-4c6c-8d53-f881794d532f");

  // Here we describe a broad Organization, with some Environments with some Cloud Clusters

  private final MdsScope ORG_SCOPE =
      MdsScope.of(new Scope.Builder("organization=" + ORG_ID).build());
  /**
   * Each scope is built with `childScope` from its parent, giving the path org → env-1 →
   * lkc-1/lkc-2 and org → env-2. No binding is ever granted at `ENV_1_CLUSTER_2_SCOPE`, so it
   * serves as the scope where a lookup returns an empty list.
   */
  private final MdsScope ENV_1_SCOPE = childScope(ORG_SCOPE, "environment=env-1");
  private final MdsScope ENV_2_SCOPE = childScope(ORG_SCOPE, "environment=env-2");
  private final MdsScope ENV_1_CLUSTER_1_SCOPE = childScope(ENV_1_SCOPE, "cloud-cluster=lkc-1");
  private final MdsScope ENV_1_CLUSTER_2_SCOPE = childScope(ENV_1_SCOPE, "cloud-cluster=lkc-2");

  /**
   * Each user name is passed through `uniquify`, like the org id; the data providers build
   * expected principals from these same fields, so they match whatever names were produced.
   */
  private final String U_ORG_ADMIN = TestIndependenceUtil.uniquify("u-orgadm");
  private final String U_ENV_1_ADMIN = TestIndependenceUtil.uniquify("env1-admin");
  private final String U_ENV_2_ADMIN = TestIndependenceUtil.uniquify("env2-admin");
  private final String U_ENV_1_CLUSTER_1_ADMIN = TestIndependenceUtil.uniquify("env1-cluster1-admin");
  private final String U_MULTI_ADMIN = TestIndependenceUtil.uniquify("multi-admin");
  // redundant admin has the multi-admin's rbs plus an org admin rb above them in the hierarchy
  private final String U_REDUNDANT_ADMIN = TestIndependenceUtil.uniquify("redundant-admin");

  /**
   * Maps a user name to a client built for that user. It is filled once in `setUpUsers` and only
   * read by the tests, so the parallel data-provider rows never write to it.
   */
  private final Map<String, V2RbacRestApi> retrofitClients =
      new HashMap<>();

  /**
   * Every name here gets an LDAP entry and a client in `setUpUsers`; a user added elsewhere but
   * missing from this list would make `retrofitClients.get` return null in the tests.
   */
  private final List<String> users =
      Arrays.asList(
          U_ORG_ADMIN,
          U_ENV_1_ADMIN,
          U_ENV_2_ADMIN,
          U_ENV_1_CLUSTER_1_ADMIN,
          U_MULTI_ADMIN,
          U_REDUNDANT_ADMIN);

  /**
   * Must finish before any test because the expected results in every data provider assume all of
   * these bindings exist. The grants are ordered so that a user's own binding exists before calls
   * are made through that user's client: the org admin first (via `suClient`), then the env-1
   * admin's binding, which precedes the call made as the env-1 admin.
   */
  @BeforeClass
  public void setUpUsers() throws Exception {

    // Users are created before clients are built for them and before any binding names them.
    ldapCrud.createUsers(users);

    // One client per user, all pointing at the same MDS host and `actualMdsPort`; the user name is
    // the third argument to the factory.
    for (String user : users) {
      retrofitClients.put(
          user,
          V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user));
    }

    // Setup our rolebindings
    Response<Void> response =
        suClient
            .addClusterRoleForPrincipal(
                RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN), "OrganizationAdmin", ORG_SCOPE)
            .execute();
    // A failed assertion here fails the `@BeforeClass` method, and TestNG then skips this class's
    // tests instead of running them against an incomplete hierarchy.
    Assert.assertTrue(response.isSuccessful());

    // From here on, grants go through a user client rather than `suClient`, and the principal is
    // written as "User:" plus the name.
    Assert.assertTrue(
        retrofitClients
            .get(U_ORG_ADMIN)
            .addClusterRoleForPrincipal(
                "User:" + U_ENV_1_ADMIN, "EnvironmentAdmin", ENV_1_SCOPE)
            .execute()
            .isSuccessful());
    Assert.assertTrue(
        retrofitClients
            .get(U_ORG_ADMIN)
            .addClusterRoleForPrincipal(
                "User:" + U_ENV_2_ADMIN, "EnvironmentAdmin", ENV_2_SCOPE)
            .execute()
            .isSuccessful());
    // Made as the env-1 admin, one level above the cluster scope it grants on.
    Assert.assertTrue(
        retrofitClients
            .get(U_ENV_1_ADMIN)
            .addClusterRoleForPrincipal(
                "User:" + U_ENV_1_CLUSTER_1_ADMIN, "CloudClusterAdmin", ENV_1_CLUSTER_1_SCOPE)
            .execute()
            .isSuccessful());

    // The multi admin gets bindings at two levels of the env-1 branch, the environment and its
    // first cluster.
    Assert.assertTrue(
        retrofitClients
            .get(U_ORG_ADMIN)
            .addClusterRoleForPrincipal(
                "User:" + U_MULTI_ADMIN, "EnvironmentAdmin", ENV_1_SCOPE)
            .execute()
            .isSuccessful());
    Assert.assertTrue(
        retrofitClients
            .get(U_ORG_ADMIN)
            .addClusterRoleForPrincipal(
                "User:" + U_MULTI_ADMIN, "CloudClusterAdmin", ENV_1_CLUSTER_1_SCOPE)
            .execute()
            .isSuccessful());

    // The redundant admin gets the multi admin's two bindings plus an `OrganizationAdmin` binding
    // at the top scope.
    Assert.assertTrue(
        retrofitClients
            .get(U_ORG_ADMIN)
            .addClusterRoleForPrincipal(
                "User:" + U_REDUNDANT_ADMIN, "OrganizationAdmin", ORG_SCOPE)
            .execute()
            .isSuccessful());
    Assert.assertTrue(
        retrofitClients
            .get(U_ORG_ADMIN)
            .addClusterRoleForPrincipal(
                "User:" + U_REDUNDANT_ADMIN, "EnvironmentAdmin", ENV_1_SCOPE)
            .execute()
            .isSuccessful());
    Assert.assertTrue(
        retrofitClients
            .get(U_ORG_ADMIN)
            .addClusterRoleForPrincipal(
                "User:" + U_REDUNDANT_ADMIN, "CloudClusterAdmin", ENV_1_CLUSTER_1_SCOPE)
            .execute()
            .isSuccessful());
  }

  /**
   * Each row is principal, scope, expected HTTP code, expected bindings and expected alter access.
   * Rows run in parallel, and each row only reads the clients map.
   */
  @DataProvider(parallel = true)
  public Object[][] managedNonResourceRoleBindingsAtScope() {
    // An empty list makes the test assert an empty body and skip the per-item checks.
    List<RoleBinding> noBindings = Collections.emptyList();
    // These lists are compared index by index with the response, so their element order has to
    // match the order the service returns, not merely the same members.
    List<RoleBinding> expectedOrgBindings =
        Arrays.asList(
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_REDUNDANT_ADMIN),
                "OrganizationAdmin",
                ORG_SCOPE.scope(),
                Collections.emptySet()),
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_ORG_ADMIN),
                "OrganizationAdmin",
                ORG_SCOPE.scope(),
                Collections.emptySet()));
    // Env-1 holds three `EnvironmentAdmin` bindings: env-1 admin, multi admin and redundant admin.
    List<RoleBinding> expectedEnv1Bindings =
        Arrays.asList(
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_ENV_1_ADMIN),
                "EnvironmentAdmin",
                ENV_1_SCOPE.scope(),
                Collections.emptySet()),
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_MULTI_ADMIN),
                "EnvironmentAdmin",
                ENV_1_SCOPE.scope(),
                Collections.emptySet()),
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_REDUNDANT_ADMIN),
                "EnvironmentAdmin",
                ENV_1_SCOPE.scope(),
                Collections.emptySet()));
    List<RoleBinding> expectedEnv2Bindings =
        Collections.singletonList(
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_ENV_2_ADMIN),
                "EnvironmentAdmin",
                ENV_2_SCOPE.scope(),
                Collections.emptySet()));
    // Only lkc-1 has bindings; lkc-2 is left empty on purpose and covered by the last block of
    // rows.
    List<RoleBinding> expectedEnv1Cluster1Bindings =
        Arrays.asList(
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_ENV_1_CLUSTER_1_ADMIN),
                "CloudClusterAdmin",
                ENV_1_CLUSTER_1_SCOPE.scope(),
                Collections.emptySet()),
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_MULTI_ADMIN),
                "CloudClusterAdmin",
                ENV_1_CLUSTER_1_SCOPE.scope(),
                Collections.emptySet()),
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_REDUNDANT_ADMIN),
                "CloudClusterAdmin",
                ENV_1_CLUSTER_1_SCOPE.scope(),
                Collections.emptySet()));
    // Alter access is true in exactly the rows where the caller holds a binding at that scope or
    // at an ancestor. For example, the env-1 admin at lkc-1 gets true, while the env-2 admin at
    // lkc-1 gets false with no bindings.
    return new Object[][] {
      // principal, scope, http code, expected bindings, alter access

      ////////////////////////// Org scope
      {U_ORG_ADMIN, ORG_SCOPE, 200, expectedOrgBindings, true},
      {U_REDUNDANT_ADMIN, ORG_SCOPE, 200, expectedOrgBindings, true},
      // Not really expected to see other users in the org, so none will be in the response
      {U_ENV_1_ADMIN, ORG_SCOPE, 200, noBindings, false},
      {U_ENV_2_ADMIN, ORG_SCOPE, 200, noBindings, false},
      {U_ENV_1_CLUSTER_1_ADMIN, ORG_SCOPE, 200, noBindings, false},
      {U_MULTI_ADMIN, ORG_SCOPE, 200, noBindings, false},
      ///////////////////////// Env1 scope
      {U_ORG_ADMIN, ENV_1_SCOPE, 200, expectedEnv1Bindings, true},
      {U_ENV_1_ADMIN, ENV_1_SCOPE, 200, expectedEnv1Bindings, true},
      {U_MULTI_ADMIN, ENV_1_SCOPE, 200, expectedEnv1Bindings, true},
      {U_REDUNDANT_ADMIN, ENV_1_SCOPE, 200, expectedEnv1Bindings, true},
      {U_ENV_2_ADMIN, ENV_1_SCOPE, 200, noBindings, false},
      {U_ENV_1_CLUSTER_1_ADMIN, ENV_1_SCOPE, 200, noBindings, false},
      ///////////////////////// Env2 scope
      {U_ORG_ADMIN, ENV_2_SCOPE, 200, expectedEnv2Bindings, true},
      {U_ENV_2_ADMIN, ENV_2_SCOPE, 200, expectedEnv2Bindings, true},
      {U_ENV_1_ADMIN, ENV_2_SCOPE, 200, noBindings, false},
      {U_MULTI_ADMIN, ENV_2_SCOPE, 200, noBindings, false},
      {U_ENV_1_CLUSTER_1_ADMIN, ENV_2_SCOPE, 200, noBindings, false},
      ///////////////////////// Env1 Cluster1 scope
      {U_ORG_ADMIN, ENV_1_CLUSTER_1_SCOPE, 200, expectedEnv1Cluster1Bindings, true},
      {U_ENV_1_ADMIN, ENV_1_CLUSTER_1_SCOPE, 200, expectedEnv1Cluster1Bindings, true},
      {U_ENV_1_CLUSTER_1_ADMIN, ENV_1_CLUSTER_1_SCOPE, 200, expectedEnv1Cluster1Bindings, true},
      {U_MULTI_ADMIN, ENV_1_CLUSTER_1_SCOPE, 200, expectedEnv1Cluster1Bindings, true},
      {U_REDUNDANT_ADMIN, ENV_1_CLUSTER_1_SCOPE, 200, expectedEnv1Cluster1Bindings, true},
      {U_ENV_2_ADMIN, ENV_1_CLUSTER_1_SCOPE, 200, noBindings, false},
      ///////////////////////// Env1 Cluster2 scope
      // if there is no rolebinding, then we return an empty list
      {U_ORG_ADMIN, ENV_1_CLUSTER_2_SCOPE, 200, noBindings, true},
      {U_ENV_1_ADMIN, ENV_1_CLUSTER_2_SCOPE, 200, noBindings, true},
      {U_MULTI_ADMIN, ENV_1_CLUSTER_2_SCOPE, 200, noBindings, true},
      {U_ENV_2_ADMIN, ENV_1_CLUSTER_2_SCOPE, 200, noBindings, false},
      {U_ENV_1_CLUSTER_1_ADMIN, ENV_1_CLUSTER_2_SCOPE, 200, noBindings, false}
    };
  }

  /**
   * Calls the managed non-resource lookup as `principal` and checks the status, then the bindings
   * and alter access of each returned item.
   */
  @Test(dataProvider = "managedNonResourceRoleBindingsAtScope")
  public void test_managedNonResourceRoleBindingsAtScope(
      String principal,
      MdsScope mdsScope,
      Integer httpCode,
      List<RoleBinding> expectedBindings,
      Boolean alterAccess)
      throws Exception {

    // Picks the caller's client; the principal has to be one of `users`, otherwise this is null.
    V2RbacRestApi selfRbacRestApi =
        retrofitClients.get(principal);
    Response<List<ManagedRoleBinding>> response =
        selfRbacRestApi.managedNonResourceRoleBindingsAtScope(mdsScope).execute();
    // The status is checked first, so a wrong code fails before the body is read.
    Assert.assertEquals(httpCode.intValue(), response.code());

    // Every row expects 200, so any unsuccessful response has already failed the assertion above;
    // this branch only guards reading the body.
    if (response.isSuccessful()) {
      List<ManagedRoleBinding> results = response.body();
      // Equal sizes keep `expectedBindings.get(i)` in range. With an empty expected list the loop
      // body never runs, so alter access goes unchecked in those rows; for example, the env-1
      // admin at org scope passes only on the size check.
      Assert.assertEquals(results.size(), expectedBindings.size());

      for (int i = 0; i < results.size(); i++) {
        // One flag is expected for every item in a response, so a row cannot express mixed alter
        // access.
        Assert.assertEquals(results.get(i).alterAccess, alterAccess.booleanValue());
        Assert.assertEquals(results.get(i).roleBinding, expectedBindings.get(i));
      }
    }
  }

  /**
   * Each row is a principal and the full set of bindings that principal holds anywhere in the
   * known clusters. Sets make the comparison ignore order.
   */
  @DataProvider(parallel = true)
  public Object[][] lookupRoleBindings() {
    return new Object[][] {
      {
        // only his org admin rolebinding in the org, and nothing else
        U_ORG_ADMIN,
        Utils.mkSet(
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_ORG_ADMIN),
                "OrganizationAdmin",
                ORG_SCOPE.scope(),
                Collections.emptySet()))
      },
      {
        // redundant admin has rbs at several levels of the hierarchy, each reported once
        U_REDUNDANT_ADMIN,
        Utils.mkSet(
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_REDUNDANT_ADMIN),
                "OrganizationAdmin",
                ORG_SCOPE.scope(),
                Collections.emptySet()),
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_REDUNDANT_ADMIN),
                "EnvironmentAdmin",
                ENV_1_SCOPE.scope(),
                Collections.emptySet()),
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_REDUNDANT_ADMIN),
                "CloudClusterAdmin",
                ENV_1_CLUSTER_1_SCOPE.scope(),
                Collections.emptySet()))
      },
      {
        U_ENV_1_ADMIN,
        Utils.mkSet(
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_ENV_1_ADMIN),
                "EnvironmentAdmin",
                ENV_1_SCOPE.scope(),
                Collections.emptySet()))
      },
      {
        U_ENV_2_ADMIN,
        Utils.mkSet(
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_ENV_2_ADMIN),
                "EnvironmentAdmin",
                ENV_2_SCOPE.scope(),
                Collections.emptySet()))
      },
      {
        U_ENV_1_CLUSTER_1_ADMIN,
        Utils.mkSet(
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_ENV_1_CLUSTER_1_ADMIN),
                "CloudClusterAdmin",
                ENV_1_CLUSTER_1_SCOPE.scope(),
                Collections.emptySet()))
      },
      {
        U_MULTI_ADMIN,
        Utils.mkSet(
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_MULTI_ADMIN),
                "EnvironmentAdmin",
                ENV_1_SCOPE.scope(),
                Collections.emptySet()),
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_MULTI_ADMIN),
                "CloudClusterAdmin",
                ENV_1_CLUSTER_1_SCOPE.scope(),
                Collections.emptySet()))
      }
    };
  }

  /**
   * Looks up the caller's own bindings across known clusters; the second argument is passed as
   * null.
   */
  @Test(dataProvider = "lookupRoleBindings")
  public void test_lookupRolebindings(String principal, Set<RoleBinding> expectedRoleBindings)
      throws Exception {

    V2RbacRestApi selfRbacRestApi =
        retrofitClients.get(principal);
    // The principal is sent in "User:name" form, which `parseKafkaPrincipal` below reads back into
    // a `KafkaPrincipal`.
    Response<List<ScopeRoleBindingMapping>> response =
        selfRbacRestApi.rolebindingsForKnownClusters("User:" + principal, null).execute();
    Assert.assertEquals(response.code(), 200);

    // The body is a list of per-scope mappings, each mapping a principal string to role names, and
    // each role name to its resource patterns. The loops rebuild one `RoleBinding` per (scope,
    // principal, role). For the multi admin, this gives two mappings (env-1 and lkc-1) with one
    // role each, so two elements.
    Set<RoleBinding> actualBindings = new HashSet<>();
    for (ScopeRoleBindingMapping mapping : response.body()) {
      Scope scope = mapping.scope().scope();
      for (String actualPrincipal : mapping.rolebindings().keySet()) {
        for (String role : mapping.rolebindings().get(actualPrincipal).keySet()) {
          actualBindings.add(
              new RoleBinding(
                  SecurityUtils.parseKafkaPrincipal(actualPrincipal),
                  role,
                  scope,
                  mapping.rolebindings().get(actualPrincipal).get(role)));
        }
      }
    }

    // `HashSet` equality relies on `RoleBinding` equals and hashCode over principal, role, scope
    // and patterns, so the patterns from the response must compare equal to the empty sets in the
    // expected data.
    Assert.assertEquals(actualBindings, expectedRoleBindings);
  }

  /**
   * Each row is the calling principal, the target principal, the scope to look in and the expected
   * set. The rows show the lookup covering the given scope and its descendants but not its
   * ancestors. The org admin at env-1 gets nothing, and the redundant admin at env-1 gets the
   * env-1 and lkc-1 bindings but not the org one.
   */
  @DataProvider(parallel = true)
  public Object[][] roleBindingsAtScope() {
    return new Object[][] {
      // call, target, scope, expected
      {
        U_ORG_ADMIN,
        U_ORG_ADMIN,
        ORG_SCOPE,
        Utils.mkSet(
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_ORG_ADMIN),
                "OrganizationAdmin",
                ORG_SCOPE.scope(),
                Collections.emptySet()))
      },
      // Org Admin has no role bindings at Env1 itself, so the lookup there is empty
      {U_ORG_ADMIN, U_ORG_ADMIN, ENV_1_SCOPE, Collections.emptySet()},
      {
        U_REDUNDANT_ADMIN,
        U_REDUNDANT_ADMIN,
        ENV_1_CLUSTER_1_SCOPE,
        Utils.mkSet(
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_REDUNDANT_ADMIN),
                "CloudClusterAdmin",
                ENV_1_CLUSTER_1_SCOPE.scope(),
                Collections.emptySet()))
      },
      // A lookup at a scope also returns the rolebindings in its child scopes
      {
        U_REDUNDANT_ADMIN,
        U_REDUNDANT_ADMIN,
        ENV_1_SCOPE,
        Utils.mkSet(
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_REDUNDANT_ADMIN),
                "EnvironmentAdmin",
                ENV_1_SCOPE.scope(),
                Collections.emptySet()),
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_REDUNDANT_ADMIN),
                "CloudClusterAdmin",
                ENV_1_CLUSTER_1_SCOPE.scope(),
                Collections.emptySet()))
      },
      {
        U_REDUNDANT_ADMIN,
        U_REDUNDANT_ADMIN,
        ORG_SCOPE,
        Utils.mkSet(
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_REDUNDANT_ADMIN),
                "OrganizationAdmin",
                ORG_SCOPE.scope(),
                Collections.emptySet()),
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_REDUNDANT_ADMIN),
                "EnvironmentAdmin",
                ENV_1_SCOPE.scope(),
                Collections.emptySet()),
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_REDUNDANT_ADMIN),
                "CloudClusterAdmin",
                ENV_1_CLUSTER_1_SCOPE.scope(),
                Collections.emptySet()))
      },
      {
        U_ORG_ADMIN,
        U_REDUNDANT_ADMIN,
        ORG_SCOPE,
        Utils.mkSet(
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_REDUNDANT_ADMIN),
                "OrganizationAdmin",
                ORG_SCOPE.scope(),
                Collections.emptySet()),
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_REDUNDANT_ADMIN),
                "EnvironmentAdmin",
                ENV_1_SCOPE.scope(),
                Collections.emptySet()),
            new RoleBinding(
                new KafkaPrincipal(KafkaPrincipal.USER_TYPE, U_REDUNDANT_ADMIN),
                "CloudClusterAdmin",
                ENV_1_CLUSTER_1_SCOPE.scope(),
                Collections.emptySet()))
      }
    };
  }

  /**
   * Unlike the data in `managedNonResourceRoleBindingsAtScope`, the caller and the target are
   * separate parameters here, so the request is made with the caller's client about the target's
   * principal.
   */
  @Test(dataProvider = "roleBindingsAtScope")
  public void test_lookupRolebindingsAtScope(
      String callingPrincipal,
      String targetPrincipal,
      MdsScope targetScope,
      Set<RoleBinding> expectedRolebindings)
      throws Exception {

    V2RbacRestApi callerRbacRestApi =
        retrofitClients.get(callingPrincipal);
    Response<List<ScopeRoleBindingMapping>> response =
        callerRbacRestApi
            .rolebindingsForPrincipalInScope("User:" + targetPrincipal, targetScope)
            .execute();
    // Only 200 is expected; no row tests a denied or failing lookup.
    Assert.assertEquals(response.code(), 200);

    // Uses the same flattening as the inline loops in `test_lookupRolebindings`, moved into a
    // helper.
    Set<RoleBinding> actualRolebindings = convertToRolebindings(response.body());
    Assert.assertEquals(actualRolebindings, expectedRolebindings);
  }

  /**
   * Flattens scope mappings into a set of `RoleBinding`s, one per (scope, principal, role) triple.
   * Each role's resource pattern collection is kept as returned. An empty input list yields an
   * empty set, which matches `Collections.emptySet()` in the org-admin-at-env-1 row.
   */
  @NotNull
  private Set<RoleBinding> convertToRolebindings(List<ScopeRoleBindingMapping> scopeRolebindingMappings) {
    Set<RoleBinding> actualRolebindings = new HashSet<>();
    for (ScopeRoleBindingMapping srbm : scopeRolebindingMappings) {
      MdsScope scope = srbm.scope();
      // Principal keys are strings such as "User:name" and are parsed back with
      // `SecurityUtils.parseKafkaPrincipal`.
      for (String principal : srbm.rolebindings().keySet()) {
        Map<String, Collection<ResourcePattern>> roleToPatterns = srbm.rolebindings().get(principal);
        for (String roleName : roleToPatterns.keySet()) {
          Collection<ResourcePattern> patterns = roleToPatterns.get(roleName);
          RoleBinding rb =
              new RoleBinding(
                  SecurityUtils.parseKafkaPrincipal(principal), roleName, scope.scope(), patterns);
          // Identical triples that appear in more than one mapping collapse into a single set
          // element.
          actualRolebindings.add(rb);
        }
      }
    }
    return actualRolebindings;
  }
}
