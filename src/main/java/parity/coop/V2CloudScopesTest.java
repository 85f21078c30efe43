/*
 * Integration tests that check authorization and role-binding lookups against a running MDS
 * through the v2 RBAC REST client, over a tree of organization, environment and cloud-cluster
 * scopes for two organizations. setup creates the users, builds one client per user into
 * retrofitClients and grants a chain of role bindings. Each data provider combines hand-written
 * rows with generated cross-organization rows, and its test method runs one row, checking the
 * status code, the ALLOWED/DENIED result or the set of scopes the returned bindings belong to. The
 * providers run in parallel and read only fields fixed at construction or in setup.
 */
package parity.coop;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.TestIndependenceUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.Utils;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Optional;
import org.testng.annotations.Parameters;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsTestUtil;

@Test
public class V2CloudScopesTest extends ParityTestBase{

  /**
   * Resource type and operation that make up the single Cluster describe action sent in each
   * authorize request.
   */
  private final ResourceType CLUSTER_RESOURCE_TYPE = new ResourceType("Cluster");
  private final Operation DESCRIBE_OPERATION = new Operation("Describe");

  /**
   * One client per user, keyed by the plain user name rather than the principal string; written
   * only in setup and afterwards only read, by selfAuthorize_clusterDescribeTest, which looks up
   * the calling user's client here.
   */
  private final Map<String, V2RbacRestApi> retrofitClients = new HashMap<String, V2RbacRestApi>();

  /**
   * Kept as a fixed name rather than passed through uniquify like the other users; setup uses its
   * client to grant the top-level OrganizationAdmin binding in both organizations.
   */
  private final String U_FSA = "flowserviceadmin";

  /**
   * Users of the first organization; setup grants each of them bindings except U_O1_NO_ROLE, which
   * gets none.
   */
  private final String U_O1                       = TestIndependenceUtil.uniquify("org-admin-user");
  private final String U_O1_E1                    = TestIndependenceUtil.uniquify("env1-admin");
  private final String U_O1_E1_C1                 = TestIndependenceUtil.uniquify("env1-cluster1-admin");
  private final String U_O1_MULTI                 = TestIndependenceUtil.uniquify("multi-admin");
  private final String U_O1_NO_ROLE               = TestIndependenceUtil.uniquify("no-role-user");

  private final String ORG_1_NAME              = TestIndependenceUtil.uniquify("org1");
  private final String ORG_1_PATH_ELEMENT      = "organization="+ORG_1_NAME;

  /**
   * S_O1 is built from the organization path element, and every other scope comes from childScope
   * applied to its parent and one environment= or cloud-cluster= element; each initializer reads a
   * field declared above it, so the declaration order has to stay parent before child.
   */
  private final MdsScope S_O1 = MdsScope.of(new Scope.Builder(ORG_1_PATH_ELEMENT).build());
  private final MdsScope S_O1_E1 = childScope(S_O1, "environment=env1");
  private final MdsScope S_O1_E2 = childScope(S_O1, "environment=env2");
  private final MdsScope S_O1_E1_C1 = childScope(S_O1_E1, "cloud-cluster=cluster1");
  /**
   * setup grants no binding at S_O1_E2, S_O1_E1_Cnr, S_O1_E3nr, S_O1_E3nr_Cnr or S_O1_E4nr;
   * S_O1_E4nr_C does get one even though its parent S_O1_E4nr does not.
   */
  private final MdsScope S_O1_E1_Cnr = childScope(S_O1_E1, "cloud-cluster=env1clusterNoRoles");
  private final MdsScope S_O1_E2_C = childScope(S_O1_E2, "cloud-cluster=env2cluster");
  private final MdsScope S_O1_E3nr = childScope(S_O1, "environment=env3noRoles");
  private final MdsScope S_O1_E3nr_Cnr = childScope(S_O1_E3nr, "cloud-cluster=env3noRolesAtCloudCluster");
  private final MdsScope S_O1_E4nr = childScope(S_O1, "environment=env4noRoles");
  private final MdsScope S_O1_E4nr_C = childScope(S_O1_E4nr, "cloud-cluster=env4cluster");

