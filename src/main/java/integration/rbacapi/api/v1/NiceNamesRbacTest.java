/*
 * Integration tests for the metadata service's v1 RBAC REST API, called through a Retrofit client,
 * checking that a scope given by a registered cluster name acts like the raw scope it maps to, and
 * that unknown or malformed scopes fail. setUp starts an LDAP server with no users, creates the
 * users, and starts RbacClusters with the cluster registry overridden by the shared JSON blob. It
 * then seeds role bindings and builds a client for the broker user. The static name-to-scope map
 * is parsed from the same blob and feeds both the seeding step and the data providers, so it must
 * exist before either runs. Tests that change bindings use fresh principals, and most of them
 * remove what they add; tearDown stops the clusters and LDAP and frees the MDS port.
 */
package integration.rbacapi.api.v1;

import static functional.stubs.StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB;
import static org.apache.kafka.common.resource.PatternType.LITERAL;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.AssertJUnit.assertFalse;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.HostInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.Protocol;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.entities.VisibilityResponse.ClusterVisibility;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacapi.services.RoleBindingProcessing;
import io.confluent.security.authorizer.Action;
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
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.Utils;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

/**
 * TestNG places this class in the classParallelTests group; all test methods share the instance
 * fields that setUp fills once.
 */
@Test(groups = "classParallelTests")
public class NiceNamesRbacTest {

  // Expected values
  private static final String CONNECT_CLUSTER_NAME = "theMdsConnectCluster";
  /**
   * These names are used as MdsScope cluster names and as keys into
   * TEST_CLUSTER_NAME_SCOPE_MAPPING; a name missing from the map yields a null scope from get.
   */
  private static final String KAFKA_CLUSTER_NAME = "theMdsKafkaCluster";
  private static final String KSQL_CLUSTER_NAME = "theMdsKSQLCluster";
  /**
   * Expected to be unknown to the registry, so requests by this name return 404 in
   * invalidMdsScopeData.
   */
  private static final String INVALID_CLUSTER_NAME = "invalidCluster";
  private static final String SCHEMA_REGISTRY_CLUSTER_NAME = "theMdsSchemaRegistryCluster";
  /**
   * Used as a name with no registry entry; guideline and user-group lookups by it expect 404.
   */
  private static final String UNREGISTERED_CLUSTER_NAME = "theUnregisteredCluster";
  /**
   * Registered at runtime by deleteClusterNameFromRegistryTest with the scope of
   * KAFKA_TEST_CLUSTER, then deleted by name.
   */
  private static final String KAFKA_TEST_CLUSTER_NAME = "theMdsTestCluster";
  private static final MdsScope KAFKA_TEST_CLUSTER = ScopeBuilder.withKafka("KID").build();
  /**
   * Cluster ids compared with ClusterVisibility.id and sent in the VisibilityRequest of
   * clusterVisibilityResponseTest.
   */
  private static final String KAFKA_CLUSTER_ID = "kafka-GUID";
  private static final String CONNECT_CLUSTER_ID = "connect-name";
  private static final String KSQL_CLUSTER_ID = "ksql-name";
  private static final String SCHEMA_CLUSTER_ID = "schema-registry-name";
  /**
   * Also serves as the KSQL id in the unregistered row of clusterVisibilityData.
   */
  private static final String UNREGISTERED_CLUSTER_ID = "k1";
  /**
   * The cluster id here is the literal text shown, not the value of UNREGISTERED_CLUSTER_ID; the
   * developer is bound on this scope, and rolebindingsForAllKnownClustersTest expects it back with
   * a null cluster name.
   */
  private static final MdsScope UNREGISTERED_CLUSTER_SCOPE =
      ScopeBuilder.withKafka("UNREGISTERED_CLUSTER_ID").build();

  /**
   * Created in LDAP before the cluster config is built, passed to the config tool, and used for
   * the shared rbacRestApi client.
   */
  public static final String BROKER_USER = "kafka";
  public static final String USER_ADMIN = "administrator";
  public static final String USER_DEVELOPER = "developer";

  /**
   * Instance state set in setUp and read by every test and by tearDown.
   */
  private RbacClusters rbacClusters;
  private V1RbacRestApi rbacRestApi;
  private int actualMdsPort;
  /**
   * Static, yet assigned in the instance setUp; ldapCrud is reused by tests that create extra
   * users.
   */
  private static LdapServer ldapServer;
  private static LdapCrud ldapCrud;
  /**
   * Maps each registry cluster name to its Scope; it stays null if the blob fails to parse, and
   * every get on it then throws.
   */
  public static Map<String, Scope> TEST_CLUSTER_NAME_SCOPE_MAPPING;

