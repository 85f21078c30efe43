/*
 * Integration tests for the v2 RBAC REST lookup endpoints, run against an in-process LDAP server
 * and an RBAC-enabled cluster that are started once per class. setupClass starts LDAP, builds the
 * clusters, and records the local cluster scope and the MDS port in static fields.
 * setupUsersAndGroups then creates LDAP users and groups and assigns role bindings on the local
 * Kafka scope, on several scopes under a Kafka cluster id kafka1, and on a high-volume scope. Each
 * test calls an endpoint, either as the administrator through the shared client or as a given user
 * through a fresh client, and compares the HTTP code and body with what those bindings imply. Data
 * providers read the same static state, so they only work after setupClass has run.
 */
package integration.rbacapi.api.v2;

import static org.apache.kafka.common.utils.Utils.mkSet;
import static utils.KafkaConfigTool.justLDAPv1v2;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;
import static utils.MdsTestUtil.lookupActualMdsPort;
import static utils.MdsTestUtil.releasePort;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.confluent.rbacapi.entities.ManagedRoleBinding;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.jackson.MdsJacksonModule;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.ConnectException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.Utils;
import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs in the classParallelTests group, and most data providers are parallel. The static fields
 * below are assigned only in setupClass and are only read afterwards, so concurrent tests share
 * them without writing to them.
 */
@Test(groups = {"classParallelTests"})
public class V2CPLookupTest {

  // Principal type for group bindings. With a group name it gives principal strings such as
  // Group:admins, which match the JSON in the expected bindings below.
  public static final String GROUP_TYPE = "Group";

  public static final String USER_ADMINISTRATOR = "administrator";
  public static final String GROUP_ADMINS = "admins";

  // Member of the admins group only, with no direct binding, so any access it has comes through
  // that group.
  public static final String USER_IN_ADMINS_GROUP = "user_in_admins_group";

  public static final String GROUP_INVESTING_DEVS = "investing_devs";
  public static final String USER_INVESTING_DEVELOPER = "investing_developer";
  public static final String USER_INVESTING_ADMIN = "investing_admin";

  public static final String GROUP_PAYROLL_DEVS = "payroll_devs";
  public static final String USER_PAYROLL_DEVELOPER = "payroll_developer";

  // Belongs to both investing_devs and payroll_devs and has no direct bindings, so every resource
  // it sees is inherited from those two groups.
  public static final String USER_INVESTING_PAYROLL_DEVELOPER = "investing_payroll_developer";

  // special_developer has direct literal topic bindings and no group. investing_special_developer
  // has direct bindings and is also in investing_devs.
  public static final String USER_SPECIAL_DEVELOPER = "special_developer";
  public static final String USER_INVESTING_SPECIAL_DEVELOPER = "investing_special_developer";

  private static final String BROKER_USER = "kafka";
  public static final String ALICE = "alice";
  public static final String BOB = "bob";

  // Scopes under the Kafka cluster id kafka1. Bindings here are kept apart from those at
  // kafkaClusterScope, so lookups at the local scope must not return them.
  private static final Scope EXTERNAL_KAFKA_CLUSTER_SCOPE = Scope.kafkaClusterScope("kafka1");

  // ksql1 nested under kafka1. It holds KsqlCluster bindings for investing_devs and
  // investing_special_developer.
  private static final Scope EXTERNAL_KSQL_CLUSTER_SCOPE =
      new Scope.Builder()
          .withKafkaCluster("kafka1")
          .withCluster("ksql-cluster", "ksql1")
          .build();

  private static final Scope EXTERNAL_CONNECT_CLUSTER_SCOPE =
      new Scope.Builder()
          .withKafkaCluster("kafka1")
          .withCluster("connect-cluster", "connect1")
          .build();

  private static final Scope EXTERNAL_SR_CLUSTER_SCOPE =
      new Scope.Builder()
          .withKafkaCluster("kafka1")
          .withCluster("schema-registry-cluster", "sr1")
          .build();

  // Holds HIGH_VOLUME_COUNT one-topic ResourceOwner bindings. It checks that listing the bindings
  // at a scope copes with a large result.
  private static final Scope HIGH_VOLUME_SCOPE = Scope.kafkaClusterScope("high-volume");
  private static final int HIGH_VOLUME_COUNT = 1000;

  private static LdapServer ldapServer;
  private static LdapCrud ldapCrud;
  private static RbacClusters rbacClusters;
  private static int actualMdsPort;
  // Scope of the running Kafka cluster, wrapped for the REST client. Its id is only known once the
  // clusters have started.
  private static MdsScope kafkaClusterScope;

  // Client authenticated as the administrator. It is shared by tests that look up other
  // principals.
  private static V2RbacRestApi userAdminRbacRestApi;