  /**
   * Second organization, whose single admin user holds a binding at each level of its three-scope
   * chain.
   */
  private final String U_O2 = TestIndependenceUtil.uniquify("org2_admin");
  private final String ORG_2_NAME = TestIndependenceUtil.uniquify("org2");
  private final String ORG_2_PATH_ELEMENT = "organization="+ORG_2_NAME;
  private final MdsScope S_O2 = MdsScope.of(new Scope.Builder(ORG_2_PATH_ELEMENT).build());
  private final MdsScope S_O2_E = childScope(S_O2, "environment=env_org2");
  private final MdsScope S_O2_E_C = childScope(S_O2_E, "cloud-cluster=cluster_org2");

  /**
   * Lists that the data providers cross with each other to generate cross-organization rows;
   * allScopes holds all 13 scopes, first organization first.
   */
  List<String> org1Users = Arrays.asList(U_O1, U_O1_E1, U_O1_E1_C1, U_O1_MULTI, U_O1_NO_ROLE);
  List<String> org2Users = Arrays.asList(U_O2);

  List<MdsScope> org1Scopes = Arrays.asList(S_O1, S_O1_E1, S_O1_E2, S_O1_E1_C1, S_O1_E1_Cnr, S_O1_E2_C, S_O1_E3nr, S_O1_E3nr_Cnr, S_O1_E4nr, S_O1_E4nr_C);
  List<MdsScope> org2Scopes = Arrays.asList(S_O2, S_O2_E, S_O2_E_C);

  List<MdsScope> allScopes = Stream.concat(org1Scopes.stream(), org2Scopes.stream())
                                   .collect(Collectors.toList());

  /**
   * Assigned in setup from the backend parameter and read by
   * backendSpecific_rolebindingsForPrincipalInScope to choose its rows.
   */
  private String configuredBackendType;

  /**
   * Runs once before the tests of the class; without a backend parameter the value is "db". The
   * grants keep this order because each is issued through the client of a user whose binding was
   * granted just before, U_O1 after its OrganizationAdmin and U_O1_E1 after its EnvironmentAdmin.
   * Every grant is asserted successful, so a broken chain fails the setup and the tests that
   * depend on it are skipped.
   */
  @BeforeClass
  @Parameters({"backend"})
  public void setup(@Optional("db")String backendType) throws IOException {

    this.configuredBackendType = backendType;
    List<String> users = Arrays.asList(U_FSA,
            U_O1_NO_ROLE,
            U_O1,
            U_O1_E1,
            U_O1_E1_C1,
            U_O1_MULTI,
            U_O2);
    // Creates the directory users, including U_O1_NO_ROLE, which receives no binding later.
    this.ldapCrud.createUsers(users);

    //create retrofit clients
    for(String user : users){
      // Each client is built for one user name at the MDS host and port, and the tests make that
      // user's calls through it.
      retrofitClients.put(user, V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user));
    }

    Assert.assertTrue(retrofitClients.get(U_FSA).addClusterRoleForPrincipal(userPrincipalName(U_O1), "OrganizationAdmin", S_O1).execute().isSuccessful());
    Assert.assertTrue(retrofitClients.get(U_O1).addClusterRoleForPrincipal(userPrincipalName(U_O1_E1), "EnvironmentAdmin",S_O1_E1).execute().isSuccessful());
    Assert.assertTrue(retrofitClients.get(U_O1_E1).addClusterRoleForPrincipal(userPrincipalName(U_O1_E1_C1), "CloudClusterAdmin", S_O1_E1_C1).execute().isSuccessful());
    // U_O1_MULTI gets three bindings at different levels: one environment and two clusters in
    // other environments, one of them under S_O1_E4nr, which has no binding of its own.
    Assert.assertTrue(retrofitClients.get(U_O1).addClusterRoleForPrincipal(userPrincipalName(U_O1_MULTI), "EnvironmentAdmin", S_O1_E1).execute().isSuccessful());
    Assert.assertTrue(retrofitClients.get(U_O1).addClusterRoleForPrincipal(userPrincipalName(U_O1_MULTI), "CloudClusterAdmin", S_O1_E2_C).execute().isSuccessful());
    Assert.assertTrue(retrofitClients.get(U_O1).addClusterRoleForPrincipal(userPrincipalName(U_O1_MULTI), "CloudClusterAdmin", S_O1_E4nr_C).execute().isSuccessful());