  static {
    try {
        // The TypeReference keeps the generic List<ClusterInfo> type so Jackson builds ClusterInfo
        // elements, not maps.
        List<ClusterInfo> clusterInfo = MdsJsonUtil.deserializeJson(TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB,
                new TypeReference<List<ClusterInfo>>() {});
        // Collectors.toMap throws IllegalStateException on a repeated cluster name and
        // NullPointerException on a null scope, either of which fails class initialisation.
        TEST_CLUSTER_NAME_SCOPE_MAPPING = clusterInfo.stream().collect(Collectors.toMap(
                ci -> (ci.getClusterName()),
                ci -> (ci.getScope())
        ));
    } catch(IOException ex) {
      // the mapping stays unset if the registry blob can't be parsed
    }
  }

  /**
   * Runs once before any test in this instance; the order of steps matters because each one needs
   * what the one before it created.
   */
  @BeforeClass
  public void setUp() throws Exception {
    // Passed to the config tool together with the broker user; the LDAP entries for these users
    // are created later in setupUsersAndGroups.
    List<String> users = Arrays.asList(
            "administrator", "developer"
    );
    // The server starts without users, so every user a test needs must be created through
    // ldapCrud.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    // The broker user must exist in LDAP before the clusters that use it start.
    ldapCrud.createUser(BROKER_USER);
    RbacClusters.Config rbacClustersConfig = KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER, users);

    // Gives MDS the same registry blob that built TEST_CLUSTER_NAME_SCOPE_MAPPING, so names and
    // scopes agree between the server and the expected values.
    rbacClustersConfig.overrideMetadataBrokerConfig(
            "confluent.metadata.server.cluster.registry.clusters",
            TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB);

    rbacClusters = new RbacClusters(rbacClustersConfig);
    // Seeding needs both the running clusters and ldapCrud, so it follows their creation.
    setupUsersAndGroups(rbacClusters);