  @BeforeClass
  public static void setupClass() throws Exception {
    // Starts with no users. setupUsersAndGroups creates them later through ldapCrud.
    ldapServer = LdapServer.defaultServerNoUsers().start();

    final int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    // Cluster config that points authentication at this LDAP port and names kafka as the broker
    // user.
    RbacClusters.Config config = justLDAPv1v2(actualLdapPort, BROKER_USER);

    rbacClusters = new RbacClusters(config);

    final String clusterId = rbacClusters.kafkaClusterId();
    // kafkaClusterScope and actualMdsPort must be set before setupUsersAndGroups. That method
    // binds roles at this scope and builds its client on this port.
    kafkaClusterScope = new MdsScope(Scope.kafkaClusterScope(clusterId));
    actualMdsPort = lookupActualMdsPort(rbacClusters);

    userAdminRbacRestApi = setupUsersAndGroups(rbacClusters);

    // MDS may not accept connections yet. This polls the role-names endpoint for up to 30 seconds,
    // treating a ConnectException as not ready, so no test starts before the service answers.
    Awaitility.given().ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> userAdminRbacRestApi.getRoleNames().execute().isSuccessful());
  }

  @AfterClass
  public static void teardownClass() {
    // Stops LDAP, shuts the clusters down and returns the MDS port recorded in setupClass.
    ldapServer.stop();
    rbacClusters.shutdown();
    releasePort(actualMdsPort);
  }

  // Renders a principal as type:name, so alice becomes User:alice. The REST calls and the expected
  // sets use this form.
  private static String userPrincipalName(String username) {
    return new KafkaPrincipal("User", username).toString();
  }

  private static String groupPrincipalName(String groupName) {
    return new KafkaPrincipal(GROUP_TYPE, groupName).toString();
  }

  // Reads the static ldapCrud, kafkaClusterScope and actualMdsPort, so it only works after
  // setupClass has set them. The rbacClusters parameter receives the role assignments. It creates
  // eight users and three groups, assigns every binding the tests expect, and returns a client
  // built with the administrator name passed as both credentials.
  public static V2RbacRestApi setupUsersAndGroups(RbacClusters rbacClusters)
      throws Exception {
    List<String> usernames = Arrays.asList(
        USER_ADMINISTRATOR,
        USER_IN_ADMINS_GROUP,
        USER_INVESTING_ADMIN,
        USER_INVESTING_DEVELOPER,
        USER_PAYROLL_DEVELOPER,
        USER_INVESTING_PAYROLL_DEVELOPER,
        USER_SPECIAL_DEVELOPER,
        USER_INVESTING_SPECIAL_DEVELOPER);
    ldapCrud.createUsers(usernames);
    List<String> groupNames = Arrays.asList(GROUP_ADMINS, GROUP_INVESTING_DEVS, GROUP_PAYROLL_DEVS);
    ldapCrud.createGroups(groupNames);

    // Memberships: admins has user_in_admins_group; investing_devs has three users; payroll_devs
    // has two. investing_payroll_developer is the user in both developer groups.
    ldapCrud.groupUsers(GROUP_ADMINS, USER_IN_ADMINS_GROUP);
    ldapCrud.groupUsers(GROUP_INVESTING_DEVS,
        USER_INVESTING_DEVELOPER, USER_INVESTING_PAYROLL_DEVELOPER, USER_INVESTING_SPECIAL_DEVELOPER);
    ldapCrud.groupUsers(GROUP_PAYROLL_DEVS, USER_PAYROLL_DEVELOPER, USER_INVESTING_PAYROLL_DEVELOPER);

    // UserAdmin at all five scopes lets the administrator client read bindings at the local
    // cluster and at each kafka1 scope.
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", kafkaClusterScope.scope(),
        Collections.emptySet());

    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_KAFKA_CLUSTER_SCOPE,
        Collections.emptySet());

    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_KSQL_CLUSTER_SCOPE,
        Collections.emptySet());

    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_CONNECT_CLUSTER_SCOPE,
        Collections.emptySet());

    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_SR_CLUSTER_SCOPE,
        Collections.emptySet());

    V2RbacRestApi rbacRestApi = V2RbacRetrofitFactory
        .build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
            USER_ADMINISTRATOR, USER_ADMINISTRATOR);

    // A literal * on Topic covers every topic name, so a ResourceOwner lookup on any topic, for
    // example billing-paid, returns the administrator and admins.
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "ResourceOwner", kafkaClusterScope.scope(),
        Collections.singleton(new ResourcePattern("Topic", "*", PatternType.LITERAL)));
    rbacClusters.assignRole(GROUP_TYPE, GROUP_ADMINS, "ResourceOwner", kafkaClusterScope.scope(),
        Collections.singleton(new ResourcePattern("Topic", "*", PatternType.LITERAL)));
    // PREFIXED investing- matches names that start with investing-, such as investing-gold or
    // investing- itself, but not the bare name investing.
    rbacClusters.assignRole("User", USER_INVESTING_ADMIN, "ResourceOwner", kafkaClusterScope.scope(),
        Collections.singleton(
            new ResourcePattern("Topic", "investing-", PatternType.PREFIXED)));

    // investing_devs get DeveloperRead on investing- topics locally and on every KsqlCluster in
    // the ksql1 scope. payroll_devs get the same pattern locally for payroll- and on the connect1
    // scope for Connectors.
    rbacClusters.assignRole(GROUP_TYPE, GROUP_INVESTING_DEVS, "DeveloperRead",
        kafkaClusterScope.scope(),
        Collections.singleton(
            new ResourcePattern("Topic", "investing-", PatternType.PREFIXED)));
    rbacClusters.assignRole(GROUP_TYPE, GROUP_INVESTING_DEVS, "DeveloperRead",
        EXTERNAL_KSQL_CLUSTER_SCOPE,
        Collections.singleton(
            new ResourcePattern("KsqlCluster", "*", PatternType.LITERAL)));
    rbacClusters.assignRole(GROUP_TYPE, GROUP_PAYROLL_DEVS, "DeveloperRead",
        kafkaClusterScope.scope(),
        Collections.singleton(
            new ResourcePattern("Topic", "payroll-", PatternType.PREFIXED)));
    rbacClusters.assignRole(GROUP_TYPE, GROUP_PAYROLL_DEVS, "DeveloperRead",
        EXTERNAL_CONNECT_CLUSTER_SCOPE,
        Collections.singleton(
            new ResourcePattern("Connector", "*", PatternType.LITERAL)));

    // Four literal topics and no prefix, so investing-stocks matches but investing-gold does not.
    // These four patterns are the 4 leaves expected for this user at the local scope.
    rbacClusters.assignRole("User", USER_SPECIAL_DEVELOPER, "DeveloperRead",
        kafkaClusterScope.scope(),
        Stream.of(
            new ResourcePattern("Topic", "billing-invoices", PatternType.LITERAL),
            new ResourcePattern("Topic", "payroll-texas", PatternType.LITERAL),
            new ResourcePattern("Topic", "investing-stocks", PatternType.LITERAL),
            new ResourcePattern("Topic", "investing-bonds", PatternType.LITERAL)
        ).collect(Collectors.toSet())
    );
    rbacClusters.assignRole("User", USER_SPECIAL_DEVELOPER, "DeveloperRead",
        EXTERNAL_SR_CLUSTER_SCOPE,
        Collections.singleton(
            new ResourcePattern("Subject", "*", PatternType.LITERAL)));
    // One literal topic locally plus the ksql1 and sr1 scopes. With the local cluster, this user's
    // bindings span three scopes.
    rbacClusters.assignRole("User", USER_INVESTING_SPECIAL_DEVELOPER, "DeveloperRead",
        kafkaClusterScope.scope(),
        Stream.of(
            new ResourcePattern("Topic", "billing-invoices", PatternType.LITERAL)
        ).collect(Collectors.toSet()));
    rbacClusters.assignRole("User", USER_INVESTING_SPECIAL_DEVELOPER, "DeveloperRead",
        EXTERNAL_KSQL_CLUSTER_SCOPE,
        Collections.singleton(
            new ResourcePattern("KsqlCluster", "*", PatternType.LITERAL)));
    rbacClusters.assignRole("User", USER_INVESTING_SPECIAL_DEVELOPER, "DeveloperRead",
        EXTERNAL_SR_CLUSTER_SCOPE,
        Collections.singleton(
            new ResourcePattern("Subject", "*", PatternType.LITERAL)));

    // One ResourceOwner binding per synthetic user, each on its own literal topic. This puts 1000
    // such bindings in HIGH_VOLUME_SCOPE before the two added below.
    for (int i = 0; i < HIGH_VOLUME_COUNT; i++) {
      rbacClusters.assignRole("User",
          "high-volume-user-" + i,
          "ResourceOwner",
          HIGH_VOLUME_SCOPE,
          Collections.singleton(
              new ResourcePattern("Topic", "high-volume-topic-" + i,
                  PatternType.LITERAL)));
    }

    // Gives the admins group UserAdmin at the high-volume scope. Through that group,
    // user_in_admins_group can read that scope in the performance test.
    rbacClusters.assignRole(GROUP_TYPE, GROUP_ADMINS, "UserAdmin", HIGH_VOLUME_SCOPE,
        Collections.emptySet());
    rbacClusters.assignRole("User", USER_INVESTING_ADMIN, "ResourceOwner", HIGH_VOLUME_SCOPE,
        Collections.singleton(
            new ResourcePattern("Topic", "*", PatternType.LITERAL)));

    return rbacRestApi;
  }

  // Runs the call, requires HTTP 200, and compares the returned principal names as a set, so the
  // order of the response does not matter.
  private void verifyLookupReturnedPrincipalNames(Call<List<String>> request,
      Set<String> expected)
      throws Exception {
    Response<List<String>> response = request.execute();
    Assert.assertEquals(response.code(), 200);
    List<String> results = response.body();
    Set<String> resultSet = new HashSet<>(results);
    Assert.assertEquals(resultSet, expected);
  }

  // Role lookups at the local scope with no resource. A principal is returned if it holds the role
  // there with any pattern. UserAdmin returns only the administrator, because admins holds
  // UserAdmin only on the high-volume scope. No one holds DeveloperWrite. The four DeveloperRead
  // holders each have local topic patterns.
  @DataProvider(parallel = true)
  public static Object[][] noResourceLookups() {
    return new Object[][]{
        {"UserAdmin", Utils.mkSet(userPrincipalName(USER_ADMINISTRATOR))},
        {"DeveloperWrite", Utils.mkSet()},
        {"DeveloperRead", Utils
            .mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER),
                userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER),
                groupPrincipalName(GROUP_PAYROLL_DEVS),
                groupPrincipalName(GROUP_INVESTING_DEVS))
        },
    };
  }

  @Test(dataProvider = "noResourceLookups")
  public void test_noResourceLookups(String roleName, Set<String> expected)
      throws Exception {
    verifyLookupReturnedPrincipalNames(
        userAdminRbacRestApi.getPrincipalsWithRole(roleName, kafkaClusterScope),
        expected);
  }

  // Worked matches: investing-gold fits only the investing- prefix of investing_devs.
  // investing-stocks also hits special_developer's literal. investing has no dash, so it fits
  // nothing. billing-paid fits the two * owners, while investing_admin's prefix and the
  // billing-invoices literals miss it.
  @DataProvider(parallel = true)
  public static Object[][] topicLookups() {
    return new Object[][]{
        {"DeveloperRead", "billing-invoices", Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER),
            userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER))},
        {"DeveloperRead", "investing-gold", Utils.mkSet(groupPrincipalName(GROUP_INVESTING_DEVS))},
        {"DeveloperRead", "investing-stocks",
            Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER),
                groupPrincipalName(GROUP_INVESTING_DEVS))},
        {"DeveloperRead", "investing-", Utils.mkSet(groupPrincipalName(GROUP_INVESTING_DEVS))},
        {"DeveloperRead", "investing", Utils.mkSet()},
        {"ResourceOwner", "billing-paid", Utils.mkSet(userPrincipalName(USER_ADMINISTRATOR),
            groupPrincipalName(GROUP_ADMINS))},
        {"DeveloperRead", "billing-paid", Utils.mkSet()},
    };
  }

  //Check when they need a resource pattern and specify the cluster correctly
  @Test(dataProvider = "topicLookups")
  public void test_topicLookups(String roleName, String topicName,
      Set<String> expected) throws Exception {
    verifyLookupReturnedPrincipalNames(
        userAdminRbacRestApi.getPrincipalsWithRoleOnResource(roleName, "Topic", topicName,
            kafkaClusterScope),
        expected);
  }

  // Each row has a user, the principals its local bindings come from, and the total pattern count.
  // investing_payroll_developer inherits payroll- and investing- (2). special_developer has its
  // four literals (4). investing_special_developer has billing-invoices plus investing- from its
  // group (2). Bindings on the kafka1 scopes are not counted.
  @DataProvider(parallel = true)
  public static Object[][] resourcesForPrincipal() {
    return new Object[][]{
        {USER_INVESTING_PAYROLL_DEVELOPER,
            Utils.mkSet(groupPrincipalName(GROUP_PAYROLL_DEVS),
                groupPrincipalName(GROUP_INVESTING_DEVS)), 2},
        {USER_SPECIAL_DEVELOPER, Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER)), 4},
        {USER_INVESTING_SPECIAL_DEVELOPER,
            Utils.mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER),
                groupPrincipalName(GROUP_INVESTING_DEVS)), 2},
    };
  }

  @Test(dataProvider = "resourcesForPrincipal")
  public void test_getResourcesForPrincipal(String principal,
      Set<String> principalsWithResources, Integer leaves)
      throws Exception {
    // The body maps each source principal, the user itself or one of its groups, to role name and
    // then to patterns at the queried scope.
    Response<Map<String, Map<String, List<ResourcePattern>>>> response =
        userAdminRbacRestApi
            .getResourcesForPrincipal(userPrincipalName(principal),
                kafkaClusterScope)
            .execute();
    Assert.assertEquals(200, response.code());
    Map<String, Map<String, List<ResourcePattern>>> results = response.body();
    // Groups appear as keys only through LDAP membership. For example, investing_payroll_developer
    // yields both group keys and no key of its own.
    Assert.assertEquals(principalsWithResources, results.keySet());

    // Checks each source principal's entry against the per-role endpoint, so the two views must
    // agree list for list.
    for (String principalWithResources : results.keySet()) {
      Response<List<String>> response2 =
          userAdminRbacRestApi
              .getRoleNamesForPrincipal(principalWithResources,
                  kafkaClusterScope)
              .execute();
      Assert.assertEquals(200, response2.code());
      List<String> roleNames = response2.body();
      for (String roleName : roleNames) {
        Response<List<ResourcePattern>> response3 =
            userAdminRbacRestApi
                .getRoleResourcesForPrincipal(principalWithResources, roleName,
                    kafkaClusterScope)
                .execute();
        Assert.assertEquals(200, response3.code());
        List<ResourcePattern> bindings = response3.body();
        Assert.assertEquals(bindings, results.get(principalWithResources).get(roleName));
      }
    }
    // Counts every pattern across all principals and roles. special_developer has one role with
    // four topics, which gives 4.
    Assert.assertEquals((long) leaves,
        results.values()
            .stream()
            .mapToInt(m -> m.values().stream().mapToInt(List::size).sum())
            .sum());
  }

  // Each row maps the kafka1 scopes where the user has bindings, directly or through a group, to
  // principal names. The test uses the map keys as the expected external scopes.
  @DataProvider
  public static Object[][] rolebindingsForAllKnownClusters() {
    return new Object[][]{
        {USER_INVESTING_DEVELOPER, ImmutableMap.of(
            EXTERNAL_KSQL_CLUSTER_SCOPE, mkSet(userPrincipalName(USER_INVESTING_DEVELOPER))
        )},
        {USER_PAYROLL_DEVELOPER, ImmutableMap.of(
            EXTERNAL_CONNECT_CLUSTER_SCOPE, mkSet(userPrincipalName(USER_PAYROLL_DEVELOPER))
        )},
        {USER_SPECIAL_DEVELOPER, ImmutableMap.of(
            EXTERNAL_SR_CLUSTER_SCOPE, mkSet(userPrincipalName((USER_SPECIAL_DEVELOPER)))
        )},
        {USER_INVESTING_SPECIAL_DEVELOPER, ImmutableMap.of(
            EXTERNAL_KSQL_CLUSTER_SCOPE, mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER)),
            EXTERNAL_SR_CLUSTER_SCOPE, mkSet(userPrincipalName(USER_ADMINISTRATOR))
        )},
    };
  }

  @Test(dataProvider = "rolebindingsForAllKnownClusters")
  public void test_rolebindingsForAllKnownClusters(String principal, Map<Scope,
      Map<MdsScope, Set<String>>> scopesAndPrincipals) throws Exception {
    // Client authenticated as the principal itself, so the call looks up its own bindings.
    V2RbacRestApi selfRbacRestApi = V2RbacRetrofitFactory
        .build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, principal, principal);

    // Null is passed as the cluster type, and the expected sets mix ksql, connect and schema
    // registry scopes, so no type filter is expected here.
    Response<List<ScopeRoleBindingMapping>> response = selfRbacRestApi
        .rolebindingsForKnownClusters(userPrincipalName(principal), null).execute();

    Assert.assertEquals(200, response.code());

    // Expect one scope for each cluster of this principal has role bindings in, 
    // plus the underlying Kafka cluster. 
    Set<Scope> expectedScopes = new HashSet<>(scopesAndPrincipals.keySet());
    expectedScopes.add(kafkaClusterScope.scope());

    List<ScopeRoleBindingMapping> results = response.body();
    // The size check catches missing scopes, since the loop below only checks membership. For
    // example, investing_special_developer expects ksql1, sr1 and the local cluster: 3 scopes.
    Assert.assertEquals(results.size(), expectedScopes.size(),
        String.format("Expected %s scope(s) for '%s' principal, but got %s scope(s)",
            expectedScopes.size(), principal, results.size()));

    for (ScopeRoleBindingMapping scopeRoleBindingMapping : results) {
      Scope scope = scopeRoleBindingMapping.scope().scope();
      Assert.assertTrue(expectedScopes.contains(scope),
          String.format("Returned %s scope not expected for '%s' principal", scope, principal));
      if (scope == kafkaClusterScope.scope()) {
        Assert.assertEquals(scopesAndPrincipals.get(scope),
            scopeRoleBindingMapping.rolebindings().keySet());
      }
    }
  }

  // Each row filters one user by one cluster type. investing_special_developer filtered to
  // KAFKA_CLUSTER lists no kafka1 scope, because its kafka1 bindings sit on the ksql1 and sr1
  // scopes, not on kafka1 alone.
  @DataProvider(parallel = true)
  public static Object[][] rolebindingsForSpecificClusterType() {
    return new Object[][]{
        {USER_INVESTING_DEVELOPER, ClusterType.KSQL_CLUSTER,
            ImmutableSet.of(EXTERNAL_KSQL_CLUSTER_SCOPE)},
        {USER_PAYROLL_DEVELOPER, ClusterType.CONNECT_CLUSTER,
            ImmutableSet.of(EXTERNAL_CONNECT_CLUSTER_SCOPE)},
        {USER_SPECIAL_DEVELOPER, ClusterType.SCHEMA_REGISTRY_CLUSTER,
            ImmutableSet.of(EXTERNAL_SR_CLUSTER_SCOPE)},
        {USER_INVESTING_SPECIAL_DEVELOPER, ClusterType.KAFKA_CLUSTER, Collections.emptySet()},
    };
  }

  @Test(dataProvider = "rolebindingsForSpecificClusterType")
  public void test_rolebindingsForSpecificClusterType(String principal, ClusterType clusterType,
      Set<Scope> scopes) throws Exception {
    V2RbacRestApi selfRbacRestApi = V2RbacRetrofitFactory
        .build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, principal, principal);

    Response<List<ScopeRoleBindingMapping>> response = selfRbacRestApi
        .rolebindingsForKnownClusters(userPrincipalName(principal), clusterType).execute();

    Assert.assertEquals(200, response.code());

    // Copied into a HashSet because the provider passes ImmutableSet or emptySet, which would
    // reject the add below.
    Set<Scope> expectedScopes = new HashSet<>(scopes);

    // If filter for 'kafkaCluster' is applied, include the underlying Kafka scope.
    if (clusterType == ClusterType.KAFKA_CLUSTER) {
      expectedScopes.add(kafkaClusterScope.scope());
    }

    List<ScopeRoleBindingMapping> results = response.body();
    // For the KAFKA_CLUSTER row this expects exactly one scope, the local cluster. For the other
    // rows it expects exactly the single listed external scope.
    Assert.assertEquals(results.size(), expectedScopes.size(),
        String.format("Expected %s scope(s) for '%s' principal, but got %s scope(s)",
            expectedScopes.size(), principal, results.size()));

    for (ScopeRoleBindingMapping scopeRoleBindingMapping : results) {
      Scope scope = scopeRoleBindingMapping.scope().scope();
      Assert.assertTrue(expectedScopes.contains(scope),
          String.format("Returned %s scope not expected for '%s' principal", scope, principal));
    }
  }

  // Parses a JSON array of role bindings with the MDS Jackson module registered. On a
  // JsonProcessingException it prints the trace and returns null, and the callers below stream the
  // result directly.
  private static List<RoleBinding> roleBindingsFromJson(String jsonString) {
    ObjectMapper om = new ObjectMapper();
    om.registerModule(new MdsJacksonModule());
    try {
      return om.readValue(jsonString, new TypeReference<List<RoleBinding>>() {
      });
    } catch (JsonProcessingException e) {
      e.printStackTrace();
      return null;
    }
  }

  @DataProvider(parallel = true)
  public static Object[][] managedNonResourceRoleBindingsAtScope() {
    // Expected bindings at the local scope, one object per principal and role, listed in
    // principal-then-role order. The test compares lists in order with the response. The cluster
    // id is read from rbacClusters, so this provider depends on setupClass.
    List<RoleBinding> kafkaRoleBindings =
        roleBindingsFromJson(
            "["
                + "{\"principal\":\"Group:admins\",\"role\":\"ResourceOwner\",\"scope\":{\"clusters\":{\"kafka-cluster\":\""
                + rbacClusters.kafkaClusterId() + "\"}},"
                + "\"resources\":[{\"resourceType\":\"Topic\",\"name\":\"*\",\"patternType\":\"LITERAL\"}]},"
                + "{\"principal\":\"Group:investing_devs\",\"role\":\"DeveloperRead\",\"scope\":{\"clusters\":{\"kafka-cluster\":\""
                + rbacClusters.kafkaClusterId() + "\"}},"
                + "\"resources\":[{\"resourceType\":\"Topic\",\"name\":\"investing-\",\"patternType\":\"PREFIXED\"}]},"
                + "{\"principal\":\"Group:payroll_devs\",\"role\":\"DeveloperRead\",\"scope\":{\"clusters\":{\"kafka-cluster\":\""
                + rbacClusters.kafkaClusterId() + "\"}},"
                + "\"resources\":[{\"resourceType\":\"Topic\",\"name\":\"payroll-\",\"patternType\":\"PREFIXED\"}]},"
                + "{\"principal\":\"User:administrator\",\"role\":\"ResourceOwner\","
                + "\"scope\":{\"clusters\":{\"kafka-cluster\":\"" + rbacClusters
                .kafkaClusterId() + "\"}},"
                + "\"resources\":[{\"resourceType\":\"Topic\",\"name\":\"*\",\"patternType\":\"LITERAL\"}]},"
                + "{\"principal\":\"User:administrator\",\"role\":\"UserAdmin\",\"scope\":{\"clusters\":"
                + "{\"kafka-cluster\":\""
                + rbacClusters.kafkaClusterId() + "\"}},"
                + "\"resources\":[]},"
                + "{\"principal\":\"User:investing_admin\",\"role\":\"ResourceOwner\","
                + "\"scope\":{\"clusters\":{\"kafka-cluster\":\"" + rbacClusters.kafkaClusterId()
                + "\"}},"
                + "\"resources\":[{\"resourceType\":\"Topic\",\"name\":\"investing-\","
                + "\"patternType\":\"PREFIXED\"}]},"
                + "{\"principal\":\"User:investing_special_developer\",\"role\":\"DeveloperRead\","
                + "\"scope\":{\"clusters\":{\"kafka-cluster\":\"" + rbacClusters.kafkaClusterId()
                + "\"}},"
                + "\"resources\":[{\"resourceType\":\"Topic\",\"name\":\"billing-invoices\","
                + "\"patternType\":\"LITERAL\"}]},"
                + "{\"principal\":\"User:special_developer\",\"role\":\"DeveloperRead\","
                + "\"scope\":{\"clusters\":{\"kafka-cluster\":\"" + rbacClusters.kafkaClusterId()
                + "\"}},"
                + "\"resources\":[{\"resourceType\":\"Topic\",\"name\":\"payroll-texas\","
                + "\"patternType\":\"LITERAL\"},"
                + "{\"resourceType\":\"Topic\",\"name\":\"billing-invoices\","
                + "\"patternType\":\"LITERAL\"},"
                + "{\"resourceType\":\"Topic\",\"name\":\"investing-stocks\","
                + "\"patternType\":\"LITERAL\"},"
                + "{\"resourceType\":\"Topic\",\"name\":\"investing-bonds\","
                + "\"patternType\":\"LITERAL\"}]}]");

    // At the bare kafka1 scope only the administrator's UserAdmin is expected. Bindings on the
    // nested ksql1, connect1 and sr1 scopes do not show up here.
    List<RoleBinding> externalKafkaRoleBindings =
        roleBindingsFromJson(
            "[{\"principal\":\"User:administrator\",\"role\":\"UserAdmin\","
                + "\"scope\":{\"clusters\":{\"kafka-cluster\":\"kafka1\"}},"
                + "\"resources\":[]}]");

    // Two DeveloperRead bindings and the administrator's UserAdmin on ksql1, again in
    // principal-then-role order.
    List<RoleBinding> externalKsqlRoleBindings =
        roleBindingsFromJson(
            "["
                + "{\"principal\":\"Group:investing_devs\",\"role\":\"DeveloperRead\",\"scope\":{\"clusters\":"
                + "{\"kafka-cluster\":\"kafka1\",\"ksql-cluster\":\"ksql1\"}},"
                + "\"resources\":[{\"resourceType\":\"KsqlCluster\",\"name\":\"*\",\"patternType\":\"LITERAL\"}]},"

                + "{\"principal\":\"User:administrator\",\"role\":\"UserAdmin\","
                + "\"scope\":{\"clusters\":{\"kafka-cluster\":\"kafka1\",\"ksql-cluster\":\"ksql1\"}},"
                + "\"resources\":[]},"

                + "{\"principal\":\"User:investing_special_developer\",\"role\":\"DeveloperRead\","
                + "\"scope\":{\"clusters\":{\"kafka-cluster\":\"kafka1\",\"ksql-cluster\":\"ksql1\"}},"
                + "\"resources\":[{\"resourceType\":\"KsqlCluster\",\"name\":\"*\",\"patternType\":\"LITERAL\"}]}"
                + "]");

    // Every expected binding is wrapped with the flag true. Users without UserAdmin at the local
    // scope still get 200, but with an empty list, even when they hold other local bindings.
    return new Object[][]{
        {
            USER_ADMINISTRATOR,
            kafkaClusterScope.scope(),
            200,
            kafkaRoleBindings.stream().map(rb -> new ManagedRoleBinding(rb, true)).collect(
                Collectors.toList())
        },
        {
            USER_ADMINISTRATOR,
            EXTERNAL_KAFKA_CLUSTER_SCOPE,
            200,
            externalKafkaRoleBindings.stream().map(rb -> new ManagedRoleBinding(rb, true)).collect(
                Collectors.toList())
        },
        {
            USER_ADMINISTRATOR,
            EXTERNAL_KSQL_CLUSTER_SCOPE,
            200,
            externalKsqlRoleBindings.stream().map(rb -> new ManagedRoleBinding(rb, true)).collect(
                Collectors.toList())
        },
        {USER_IN_ADMINS_GROUP, kafkaClusterScope.scope(), 200,
            Collections.emptyList()},
        {USER_INVESTING_ADMIN, kafkaClusterScope.scope(), 200,
            Collections.emptyList()},
        {USER_SPECIAL_DEVELOPER, kafkaClusterScope.scope(), 200,
            Collections.emptyList()},
        {USER_INVESTING_DEVELOPER, kafkaClusterScope.scope(), 200,
            Collections.emptyList()},
    };
  }

  @Test(dataProvider = "managedNonResourceRoleBindingsAtScope")
  public void test_managedNonResourceRoleBindingsAtScope(String principal, Scope targetScope,
      Integer httpCode, List<ManagedRoleBinding> expectedBindings) throws Exception {
    // The client is built as the row's principal, so the result reflects that user's own rights at
    // the target scope.
    V2RbacRestApi selfRbacRestApi =
        V2RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, principal,
            principal);
    Response<List<ManagedRoleBinding>> response = selfRbacRestApi
        .managedNonResourceRoleBindingsAtScope(new MdsScope(targetScope)).execute();
    // The code is asserted first, and the body is compared only on success, so a row with a
    // non-2xx code would skip the list check.
    Assert.assertEquals(httpCode.intValue(), response.code());
    ObjectMapper om = new ObjectMapper();
    om.registerModule(new MdsJacksonModule());
    if (response.isSuccessful()) {
      List<ManagedRoleBinding> result = response.body();
      // The actual list is serialized into the failure message, so a mismatch shows the JSON
      // needed to update the expected strings.
      Assert.assertEquals(result, expectedBindings, "Expected JSON: " + om.writeValueAsString(result)
          + "\n");
    }
  }

  @Test()
  public void test_managedNonResourceRoleBindingsAtScopePerformanceClusterRole() throws Exception {
    // This user has no direct binding. Its UserAdmin at HIGH_VOLUME_SCOPE comes only through the
    // admins group.
    V2RbacRestApi rbacRestApi =
        V2RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
            "user_in_admins_group", "user_in_admins_group");
    Response<List<ManagedRoleBinding>> response = rbacRestApi
        .managedNonResourceRoleBindingsAtScope(new MdsScope(HIGH_VOLUME_SCOPE)).execute();
    Assert.assertEquals(200, response.code());
    List<ManagedRoleBinding> result = response.body();
    // The check is at least, not exactly, because the scope also holds investing_admin's
    // ResourceOwner binding and the admins group's UserAdmin, and the response may include them.
    Assert.assertTrue(result.size() >= HIGH_VOLUME_COUNT);
  }

  // Rows with a target scope and the scopes allowed in the reply. The investing_special_developer
  // row allows only an empty Scope. The last two rows are identical.
  @DataProvider(parallel = true)
  public static Object[][] rolebindingsForPrincipalInScope() {
    return new Object[][]{
        {USER_INVESTING_DEVELOPER, EXTERNAL_KSQL_CLUSTER_SCOPE,
            mkSet(EXTERNAL_KSQL_CLUSTER_SCOPE)},
        {USER_PAYROLL_DEVELOPER, EXTERNAL_CONNECT_CLUSTER_SCOPE,
            mkSet(EXTERNAL_CONNECT_CLUSTER_SCOPE)},
        {USER_SPECIAL_DEVELOPER, EXTERNAL_SR_CLUSTER_SCOPE, mkSet(EXTERNAL_SR_CLUSTER_SCOPE)},
        {USER_INVESTING_SPECIAL_DEVELOPER, EXTERNAL_KAFKA_CLUSTER_SCOPE, mkSet(
            new Scope.Builder().build()
        )},
        {USER_INVESTING_DEVELOPER, EXTERNAL_KAFKA_CLUSTER_SCOPE,
            mkSet(EXTERNAL_KSQL_CLUSTER_SCOPE, kafkaClusterScope.scope())},
        {USER_INVESTING_DEVELOPER, EXTERNAL_KAFKA_CLUSTER_SCOPE,
            mkSet(EXTERNAL_KSQL_CLUSTER_SCOPE, kafkaClusterScope.scope())},
    };
  }

  @Test(dataProvider = "rolebindingsForPrincipalInScope")
  public void test_rolebindingsForPrincipalInScope(String principal, Scope targetScope,
      Set<Scope> expectedScopes) throws Exception {
    V2RbacRestApi selfRbacRestApi = V2RbacRetrofitFactory
        .build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, principal, principal);

    Response<List<ScopeRoleBindingMapping>> response = selfRbacRestApi
        .rolebindingsForPrincipalInScope(userPrincipalName(principal), new MdsScope(targetScope))
        .execute();

    Assert.assertEquals(200, response.code());

    List<ScopeRoleBindingMapping> result = response.body();
    // Only membership is checked, so an empty result also passes, and not every expected scope has
    // to appear.
    for (ScopeRoleBindingMapping mapping : result) {
      Assert.assertTrue(expectedScopes.contains(mapping.scope().scope()),
          String.format("Returned %s scope not expected for '%s' principal", mapping.scope().scope(),
              principal));
    }
  }

  // Same rows as test_getResourcesForPrincipal, but the lookup is made with the principal's own
  // credentials.
  @Test(dataProvider = "resourcesForPrincipal")
  public void test_getResourcesForSelf(String principal, Set<String> principalsWithResources,
      Integer leaves) throws Exception {
    V2RbacRestApi selfRbacRestApi = V2RbacRetrofitFactory
        .build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, principal, principal);

    Response<Map<String, Map<String, List<ResourcePattern>>>> response =
        selfRbacRestApi
            .getResourcesForPrincipal(userPrincipalName(principal),
                kafkaClusterScope)
            .execute();
    Assert.assertEquals(200, response.code());
    Map<String, Map<String, List<ResourcePattern>>> results = response.body();
    Assert.assertEquals(principalsWithResources, results.keySet());

    for (String principalWithResources : results.keySet()) {
      // Reference data comes from the administrator client, so the user's own view must match the
      // admin's view. The codes of these reference calls are not asserted.
      List<String> roleNames = userAdminRbacRestApi
          .getRoleNamesForPrincipal(principalWithResources,
              kafkaClusterScope)
          .execute()
          .body();
      for (String roleName : roleNames) {
        List<ResourcePattern> bindings = userAdminRbacRestApi
            .getRoleResourcesForPrincipal(principalWithResources, roleName, kafkaClusterScope)
            .execute()
            .body();
        Assert.assertEquals(bindings, results.get(principalWithResources).get(roleName));
      }
    }
    Assert.assertEquals((long) leaves,
        results.values()
            .stream()
            .mapToInt(m -> m.values().stream().mapToInt(List::size).sum())
            .sum());
  }

  // Reuses the resourcesForPrincipal rows only for their user names. The expected sets and leaf
  // counts are not read.
  @Test(dataProvider = "resourcesForPrincipal")
  public void test_getResourcesForOthersBlocked(String principal,
      Set<String> principalsWithResources,
      Integer leaves) throws Exception {
    // payroll_developer holds no UserAdmin binding, and every row names another user, so each
    // lookup is expected to be refused with 403.
    V2RbacRestApi blockedRbacRestApi = V2RbacRetrofitFactory
        .build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_PAYROLL_DEVELOPER,
            USER_PAYROLL_DEVELOPER);

    Response<Map<String, Map<String, List<ResourcePattern>>>> response =
        blockedRbacRestApi
            .getResourcesForPrincipal(userPrincipalName(principal),
                kafkaClusterScope)
            .execute();
    Assert.assertEquals(403, response.code());

  }

  @Test()
  public void test_getResourcesForGroupBlocked()
      throws Exception {
    V2RbacRestApi blockedRbacRestApi = V2RbacRetrofitFactory
        .build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_PAYROLL_DEVELOPER,
            USER_PAYROLL_DEVELOPER);

    // payroll_developer is a member of payroll_devs, yet looking up that group's resources is
    // still expected to return 403.
    Response<Map<String, Map<String, List<ResourcePattern>>>> response =
        blockedRbacRestApi
            .getResourcesForPrincipal(groupPrincipalName(GROUP_PAYROLL_DEVS),
                kafkaClusterScope)
            .execute();
    Assert.assertEquals(403, response.code());
  }

  @Test()
  public void test_getResourcesForGroupAllowedForAdmin()
      throws Exception {
    V2RbacRestApi blockedRbacRestApi = V2RbacRetrofitFactory
        .build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_ADMINISTRATOR,
            USER_ADMINISTRATOR);

    String group = groupPrincipalName(GROUP_PAYROLL_DEVS);
    Response<Map<String, Map<String, List<ResourcePattern>>>> response =
        blockedRbacRestApi
            .getResourcesForPrincipal(group, kafkaClusterScope)
            .execute();
    Assert.assertEquals(200, response.code());
    // Exactly one entry is expected: DeveloperRead on the payroll- prefix at the local scope. The
    // group's Connector binding on connect1 falls outside the queried scope.
    Assert.assertEquals(
        ImmutableMap.of(
            group, ImmutableMap.of(
                "DeveloperRead",
                ImmutableList.of(new ResourcePattern("Topic", "payroll-", PatternType.PREFIXED))
            )
        ),
        response.body()
    );
  }
}