    // The second organization's three bindings are all granted through the flowserviceadmin client
    // rather than through a chain of its own admins.
    V2RbacRestApi flowClient = retrofitClients.get(U_FSA);

    String org2Principal = userPrincipalName(U_O2);
    Assert.assertTrue(flowClient.addClusterRoleForPrincipal(org2Principal, "OrganizationAdmin", S_O2).execute().isSuccessful());
    Assert.assertTrue(flowClient.addClusterRoleForPrincipal(org2Principal, "EnvironmentAdmin", S_O2_E).execute().isSuccessful());
    Assert.assertTrue(flowClient.addClusterRoleForPrincipal(org2Principal, "CloudClusterAdmin", S_O2_E_C).execute().isSuccessful());
  }

  /**
   * Rows are (user, scope, expected allowed). The listed rows cover the first organization; the
   * loops add denied rows for each user against the other organization's scopes and for
   * flowserviceadmin on all scopes. Worked count: 36 listed rows plus 5×3, 1×10 and 13 generated
   * rows give 74 cases, which parallel = true lets TestNG run concurrently.
   */
  @DataProvider(parallel = true)
  public Iterator<Object[]> selfAuthorize_clusterDescribe(){

    Object[][] data =
            new Object[][] {
                    { U_O1, S_O1, true}, //will have ORG_ADMIN at S_O1
                    { U_O1, S_O1_E1, true},
                    { U_O1, S_O1_E2, true},
                    { U_O1, S_O1_E3nr, true},
                    { U_O1, S_O1_E1_C1, true},
                    { U_O1, S_O1_E1_Cnr, true},
                    { U_O1, S_O1_E2_C, true},
                    { U_O1, S_O1_E3nr_Cnr, true},
                    { U_O1, S_O1_E4nr, true},
                    { U_O1, S_O1_E4nr_C, true},



                    { U_O1_E1, S_O1, false}, //will have ENV_ADMIN at S_O1_E1,
                    { U_O1_E1, S_O1_E1, true},
                    { U_O1_E1, S_O1_E2, false},
                    { U_O1_E1, S_O1_E3nr, false},
                    { U_O1_E1, S_O1_E4nr, false},
                    { U_O1_E1, S_O1_E1_C1, true},
                    { U_O1_E1, S_O1_E1_Cnr, true},
                    { U_O1_E1, S_O1_E2_C, false},
                    { U_O1_E1, S_O1_E3nr_Cnr, false},
                    { U_O1_E1, S_O1_E4nr_C, false},


                    { U_O1_E1_C1, S_O1, false}, //will have CloudClusterAdmin at S_O1_E1_C1
                    { U_O1_E1_C1, S_O1_E1, false},
                    { U_O1_E1_C1, S_O1_E2, false},
                    { U_O1_E1_C1, S_O1_E3nr, false},
                    { U_O1_E1_C1, S_O1_E1_C1, true},
                    { U_O1_E1_C1, S_O1_E1_Cnr, false},
                    { U_O1_E1_C1, S_O1_E2_C, false},
                    { U_O1_E1_C1, S_O1_E3nr_Cnr, false},


                    { U_O1_NO_ROLE, S_O1, false}, //will have no roles
                    { U_O1_NO_ROLE, S_O1_E1, false},
                    { U_O1_NO_ROLE, S_O1_E2, false},
                    { U_O1_NO_ROLE, S_O1_E3nr, false},
                    { U_O1_NO_ROLE, S_O1_E1_C1, false},
                    { U_O1_NO_ROLE, S_O1_E1_Cnr, false},
                    { U_O1_NO_ROLE, S_O1_E2_C, false},
                    { U_O1_NO_ROLE, S_O1_E3nr_Cnr, false},

            }; //end data

    // Copied into a list so the generated rows can be appended after the listed ones.
    List<Object[]> testCases = Arrays.stream(data).sequential().collect(Collectors.toList());

    //exhaustively add cross user/role tests.
    for (String principalNameToTest : org1Users) {
      for (MdsScope scopeToTest : org2Scopes) {
        testCases.add(new Object[]{principalNameToTest, scopeToTest, false});
      }
    }

    for (String principalNameToTest : org2Users) {
      for (MdsScope scopeToTest : org1Scopes) {
        testCases.add(new Object[]{principalNameToTest, scopeToTest, false});
      }
    }

    // flowserviceadmin (super user) has no org1/org2 role bindings, so its own describe is denied.
    for (MdsScope scopeToTest : allScopes) {
      testCases.add(new Object[]{U_FSA, scopeToTest, false});
    }

    return  testCases.iterator();
  }

  /**
   * Asks the server, through the user's own client, whether that user may describe a Cluster at
   * the given scope. One action is sent, so exactly one result must come back, and the scope goes
   * into the assertion message to identify the failing row.
   */
  @Test(dataProvider = "selfAuthorize_clusterDescribe")
  public void selfAuthorize_clusterDescribeTest(String principalName, MdsScope mdsScope, boolean allowed) throws IOException {
    String testUserPrincipal = userPrincipalName(principalName);

    List<Action> testActions = Collections.singletonList(
            new Action(mdsScope.scope(),
                    CLUSTER_RESOURCE_TYPE,
                    "ignored",
                    DESCRIBE_OPERATION
            )
    );

    AuthorizeRequest authorizeRequest = new AuthorizeRequest(testUserPrincipal, testActions);
    // Only the body is checked, not the status; an unsuccessful Retrofit response has a null body,
    // which fails the assertNotNull below.
    Response<List<AuthorizeResult>> result = retrofitClients.get(principalName).authorize(authorizeRequest).execute();
    List<AuthorizeResult> resultList = result.body();
    Assert.assertNotNull(resultList);
    Assert.assertEquals(resultList.size(), 1);
    if(allowed) {
      Assert.assertEquals(resultList.get(0), AuthorizeResult.ALLOWED, "scope:"+mdsScope.scope().toString());
    }else{
      Assert.assertEquals(resultList.get(0), AuthorizeResult.DENIED, "scope:"+mdsScope.scope().toString());
    }

  }

  /**
   * Rows are (user, scope, expected scopes of the returned bindings), each user querying itself. A
   * query returns bindings at or below the queried scope and none above it: U_O1_MULTI at S_O1
   * gets S_O1_E1, S_O1_E2_C and S_O1_E4nr_C, at S_O1_E2 only S_O1_E2_C, while U_O1 at S_O1_E1 gets
   * nothing although its S_O1 binding lies above.
   */
  @DataProvider(parallel = true)
  public Iterator<Object[]> self_rolebindingsForPrincipalInScope(){

    Object[][] testCasesArr =
            new Object[][] {
                    { U_O1, S_O1, Utils.mkSet(S_O1)},
                    { U_O1, S_O1_E1, Collections.emptySet()},
                    { U_O1, S_O1_E2, Collections.emptySet()},

                    { U_O1_E1, S_O1, Utils.mkSet(S_O1_E1)},
                    { U_O1_E1, S_O1_E1, Utils.mkSet(S_O1_E1)},
                    { U_O1_E1, S_O1_E2, Collections.emptySet()},
                    { U_O1_E1, S_O1_E1_C1, Collections.emptySet()},

                    { U_O1_E1_C1, S_O1, Utils.mkSet(S_O1_E1_C1)},
                    { U_O1_E1_C1, S_O1_E1, Utils.mkSet(S_O1_E1_C1)},
                    { U_O1_E1_C1, S_O1_E2, Collections.emptySet()},
                    { U_O1_E1_C1, S_O1_E1_C1, Utils.mkSet(S_O1_E1_C1)},


                    { U_O1_MULTI, S_O1, Utils.mkSet(S_O1_E1, S_O1_E2_C, S_O1_E4nr_C)},
                    { U_O1_MULTI, S_O1_E1, Utils.mkSet(S_O1_E1)},
                    { U_O1_MULTI, S_O1_E2, Utils.mkSet(S_O1_E2_C)},
                    { U_O1_MULTI, S_O1_E1_C1, Collections.emptySet()},
                    { U_O1_MULTI, S_O1_E2_C, Utils.mkSet(S_O1_E2_C)},
                    { U_O1_MULTI, S_O1_E3nr_Cnr, Collections.emptySet()},

    }; //end testCasesArr

    // Worked count: 17 listed rows, then 26 empty-set rows for U_O1_NO_ROLE and U_FSA over all 13
    // scopes, 15 and 10 cross-organization rows, give 68 cases.
    List<Object[]> testCases = Arrays.stream(testCasesArr).sequential().collect(Collectors.toList());

    //exhaustively add cross user/role tests.
    for (String user : new String[] {U_O1_NO_ROLE, U_FSA}) {
      for (MdsScope org1Scope : allScopes) {
          testCases.add(new Object[]{user, org1Scope, Collections.emptySet()});
      }
    }

    for (String principalNameToTest: org1Users) {
      for (MdsScope scopeToTest: org2Scopes) {
        testCases.add(new Object[]{principalNameToTest, scopeToTest, Collections.emptySet()});
      }
    }

    for (String principalNameToTest: org2Users) {
      for (MdsScope scopeToTest: org1Scopes) {
        testCases.add(new Object[]{principalNameToTest, scopeToTest, Collections.emptySet()});
      }
    }

    return testCases.iterator();
  }





  /**
   * Builds a fresh client for the principal instead of reusing retrofitClients, then compares the
   * scopes of the returned bindings with the expected set; collecting into a set ignores their
   * order and any repeated scope.
   */
  @Test(dataProvider = "self_rolebindingsForPrincipalInScope")
  public void self_rolebindingsForPrincipalInScopeTest(String principal, MdsScope targetScope, Set<MdsScope> expectedScopes) throws Exception {

    V2RbacRestApi selfRbacRestApi = V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, principal);
    Response<List<ScopeRoleBindingMapping>> response =selfRbacRestApi.rolebindingsForPrincipalInScope(userPrincipalName(principal), targetScope).execute();
    // Any status other than 200 fails here, before the body is read.
    Assert.assertEquals(response.code(), 200);
    List<ScopeRoleBindingMapping> result = response.body();
    Set<MdsScope> scopes = result.stream().map(ScopeRoleBindingMapping::scope).collect(Collectors.toSet());
    Assert.assertEquals(scopes, expectedScopes);


  }

  /**
   * Rows are (calling user, target user, scope, expected status, expected scopes), a caller asking
   * about another user's bindings. Built in order: 16 same-organization rows, the same 16 with
   * flowserviceadmin as caller, 4 rows where a cluster admin queries above its own binding and
   * gets 200 with an empty set, 9 rows expecting 403, then 20 plus 6 cross-organization rows
   * expecting 403, 71 in total.
   */
  @DataProvider(parallel = true)
  public Iterator<Object[]> crossPrincipal_rolebindingsForPrincipalInScope(){

    /**
     * These are same org relations
     */
    Object[][] sameOrgPositiveTests = {
            {U_O1, U_O1_E1, S_O1, 200, Utils.mkSet(S_O1_E1)},
            {U_O1, U_O1_E1, S_O1_E1, 200, Utils.mkSet(S_O1_E1)},
            {U_O1, U_O1_E1, S_O1_E1_C1, 200, Collections.emptySet()},
            {U_O1, U_O1_E1_C1, S_O1_E1, 200, Utils.mkSet(S_O1_E1_C1)},
            {U_O1, U_O1_MULTI, S_O1, 200, Utils.mkSet(S_O1_E1, S_O1_E2_C, S_O1_E4nr_C)},
            {U_O1, U_O1_MULTI, S_O1_E1, 200, Utils.mkSet(S_O1_E1)},
            {U_O1, U_O1_MULTI, S_O1_E2, 200, Utils.mkSet(S_O1_E2_C)},
            {U_O1, U_O1_MULTI, S_O1_E2_C, 200, Utils.mkSet(S_O1_E2_C)},
            {U_O1, U_O1_NO_ROLE, S_O1, 200, Collections.emptySet()},
            {U_O1, U_O1_NO_ROLE, S_O1_E3nr_Cnr, 200, Collections.emptySet()},




            { U_O1_E1, U_O1_E1_C1, S_O1, 200, Utils.mkSet(S_O1_E1_C1)},
            { U_O1_E1, U_O1_E1_C1, S_O1_E1, 200, Utils.mkSet(S_O1_E1_C1)},
            { U_O1_E1, U_O1_E1_C1, S_O1_E1_C1, 200, Utils.mkSet(S_O1_E1_C1)},
            { U_O1_E1, U_O1_NO_ROLE, S_O1, 200, Collections.emptySet()},

            { U_O1_E1_C1, U_O1, S_O1_E1_C1, 200, Collections.emptySet()},
            { U_O1_E1_C1, U_O1_E1, S_O1_E1_C1, 200, Collections.emptySet()},

    }; //end sameOrgPositiveTests

    List<Object[]> testCases = Arrays.stream(sameOrgPositiveTests).sequential().collect(Collectors.toList());


    // for each same org positive test, run as SU
    for (Object[] r : sameOrgPositiveTests) {
      // Arrays.copyOf copies the row shallowly, so only the caller column changes; the scope and
      // expected set objects are shared with the original row.
      Object[] suCopy = Arrays.copyOf(r, r.length);
      suCopy[0] = U_FSA;
      testCases.add(suCopy);
    }


    // same org, caller queries scopes above its own role binding; an empty result is returned
    Object[][] goofySameOrgPositiveTests = {
            { U_O1_E1_C1, U_O1, S_O1, 200, Collections.emptySet()},
            { U_O1_E1_C1, U_O1, S_O1_E1, 200, Collections.emptySet()},
            { U_O1_E1_C1, U_O1_E1, S_O1, 200, Collections.emptySet()},
            { U_O1_E1_C1, U_O1_E1, S_O1_E1, 200, Collections.emptySet()},
    };
    testCases.addAll(Arrays.stream(goofySameOrgPositiveTests).sequential().collect(Collectors.toList()));

    // same org, different scope. Not authorized.
    Object[][] sameOrgNegativeTests = {
            { U_O1_E1_C1, U_O1, S_O1_E2, 403, null},
            { U_O1_E1_C1, U_O1, S_O1_E2_C, 403, null},
            { U_O1_E1_C1, U_O1_MULTI, S_O1_E2, 403, null},
            { U_O1_E1_C1, U_O1_MULTI, S_O1_E2_C, 403, null},
            { U_O1_E1_C1, U_O1_MULTI, S_O1_E3nr_Cnr, 403, null},

            { U_O1_E1, U_O1_MULTI, S_O1_E2, 403, null},

            { U_O1_NO_ROLE, U_O1, S_O1, 403, null},
            { U_O1_NO_ROLE, U_O1_E1, S_O1_E1, 403, null},
            { U_O1_NO_ROLE, U_O1_E1_C1, S_O1_E1_C1, 403, null},
    }; //end sameOrgNegativeTests

    // These rows carry null for the expected set, which is never read because the scope comparison
    // runs only when 200 is expected.
    testCases.addAll(Arrays.stream(sameOrgNegativeTests).sequential().collect(Collectors.toList()));

    // cross org negative, same users,scopes

    for(MdsScope scope : org1Scopes) {
      for(String user : new String[] {U_O1, U_O1_MULTI}) {
        // U_O2 as caller, asking about U_O1 and U_O1_MULTI at each of the 10 first-organization
        // scopes.
        testCases.add(new Object[] {U_O2, user, scope, 403, null});
      }
    }

    for(MdsScope scope : org2Scopes) {
      for(String user : new String[] {U_O1, U_O1_MULTI}) {
        // Roles reversed: U_O1 and U_O1_MULTI ask about U_O2 in each of the three
        // second-organization scopes.
        testCases.add(new Object[] {user, U_O2, scope, 403, null});
      }
    }

   return testCases.iterator();
  }



  @Test(dataProvider = "crossPrincipal_rolebindingsForPrincipalInScope")
  public void crossPrincipal_rolebindingsForPrincipalInScopeTest(String callingPrincipal, String targetPrincipal, MdsScope targetScope, int expectedCode, Set<Scope> expectedScopes) throws Exception {

    // The status differs between rows, so it is asserted first and the body is parsed only when
    // 200 is expected; the 403 rows never touch the body.
    V2RbacRestApi callerRbacRestApi = V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, callingPrincipal);
    Response<List<ScopeRoleBindingMapping>> response =callerRbacRestApi.rolebindingsForPrincipalInScope(userPrincipalName(targetPrincipal), targetScope).execute();
    Assert.assertEquals(response.code(), expectedCode);
    if(expectedCode == 200) {
      List<ScopeRoleBindingMapping> result = response.body();
      Set<MdsScope> scopes = result.stream().map(ScopeRoleBindingMapping::scope).collect(Collectors.toSet());
      Assert.assertEquals(scopes, expectedScopes);
    }

  }

  /**
   * Returns a fixed array rather than an iterator and reads configuredBackendType, which setup
   * assigns, so it depends on setup having run. At the root scope the topic rows expect 200 with
   * each user's own binding scopes, the root scope itself for flowserviceadmin, while the db rows
   * expect 500 and no set; any other backend value throws and no rows are produced.
   */
  @DataProvider(parallel = true)
  public Object[][] backendSpecific_rolebindingsForPrincipalInScope() {
    // Root scope wrapped as an MdsScope; it is the target scope of every row below.
    final MdsScope ROOT_MDS_SCOPE = new MdsScope(Scope.ROOT_SCOPE);

    /*
              Queries at the root scope:
              topic backend returns the principal's role bindings,
              db backend returns 500.
    */
    if("topic".equals(configuredBackendType)) {

      return new Object[][] {
              // topic-backend
              {"topic", U_FSA, ROOT_MDS_SCOPE, 200, Collections.singleton(ROOT_MDS_SCOPE)},
              {"topic", U_O1, ROOT_MDS_SCOPE, 200, Utils.mkSet(S_O1)},
              {"topic", U_O1_E1, ROOT_MDS_SCOPE, 200, Utils.mkSet(S_O1_E1)},
              {"topic", U_O1_E1_C1, ROOT_MDS_SCOPE, 200, Utils.mkSet(S_O1_E1_C1)},
              {"topic", U_O1_NO_ROLE, ROOT_MDS_SCOPE, 200, Collections.emptySet()},
      }; // end backendSpecific

    } else if("db".equals(configuredBackendType)) {

      return new Object[][] {
              // db-backend
              {"db", U_FSA, ROOT_MDS_SCOPE, 500, null},
              {"db", U_O1, ROOT_MDS_SCOPE, 500, null},
              {"db", U_O1_E1, ROOT_MDS_SCOPE, 500, null},
              {"db", U_O1_E1_C1, ROOT_MDS_SCOPE, 500, null},
              {"db", U_O1_NO_ROLE, ROOT_MDS_SCOPE, 500, null},

      }; // end backendSpecific

    } else {
      throw new RuntimeException("Unknown backendType found:"+ configuredBackendType);
    }
  }


  /*
    Expectations for ROOT_MDS_SCOPE queries depend on the configured backend.
  */
  @Test(dataProvider = "backendSpecific_rolebindingsForPrincipalInScope")
  public void backendSpecific_rolebindingsForPrincipalInScopeTest(String backendType, String principal, MdsScope targetScope, int expectedCode, Set<MdsScope> expectedScopes) throws Exception {
    // The backendType column only labels the row and is not read here; otherwise this matches the
    // self query test but allows non-200 codes, comparing scopes only when 200 is expected.
    V2RbacRestApi selfRbacRestApi = V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, principal);
    Response<List<ScopeRoleBindingMapping>> response =selfRbacRestApi.rolebindingsForPrincipalInScope(userPrincipalName(principal), targetScope).execute();
    Assert.assertEquals(response.code(), expectedCode);
    if(expectedCode == 200) {
      List<ScopeRoleBindingMapping> result = response.body();
      Set<MdsScope> scopes = result.stream().map(ScopeRoleBindingMapping::scope).collect(Collectors.toSet());
      Assert.assertEquals(scopes, expectedScopes);
    }
  }

  /**
   * Formats a user name as a Kafka principal string of type User, e.g. "User:flowserviceadmin",
   * the form passed to every grant, authorize and lookup call here.
   */
  private static String userPrincipalName(String username) {
    return new KafkaPrincipal("User", username).toString();
  }
}