    // The port is read from the running clusters and released again in tearDown.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    // The shared client is built for BROKER_USER; clients for other users are built per test with
    // a user and password.
    rbacRestApi = V1RbacRetrofitFactory.build(
      MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
      actualMdsPort,
        BROKER_USER
    );
  }

  /**
   * Set up users and assign their roles at the time of initialisation.
   * Following assignments are done for 'administrator' user with end scope for the KAFKA mappings.
   * - UserAdmin (Kafka scope)
   * - ResourceOwner (Kafka scope)
   * - ResourceOwner (Connect scope)
   * - ResourceOwner (KSQL scope)
   * Following assignement is done for 'developer' user
   * - DeveloperRead (Kafka scope)
   * - DeveloperRead (Connect scope)
   * - DeveloperRead (unregistered scope)
   */
  private void setupUsersAndGroups(RbacClusters rbacClusters) throws Exception {
    // Both users must exist in LDAP before roles are bound to them.
    ldapCrud.createUsers(USER_ADMIN);
    ldapCrud.createUsers(USER_DEVELOPER);
    // UserAdmin is bound on the live cluster id, not on a registry scope; userGroupListTest
    // depends on this binding.
    MdsScope kafkaScope = new MdsScope(Scope.kafkaClusterScope(rbacClusters.kafkaClusterId()));
    rbacClusters.assignRole("User", USER_ADMIN, "UserAdmin", kafkaScope.scope(), Collections.emptySet());

    // ResourceOwner on the literal topic pattern "*" for the Kafka, Connect and KSQL registry
    // scopes; validLookupData expects the admin under these three names only, with none for Schema
    // Registry.
    rbacClusters.assignRole("User", USER_ADMIN, "ResourceOwner", TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KAFKA_CLUSTER_NAME),
        Collections.singleton(new ResourcePattern("Topic", "*", LITERAL)));
    rbacClusters.assignRole("User", USER_ADMIN, "ResourceOwner", TEST_CLUSTER_NAME_SCOPE_MAPPING.get(CONNECT_CLUSTER_NAME),
        Collections.singleton(new ResourcePattern("Topic", "*", LITERAL)));
    rbacClusters.assignRole("User", USER_ADMIN, "ResourceOwner", TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KSQL_CLUSTER_NAME),
        Collections.singleton(new ResourcePattern("Topic", "*", LITERAL)));

    // DeveloperRead on metadata-topic for Kafka and Connect; validResourceLookupData expects the
    // developer there and no one under the Schema Registry name.
    rbacClusters.assignRole("User", USER_DEVELOPER, "DeveloperRead", TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KAFKA_CLUSTER_NAME),
        Stream.of(new ResourcePattern("Topic", "metadata-topic", LITERAL)).collect(Collectors.toSet()));
    rbacClusters.assignRole("User", USER_DEVELOPER, "DeveloperRead", TEST_CLUSTER_NAME_SCOPE_MAPPING.get(CONNECT_CLUSTER_NAME),
        Stream.of(new ResourcePattern("Topic", "metadata-topic", LITERAL)).collect(Collectors.toSet()));
    // A binding on a scope with no registry entry, so rolebindingsForAllKnownClustersTest can
    // check that unnamed scopes are returned too.
    rbacClusters.assignRole("User", USER_DEVELOPER, "DeveloperRead", UNREGISTERED_CLUSTER_SCOPE.scope(),
        Stream.of(new ResourcePattern("Topic", "metadata-topic", LITERAL)).collect(Collectors.toSet()));
  }

  private static String userPrincipalName(String user) {
    // KafkaPrincipal.toString gives "type:name", for example "User:administrator", which is the
    // form the server returns in principal lists.
    return new KafkaPrincipal("User", user).toString();
  }

  /**
   * Four rows refer to registered clusters by name; the last gives a raw Kafka scope whose cluster
   * id is the KAFKA_CLUSTER_NAME text.
   */
  @DataProvider
  public Object[][] validRoleBindingMdsScopeData() {
    return new Object[][] {
        {new MdsScope(CONNECT_CLUSTER_NAME)},
        {new MdsScope(KAFKA_CLUSTER_NAME)},
        {new MdsScope(KSQL_CLUSTER_NAME)},
        {new MdsScope(SCHEMA_REGISTRY_CLUSTER_NAME)},
        {new MdsScope(Scope.kafkaClusterScope(KAFKA_CLUSTER_NAME))}
    };
  }

  @Test(dataProvider = "validRoleBindingMdsScopeData")
  public void roleBindingCRUDValidTest(final MdsScope mdsScope) throws Throwable {
    // A fresh principal per row means its role list holds only what this invocation adds, which is
    // why exactly one role is expected below.
    final String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();  // A random user to assign role.
    final String testPrincipal = "User:" + testUser;

    // Adding a cluster role returns 204 with no body.
    int responseCode = rbacRestApi.addClusterRoleForPrincipal(testPrincipal, "Operator",
        mdsScope).execute().code();    // Assigning a role
    assertEquals(responseCode, HttpURLConnection.HTTP_NO_CONTENT);
    List<String> userRoles = rbacRestApi.getRoleNamesForPrincipal(testPrincipal, mdsScope).execute().body();

    assertNotNull(userRoles);
    assertEquals(1, userRoles.size());
    assertTrue(userRoles.contains("Operator"));
    responseCode = rbacRestApi.removeRoleForPrincipal(testPrincipal, "Operator",
        mdsScope).execute().code();  // Removing a role
    assertEquals(HttpURLConnection.HTTP_NO_CONTENT, responseCode);
  }


  /**
   * Shared by three tests. Row one has neither name nor scope (400), row two has an unknown name
   * (404), and row three gives a name and an explicit scope together (400); each row carries a
   * text the error body must contain.
   */
  @DataProvider
  public Object[][] invalidMdsScopeData() {
    return new Object[][] {
        {new MdsScope(null, null), HttpURLConnection.HTTP_BAD_REQUEST, "Invalid Scope"},
        {new MdsScope(INVALID_CLUSTER_NAME), HttpURLConnection.HTTP_NOT_FOUND, "NOT FOUND"},
        {new MdsScope(KSQL_CLUSTER_NAME, TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KAFKA_CLUSTER_NAME)),
            HttpURLConnection.HTTP_BAD_REQUEST, "Invalid Scope"}
    };
  }

  /**
   * Add, get and remove must each fail with the same status and message, so the scope is rejected
   * whichever endpoint receives it.
   */
  @Test(dataProvider = "invalidMdsScopeData")
  public void roleBindingCRUDInvalidTest(final MdsScope mdsScope, final int errorCode, final String errorMsg) throws Throwable {
    // A random user to assign role.
    final String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    final String testPrincipal = "User:" + testUser;

    Response response = rbacRestApi.addClusterRoleForPrincipal(testPrincipal,
        "Operator", mdsScope).execute();  // Assigning a role with invalid scope
    assertEquals(errorCode, response.code());
    // errorBody is set for non-2xx responses; string() reads the body once, so each response is
    // read a single time.
    String responseMsg = response.errorBody().string();
    assertTrue(responseMsg.contains(errorMsg));

    response = rbacRestApi.getRoleNamesForPrincipal(testPrincipal, mdsScope).execute();
    assertEquals(errorCode, response.code());
    responseMsg = response.errorBody().string();
    assertTrue(responseMsg.contains(errorMsg));

    response = rbacRestApi.removeRoleForPrincipal(testPrincipal, "Operator", mdsScope).execute();  // Removing a role
    assertEquals(errorCode, response.code());
    responseMsg = response.errorBody().string();
    assertTrue(responseMsg.contains(errorMsg));
  }

  /**
   * Expected ResourceOwner holders per scope as seeded in setupUsersAndGroups; the last row uses
   * the raw Kafka registry scope and expects the same result as the name.
   */
  @DataProvider
  public Object[][] validLookupData() {
    return new Object[][] {
        {new MdsScope(CONNECT_CLUSTER_NAME), Utils.mkSet(userPrincipalName(USER_ADMIN))},
        {new MdsScope(KAFKA_CLUSTER_NAME), Utils.mkSet(userPrincipalName(USER_ADMIN))},
        {new MdsScope(KSQL_CLUSTER_NAME), Utils.mkSet(userPrincipalName(USER_ADMIN))},
        {new MdsScope(SCHEMA_REGISTRY_CLUSTER_NAME), Utils.mkSet()},
        {new MdsScope(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KAFKA_CLUSTER_NAME)), Utils.mkSet(userPrincipalName(USER_ADMIN))}
    };
  }

  @Test(dataProvider = "validLookupData")
  public void lookupWithoutResourceValidTest(final MdsScope mdsScope, final Set<String> expected)
      throws Exception {
    // No resource is given, so the lookup covers principals holding the role anywhere in the
    // scope.
    Response<List<String>> response = rbacRestApi.getPrincipalsWithRole("ResourceOwner",
        mdsScope).execute();
    assertEquals(200, response.code());
    List<String> results = response.body();
    // Compared as sets so the order of the returned list does not matter.
    final Set<String> resultSet = new HashSet<>(results);
    assertEquals(resultSet, expected);
  }

  /**
   * Lookups on topic metadata-topic: the KSQL row expects the admin, whose ResourceOwner binding
   * on the literal "*" topic pattern is counted as covering this topic.
   */
  @DataProvider
  public Object[][] validResourceLookupData() {
    return new Object[][] {
        {new MdsScope(CONNECT_CLUSTER_NAME), "DeveloperRead", Utils.mkSet(userPrincipalName(USER_DEVELOPER))},
        {new MdsScope(KAFKA_CLUSTER_NAME), "DeveloperRead", Utils.mkSet(userPrincipalName(USER_DEVELOPER))},
        {new MdsScope(KSQL_CLUSTER_NAME), "ResourceOwner", Utils.mkSet(userPrincipalName(USER_ADMIN))},
        {new MdsScope(SCHEMA_REGISTRY_CLUSTER_NAME), "DeveloperRead", Utils.mkSet()},
        {new MdsScope(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KAFKA_CLUSTER_NAME)), "ResourceOwner", Utils.mkSet(userPrincipalName(USER_ADMIN))}
    };
  }

  @Test(dataProvider = "validResourceLookupData")
  public void lookupWithResourceValidTest(final MdsScope mdsScope, final String roleName, final Set<String> expected)
      throws Exception {
    // Resource type and name are fixed; only the role and the scope change per row.
    Response<List<String>> response = rbacRestApi.getPrincipalsWithRoleOnResource(
        roleName,
        "Topic",
        "metadata-topic",
        mdsScope).execute();
    assertEquals(response.code(), 200);
    List<String> results = response.body();
    final Set<String> resultSet = new HashSet<>(results);
    assertEquals(resultSet, expected);
  }

  @Test(dataProvider = "invalidMdsScopeData")
  public void lookupWithoutResourceInvalidTest(final MdsScope mdsScope, final int errorCode, final String errorMsg)
      throws Exception {
    // Uses the same invalid scopes as roleBindingCRUDInvalidTest, with a read-only lookup.
    Response<List<String>> response = rbacRestApi.getPrincipalsWithRole("ResourceOwner",
        mdsScope).execute();
    assertEquals(response.code(), errorCode);
    String responseMsg = response.errorBody().string();
    assertTrue(responseMsg.contains(errorMsg));
  }

  @Test(dataProvider = "invalidMdsScopeData")
  public void lookupWithResourceInvalidTest(final MdsScope mdsScope, final int errorCode, final String errorMsg)
      throws Exception {
    // The resource-scoped lookup must reject the scope before any resource matching.
    Response<List<String>> response = rbacRestApi.getPrincipalsWithRoleOnResource(
        "ResourceOwner",
        "Topic",
        "metadata-topic",
        mdsScope).execute();
    assertEquals(response.code(), errorCode);
    String responseMsg = response.errorBody().string();
    assertTrue(responseMsg.contains(errorMsg));
  }

  /**
   * Rows run in parallel, each with its own principal. Columns are the id expected to become
   * visible, its expected registry name, the scope to bind on, and a resource type and name valid
   * for that scope. The last row nests KSQL id k1 under the Kafka id and expects no name, since k1
   * has no registry entry.
   */
  @DataProvider(parallel = true)
  public static Object[][] clusterVisibilityData() {
    return new Object[][]{
        // Connect Cluster Scope
        {CONNECT_CLUSTER_ID, CONNECT_CLUSTER_NAME,
            new MdsScope(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(CONNECT_CLUSTER_NAME)),
            "Connector", "TestResource"},
        // KSQL Cluster Scope
        {KSQL_CLUSTER_ID, KSQL_CLUSTER_NAME,
            new MdsScope(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KSQL_CLUSTER_NAME)),
            "KsqlCluster", "ksql-cluster"},
        // Schema Registry end scope
        {SCHEMA_CLUSTER_ID, SCHEMA_REGISTRY_CLUSTER_NAME,
            new MdsScope(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(SCHEMA_REGISTRY_CLUSTER_NAME)),
            "Subject", "TestResource"},
        // Kafka Cluster Scope
        {KAFKA_CLUSTER_ID, KAFKA_CLUSTER_NAME,
            new MdsScope(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KAFKA_CLUSTER_NAME)),
            "Topic", "TestResource"},
        // Unregistered KSQL Scope
        {UNREGISTERED_CLUSTER_ID, null,
            ScopeBuilder.withKafka(KAFKA_CLUSTER_ID).withKSQL(UNREGISTERED_CLUSTER_ID).build(),
            "KsqlCluster", "ksql-cluster"}
    };
  }

  /**
   * Binds DeveloperWrite on one resource, asks for visibility, and then checks that only the
   * cluster matching validId is visible.
   */
  @Test(dataProvider = "clusterVisibilityData")
  public void clusterVisibilityResponseTest(final String validId, final String clusterName, MdsScope targetScope, String resourceType, String resourceName) throws Throwable {
    // A random user to assign role.
    final String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    final String testPrincipal = "User:" + testUser;
    final String role = "DeveloperWrite";

    // LITERAL pattern, so only this exact resource name is granted.
    List<ResourcePattern> resources = Collections.singletonList(new ResourcePattern(resourceType, resourceName, LITERAL));
    Response response = rbacRestApi.addRoleResourcesForPrincipal(testPrincipal, "DeveloperWrite", new ResourcesRequest(targetScope, resources)).execute();
    assertEquals(response.code(), 204);
    // Asks about the Kafka cluster plus one id in each of the three lists, the last holding
    // UNREGISTERED_CLUSTER_ID.
    VisibilityRequest visibilityRequest = new VisibilityRequest(
            KAFKA_CLUSTER_ID,
            Collections.singletonList(CONNECT_CLUSTER_ID),
            Collections.singletonList(SCHEMA_CLUSTER_ID),
            Collections.singletonList(UNREGISTERED_CLUSTER_ID)
    );
    response = rbacRestApi.getVisibilityForPrincipal(testPrincipal, Collections.singletonList(visibilityRequest)).execute();

    // The raw Response needs this cast; element zero answers the single request sent.
    List<VisibilityResponse> visibilityResponses = (List<VisibilityResponse>) response.body();
    VisibilityResponse visibilityResponse = visibilityResponses.get(0);
    // Connect, Schema Registry and KSQL entries plus the single Kafka entry are flattened into one
    // list so that one loop checks them all.
    List<ClusterVisibility> cvs = Stream.concat(
            visibilityResponse.connectClusters.stream(),
            visibilityResponse.schemaRegistryClusters.stream())
            .collect(Collectors.toList()
    );
    cvs.addAll(visibilityResponse.ksqlClusters);
    cvs.add(visibilityResponse.kafkaCluster);

    // For example, in the Connect row only the entry with id connect-name must be visible and
    // named theMdsConnectCluster; every other entry must be invisible with a null name.
    for(ClusterVisibility cv : cvs ){
      if (StringUtils.equals(validId, cv.id)) {
        assertEquals(cv.clusterName, clusterName);
        assertTrue(cv.visible, "The valid sub-clusterId should be visible");
      } else {
        assertNull(cv.clusterName);
        // This assertFalse is JUnit style, taking the message first, unlike the TestNG asserts in
        // the same loop.
        assertFalse("Other sub-clusters should not be visible",cv.visible);
      }
    }

    // Removing visibility
    response = rbacRestApi.removeRoleResourcesForPrinpipal(testPrincipal, "DeveloperWrite",
            new ResourcesRequest(targetScope, resources)).execute();
    assertEquals(HttpURLConnection.HTTP_NO_CONTENT, response.code());
  }

  /**
   * After the name is deleted from the registry, assigning by that name expects 404, while
   * assigning by the cluster's raw scope still expects 204.
   */
  @DataProvider
  public Object[][] deleteMdsScopeData() {
    return new Object[][] {
        { KAFKA_TEST_CLUSTER_NAME, new MdsScope(KAFKA_TEST_CLUSTER_NAME, null), 404},
        { KAFKA_TEST_CLUSTER_NAME, new MdsScope(null, KAFKA_TEST_CLUSTER.scope()), 204},
    };
  }

  /**
   * Each row registers the cluster again before deleting it, so the rows do not depend on each
   * other's order.
   */
  @Test(dataProvider = "deleteMdsScopeData")
  public void deleteClusterNameFromRegistryTest(final String clusterName, final MdsScope mdsScope, final int errorCode) throws Throwable {
    // A test user to create rolebinding
    final String testPrincipal = "User:" + USER_ADMIN;

    // create on the fly
    ClusterInfo cluster = new ClusterInfo(KAFKA_TEST_CLUSTER_NAME,
                                            KAFKA_TEST_CLUSTER.scope(),
                                            Collections.singletonList(new HostInfo("mds.com", 10000)),
                                            Protocol.SASL_SSL);
    // updateClusters registers the cluster under KAFKA_TEST_CLUSTER_NAME with the KID scope.
    Response response = rbacRestApi.updateClusters(Collections.singletonList(cluster)).execute();
    assertEquals(response.code(), 204);

    // Deleting by name must succeed because the cluster was just registered.
    response = rbacRestApi.deleteClusterByName(clusterName).execute();
    assertEquals(response.code(), 204);

    // An authorize call on the deleted cluster's scope must still answer 200; only the status is
    // checked, not the decision.
    Action action = new Action(KAFKA_TEST_CLUSTER.scope(), new ResourceType("Topic"), "*", new Operation("Alter"));
    AuthorizeRequest authorizeRequest = new AuthorizeRequest(testPrincipal, Lists.newArrayList(action));
    response = rbacRestApi.authorize(authorizeRequest).execute();
    assertEquals(response.code(), 200);


    // Assigning a role by the removed cluster name or by the cluster's scope
    response = rbacRestApi.addClusterRoleForPrincipal(testPrincipal, "Operator", mdsScope).execute();    // Assigning a role
    // Compares against the row's expected status: 404 for the name row, 204 for the scope row.
    assertEquals(response.code(), errorCode);
  }

  @Test
  public void rolebindingsForAllKnownClustersTest() throws Exception {
    // The scope filter argument is null; the developer's three bindings from setupUsersAndGroups
    // are expected back.
    Response<List<ScopeRoleBindingMapping>> response = rbacRestApi.rolebindingsForKnownClusters(userPrincipalName(USER_DEVELOPER), null).execute();
    assertEquals(200, response.code());

    // Maps each expected scope to its registry name, with null for the unregistered scope.
    Map<Scope, String> expectedScopes = new HashMap<>();
    expectedScopes.put(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KAFKA_CLUSTER_NAME), KAFKA_CLUSTER_NAME);
    expectedScopes.put(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(CONNECT_CLUSTER_NAME), CONNECT_CLUSTER_NAME);
    expectedScopes.put(UNREGISTERED_CLUSTER_SCOPE.scope(), null);

    List<ScopeRoleBindingMapping> results = response.body();

    // The equal size plus the membership check of each result means the returned scopes are
    // exactly the expected ones, provided they are distinct.
    assertEquals(expectedScopes.size(), results.size());
    for (ScopeRoleBindingMapping scopeRoleBindingMapping: results) {
      Scope scope = scopeRoleBindingMapping.scope().scope();
      assertTrue(expectedScopes.containsKey(scope));
      assertEquals(scopeRoleBindingMapping.scope().clusterName(), expectedScopes.get(scope));
    }
  }

  @Test
  public void lookupPrincipalsWithRoleOnResourceTest() throws IOException {
    // The same Kafka cluster referred to by name and by raw scope; roles are granted through one
    // form and queried through the other.
    MdsScope assignedNamedScope = new MdsScope(KAFKA_CLUSTER_NAME);
    MdsScope grantedScope = new MdsScope(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KAFKA_CLUSTER_NAME));
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    String resourceType = "Topic";

    // The user must exist in LDAP so that testUserClient can sign in as it.
    ldapCrud.createUser(testUser);
    // SystemAdmin is granted through the named scope.
    int responseCode = rbacRestApi.addClusterRoleForPrincipal("User:" + testUser, "SystemAdmin", assignedNamedScope).execute().code();
    assertEquals(HttpURLConnection.HTTP_NO_CONTENT, responseCode);

    final List<ResourcePattern> resourcePatterns = Collections.singletonList(new ResourcePattern(resourceType, "clicks", LITERAL));
    // ResourceOwner on topic clicks is granted through the raw scope.
    responseCode = rbacRestApi.addRoleResourcesForPrincipal("User:" + testUser, "ResourceOwner", new ResourcesRequest(grantedScope, resourcePatterns)).execute().code();
    assertEquals(HttpURLConnection.HTTP_NO_CONTENT, responseCode);

    // A client acting as the test user, with the user name also used as the password.
    V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
      MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
      actualMdsPort,
      testUser,
      testUser);

    // Positive test
    final RoleBindingProcessing.OperationGuidelines operationGuidelines = testUserClient
        .getGuidelines(resourceType, "User:" + testUser, "Create", assignedNamedScope).execute().body();
    assertNotNull(operationGuidelines);
    // With SystemAdmin on the cluster, Create on any topic is allowed, so the result is ANY with
    // no resource patterns listed.
    assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.ANY));
    assertEquals(0, operationGuidelines.resourcePatterns.size());

    // unpermitted user in NamedScope
    MdsScope inaccessibleNamedScope = new MdsScope(CONNECT_CLUSTER_NAME);
    responseCode = testUserClient
        .getGuidelines(resourceType, "User:" + testUser, "Create", inaccessibleNamedScope).execute().code();
    // The user has no binding on Connect, and a registered but inaccessible name returns 404, the
    // same status as the unregistered name below.
    assertEquals(HttpURLConnection.HTTP_NOT_FOUND, responseCode);

    // Invalid NamedScope
    MdsScope invalidNamedScope = new MdsScope(UNREGISTERED_CLUSTER_NAME);
    responseCode = testUserClient
        .getGuidelines(resourceType, "User:" + testUser, "Create", invalidNamedScope).execute().code();
    assertEquals(HttpURLConnection.HTTP_NOT_FOUND, responseCode);

    // Deleting role
    responseCode = rbacRestApi.removeRoleForPrincipal("User:" + testUser, "SystemAdmin", assignedNamedScope).execute().code();
    assertEquals(HttpURLConnection.HTTP_NO_CONTENT, responseCode);

    responseCode = rbacRestApi.removeRoleResourcesForPrinpipal("User:" + testUser, "ResourceOwner", new ResourcesRequest(grantedScope, resourcePatterns)).execute().code();
    assertEquals(HttpURLConnection.HTTP_NO_CONTENT, responseCode);
  }

  @Test
  public void userGroupListTest() throws Exception {
    final String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    // The admin holds UserAdmin on this cluster through the binding made in setup on the live
    // cluster id.
    MdsScope grantedNamedScope = new MdsScope(KAFKA_CLUSTER_NAME);
    ldapCrud.createUser(testUser);

    V1RbacRestApi adminClient = V1RbacRetrofitFactory.build(
      MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
      actualMdsPort,
      USER_ADMIN,
      USER_ADMIN);

    // getUserGroupList positive for admin
    int responseCode = adminClient.getUserGroupList(grantedNamedScope, "user").execute().code();
    // The admin gets 200 for the registered name.
    assertEquals(HttpURLConnection.HTTP_OK, responseCode);

    // Invalid NamedScope
    MdsScope invalidNamedScope = new MdsScope(UNREGISTERED_CLUSTER_NAME);
    responseCode = adminClient.getUserGroupList(invalidNamedScope, "user").execute().code();
    // An unregistered name gives 404 even for the admin.
    assertEquals(HttpURLConnection.HTTP_NOT_FOUND, responseCode);

    // getUserGroupList negative for the given testUser
    V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
      MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
      actualMdsPort,
      testUser,
      testUser);
    // A new user with no bindings gets 404 rather than an empty list.
    responseCode = testUserClient.getUserGroupList(grantedNamedScope, "user").execute().code();
    assertEquals(HttpURLConnection.HTTP_NOT_FOUND, responseCode);
  }

  /**
   * Rows run in parallel. Each row adds, replaces and removes one resource and expects the same
   * status for all three calls. The last row names "k1", which is not a registry name, so every
   * call expects 404.
   */
  @DataProvider(parallel = true)
  public static Object[][] roleResourceCRUDData() {
    return new Object[][] {
        { new MdsScope(CONNECT_CLUSTER_NAME), "Connector", "TestResource", "NewTestReource", HttpURLConnection.HTTP_NO_CONTENT},
        { new MdsScope(KSQL_CLUSTER_NAME), "KsqlCluster", "ksql-cluster", "ksql-cluster", HttpURLConnection.HTTP_NO_CONTENT},
        { new MdsScope(SCHEMA_REGISTRY_CLUSTER_NAME), "Subject", "TestResource", "NewTestReource", HttpURLConnection.HTTP_NO_CONTENT},
        { new MdsScope(KAFKA_CLUSTER_NAME), "Topic", "TestResource", "NewTestReource", HttpURLConnection.HTTP_NO_CONTENT},
        { new MdsScope(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(KAFKA_CLUSTER_NAME)), "Topic", "TestResource", "NewTestReource", HttpURLConnection.HTTP_NO_CONTENT},
        { new MdsScope(TEST_CLUSTER_NAME_SCOPE_MAPPING.get(CONNECT_CLUSTER_NAME)), "Connector", "TestResource", "NewTestReource", HttpURLConnection.HTTP_NO_CONTENT},
        { new MdsScope("k1"), "Connector", "TestResource", "NewTestReource", HttpURLConnection.HTTP_NOT_FOUND}
    };
  }

  @Test(dataProvider = "roleResourceCRUDData")
  public void roleResourceCRUDTest(final MdsScope scope, String resourceType, String resourceName, String updateResourceName, int responseCode) throws Throwable {
    // A random user to assign role.
    final String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    final String testPrincipal = "User:" + testUser;
    final String role = "DeveloperWrite";

    List<ResourcePattern> resources = Collections.singletonList(new ResourcePattern(resourceType, resourceName, LITERAL));
    Response response = rbacRestApi.addRoleResourcesForPrincipal(testPrincipal, "DeveloperWrite", new ResourcesRequest(scope, resources)).execute();  // Assigning a role
    assertEquals(responseCode, response.code());

    List<ResourcePattern> updatedResources = Collections.singletonList(new ResourcePattern(resourceType, updateResourceName, LITERAL));
    // set replaces the role's resources with the updated pattern list.
    response = rbacRestApi.setRoleResourcesForPrincipal(testPrincipal, "DeveloperWrite", new ResourcesRequest(scope, updatedResources)).execute();  // Replacing the role's resources
    assertEquals(responseCode, response.code());

    // Removal passes the original pattern list, not the updated one, and still expects the row's
    // status.
    response = rbacRestApi.removeRoleResourcesForPrinpipal(testPrincipal, "DeveloperWrite", new ResourcesRequest(scope, resources)).execute();  // Removing a role
    assertEquals(responseCode, response.code());
  }

  @AfterClass
  public void tearDown() {
    rbacClusters.shutdown();
    ldapServer.stop();
    MdsTestUtil.releasePort(actualMdsPort);
  }
}
