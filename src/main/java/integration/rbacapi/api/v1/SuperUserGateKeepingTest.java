/*
 * Integration test that starts an LDAP server and an RBAC-enabled Kafka metadata cluster, then
 * checks which principals the metadata service REST API lets authorize actions, grant roles,
 * manage ACLs and create topics. setUp creates the LDAP users and a group, marks one user and that
 * group as super users, builds one REST client per user, and has the super user grant UserAdmin or
 * SystemAdmin on either the metadata cluster scope or a second cluster scope. The data-provider
 * tests then run in parallel against that shared setup, each comparing an allowed or denied
 * outcome to an expected row. tearDown shuts the clusters down, releases the MDS port and stops
 * LDAP after all tests.
 */
package integration.rbacapi.api.v1;

import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclRequest;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.CreateTopicsOptions;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.hamcrest.MatcherAssert;
import org.hamcrest.core.Is;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

/**
 * Data providers below are parallel, so test methods only read the fields filled in by setUp and
 * create uniquely named grantees or topics.
 */
@Test(groups = "classParallelTests")
public class SuperUserGateKeepingTest {
  private static final String SUPER_USER = "superUser";
  private static final String SUPER_GROUP = "superGroup";
  private static final String SUPER_USER_BY_GROUP_INHERITANCE = "memberOfSuperGroup";
  /**
   * Gets no role binding and is in no super group, so it is the baseline principal that every
   * check expects to be denied.
   */
  private static final String NOBODY = "Tyler_Durden";
  private static final String USER_ADMIN_MDS = "user_admin_mds";
  private static final String USER_ADMIN_OTHER = "user_admin_other";
  private static final String SYSTEM_ADMIN_MDS = "system_admin_mds";
  private static final String SYSTEM_ADMIN_OTHER = "system_admin_other";

  /**
   * Order matters: setUp passes subList(1, size) to the cluster config, which drops exactly the
   * first entry, so SUPER_USER must stay first.
   */
  private static final List<String> allUsers = Arrays.asList(
      SUPER_USER,
      SUPER_USER_BY_GROUP_INHERITANCE,
      NOBODY,
      USER_ADMIN_MDS, // has UserAdmin to the MDS scope
      USER_ADMIN_OTHER, // has UserAdmin to the other scope
      SYSTEM_ADMIN_MDS, // has SystemAdmin to the MDS scope
      SYSTEM_ADMIN_OTHER // has SystemAdmin to the other scope
  );

  private RbacClusters rbacClusters;
  private static LdapServer ldapServer;

  /**
   * Filled in setUp with one client per entry of allUsers; tests look clients up by the user
   * string from their data rows, so a row naming a user outside allUsers would get null.
   */
  private final Map<String, V1RbacRestApi> apiClients = new HashMap<>();
  /**
   * Known only after the clusters start; released in tearDown.
   */
  private int actualMdsPort;

  // admin on the mds scope:
  private Scope mdsKafkaCluster;
  // admin on some other scope - also on a Kafka cluster:
  private final Scope otherCluster = ScopeBuilder.withKafka("someOtherKafkaCluster").build().scope();

  @BeforeClass
  public void setUp() throws Exception {
    // Starts with no users; they are created below through LdapCrud against the port the server
    // actually bound.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();

    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUsers(allUsers);
    ldapCrud.createGroup(SUPER_GROUP);
    // This user becomes a super user only through group membership, which exercises the Group:
    // entry in super.users.
    ldapCrud.addUserToGroup(SUPER_USER_BY_GROUP_INHERITANCE, SUPER_GROUP);

    RbacClusters.Config rbacConfig = KafkaConfigTool.justLDAPv1(actualLdapPort, SUPER_USER);
    // The value lists both principals separated by ';', here "User:superUser;Group:superGroup".
    rbacConfig.overrideMetadataBrokerConfig("super.users", "User:" + SUPER_USER + ";Group:" + SUPER_GROUP);
    // subList(1, size) yields the six users after SUPER_USER, from SUPER_USER_BY_GROUP_INHERITANCE
    // to SYSTEM_ADMIN_OTHER.
    rbacConfig.users(SUPER_USER, allUsers.subList(1, allUsers.size()));

    rbacClusters = new RbacClusters(rbacConfig);
    // Looked up only after RbacClusters is constructed, since the MDS port is chosen when the
    // clusters start.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    String mdsClusterId = rbacClusters.metadataClusterId();
    mdsKafkaCluster = Scope.kafkaClusterScope(mdsClusterId);
    // Each client is built with that user's name, so its requests are made as that user; the
    // authorize test relies on this when it checks a principal through its own client.
    for (String user : allUsers) {
      apiClients.put(user,
          V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user)
      );
    }
    // Every grant goes through the super user's client and is asserted to succeed, so a failed
    // grant aborts setup instead of showing up later as wrong expectations.
    V1RbacRestApi superUserClient = apiClients.get(SUPER_USER);
    grantClusterRole(superUserClient, USER_ADMIN_MDS, "UserAdmin", mdsKafkaCluster);
    grantClusterRole(superUserClient, USER_ADMIN_OTHER, "UserAdmin", otherCluster);
    grantClusterRole(superUserClient, SYSTEM_ADMIN_MDS, "SystemAdmin", mdsKafkaCluster);
    grantClusterRole(superUserClient, SYSTEM_ADMIN_OTHER, "SystemAdmin", otherCluster);
  }

  /**
   * Prefixes the user with "User:", wraps the scope in MdsScope, executes the call synchronously
   * and requires a successful response.
   */
  private void grantClusterRole(V1RbacRestApi rbacRestApi, String user, String role, Scope scope) throws IOException {
    Response<Void> res =
        rbacRestApi.addClusterRoleForPrincipal("User:" + user, role, new MdsScope(scope)).execute();
    Assert.assertTrue(res.isSuccessful());
  }

  @AfterClass
  public void tearDown() {
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
    ldapServer.stop();
  }

  /**
   * Each row is expected result, user, resource type, resource name, operation and scope, with
   * three probes per user and scope: Read on topic "pants", Alter on SecurityMetadata "*" and
   * AlterAccess on all topics. For example USER_ADMIN_OTHER on otherCluster is allowed Alter and
   * AlterAccess but denied Read, and even the super users are denied Read.
   */
  @DataProvider(parallel = true)
  public Object[][] authorizeCallTestCases() {
    return new Object[][]{
        // complete set for: nobody on mdsCluster
        {AuthorizeResult.DENIED, NOBODY, "Topic", "pants", "Read", mdsKafkaCluster},
        {AuthorizeResult.DENIED, NOBODY, "SecurityMetadata", "*", "Alter", mdsKafkaCluster},
        {AuthorizeResult.DENIED, NOBODY, "Topic", "*", "AlterAccess", mdsKafkaCluster},

        // complete set for: nobody on other cluster
        {AuthorizeResult.DENIED, NOBODY, "Topic", "pants", "Read", otherCluster},
        {AuthorizeResult.DENIED, NOBODY, "SecurityMetadata", "*", "Alter", otherCluster},
        {AuthorizeResult.DENIED, NOBODY, "Topic", "*", "AlterAccess", otherCluster},

        // complete set for: superUser on mdsCluster
        {AuthorizeResult.DENIED, SUPER_USER, "Topic", "pants", "Read", mdsKafkaCluster},
        {AuthorizeResult.ALLOWED, SUPER_USER, "SecurityMetadata", "*", "Alter", mdsKafkaCluster},
        {AuthorizeResult.ALLOWED, SUPER_USER, "Topic", "*", "AlterAccess", mdsKafkaCluster},

        // complete set for: superUser on other cluster
        {AuthorizeResult.DENIED, SUPER_USER, "Topic", "pants", "Read", otherCluster},
        {AuthorizeResult.ALLOWED, SUPER_USER, "SecurityMetadata", "*", "Alter", otherCluster},
        {AuthorizeResult.ALLOWED, SUPER_USER, "Topic", "*", "AlterAccess", otherCluster},

        // complete set for: superUserByInheritance on mdsCluster
        {AuthorizeResult.DENIED, SUPER_USER_BY_GROUP_INHERITANCE, "Topic", "pants", "Read", mdsKafkaCluster},
        {AuthorizeResult.ALLOWED, SUPER_USER_BY_GROUP_INHERITANCE, "SecurityMetadata", "*", "Alter", mdsKafkaCluster},
        {AuthorizeResult.ALLOWED, SUPER_USER_BY_GROUP_INHERITANCE, "Topic", "*", "AlterAccess", mdsKafkaCluster},

        // complete set for: superUserByInheritance on other cluster
        {AuthorizeResult.DENIED, SUPER_USER_BY_GROUP_INHERITANCE, "Topic", "pants", "Read", otherCluster},
        {AuthorizeResult.ALLOWED, SUPER_USER_BY_GROUP_INHERITANCE, "SecurityMetadata", "*", "Alter", otherCluster},
        {AuthorizeResult.ALLOWED, SUPER_USER_BY_GROUP_INHERITANCE, "Topic", "*", "AlterAccess", otherCluster},

        // complete set for: userAdminMds on mdsCluster
        {AuthorizeResult.DENIED, USER_ADMIN_MDS, "Topic", "pants", "Read", mdsKafkaCluster},
        {AuthorizeResult.ALLOWED, USER_ADMIN_MDS, "SecurityMetadata", "*", "Alter", mdsKafkaCluster},
        {AuthorizeResult.ALLOWED, USER_ADMIN_MDS, "Topic", "*", "AlterAccess", mdsKafkaCluster},

        // complete set for: userAdminMds on other cluster
        {AuthorizeResult.DENIED, USER_ADMIN_MDS, "Topic", "pants", "Read", otherCluster},
        {AuthorizeResult.DENIED, USER_ADMIN_MDS, "SecurityMetadata", "*", "Alter", otherCluster},
        {AuthorizeResult.DENIED, USER_ADMIN_MDS, "Topic", "*", "AlterAccess", otherCluster},

        // complete set for: userAdminOther on mdsCluster
        {AuthorizeResult.DENIED, USER_ADMIN_OTHER, "Topic", "pants", "Read", mdsKafkaCluster},
        {AuthorizeResult.DENIED, USER_ADMIN_OTHER, "SecurityMetadata", "*", "Alter", mdsKafkaCluster},
        {AuthorizeResult.DENIED, USER_ADMIN_OTHER, "Topic", "*", "AlterAccess", mdsKafkaCluster},

        // complete set for: userAdminOther on other cluster
        {AuthorizeResult.DENIED, USER_ADMIN_OTHER, "Topic", "pants", "Read", otherCluster},
        {AuthorizeResult.ALLOWED, USER_ADMIN_OTHER, "SecurityMetadata", "*", "Alter", otherCluster},
        {AuthorizeResult.ALLOWED, USER_ADMIN_OTHER, "Topic", "*", "AlterAccess", otherCluster},

        // complete set for: systemAdminMds on mdsCluster
        {AuthorizeResult.ALLOWED, SYSTEM_ADMIN_MDS, "Topic", "pants", "Read", mdsKafkaCluster},
        {AuthorizeResult.ALLOWED, SYSTEM_ADMIN_MDS, "SecurityMetadata", "*", "Alter", mdsKafkaCluster},
        {AuthorizeResult.ALLOWED, SYSTEM_ADMIN_MDS, "Topic", "*", "AlterAccess", mdsKafkaCluster},

        // complete set for: systemAdminMds on other cluster
        {AuthorizeResult.DENIED, SYSTEM_ADMIN_MDS, "Topic", "pants", "Read", otherCluster},
        {AuthorizeResult.DENIED, SYSTEM_ADMIN_MDS, "SecurityMetadata", "*", "Alter", otherCluster},
        {AuthorizeResult.DENIED, SYSTEM_ADMIN_MDS, "Topic", "*", "AlterAccess", otherCluster},

        // complete set for: systemAdminOther on mdsCluster
        {AuthorizeResult.DENIED, SYSTEM_ADMIN_OTHER, "Topic", "pants", "Read", mdsKafkaCluster},
        {AuthorizeResult.DENIED, SYSTEM_ADMIN_OTHER, "SecurityMetadata", "*", "Alter", mdsKafkaCluster},
        {AuthorizeResult.DENIED, SYSTEM_ADMIN_OTHER, "Topic", "*", "AlterAccess", mdsKafkaCluster},

        // complete set for: systemAdminOther on other cluster
        {AuthorizeResult.ALLOWED, SYSTEM_ADMIN_OTHER, "Topic", "pants", "Read", otherCluster},
        {AuthorizeResult.ALLOWED, SYSTEM_ADMIN_OTHER, "SecurityMetadata", "*", "Alter", otherCluster},
        {AuthorizeResult.ALLOWED, SYSTEM_ADMIN_OTHER, "Topic", "*", "AlterAccess", otherCluster},
    };
  }

  /**
   * Builds a single Action from the row's strings and asks the MDS to authorize it for the row's
   * own user, sent through that same user's client.
   */
  @Test(dataProvider = "authorizeCallTestCases")
  public void authorizeTest(
      AuthorizeResult expected,
      String user,
      String resourceType,
      String resourceName,
      String operation,
      Scope scope
  ) throws Throwable {
    String principal = "User:" + user;
    List<Action> testAction = Collections.singletonList(
            new Action(
                    scope,
                    new ResourceType(resourceType),
                    resourceName,
                    new Operation(operation)
            )
    );

    final AuthorizeRequest authorizeRequest = new AuthorizeRequest(principal, testAction);
    // Retrofit's body() is null when the response is not successful, so the null check below fails
    // the test if the call itself was rejected.
    final List<AuthorizeResult> resultList = apiClients.get(user).authorize(authorizeRequest).execute().body();
    org.junit.Assert.assertNotNull(resultList);
    // One action was sent, so exactly one result must come back, and it is compared to the
    // expected value.
    org.junit.Assert.assertEquals(1L, resultList.size());
    org.junit.Assert.assertEquals(expected, resultList.get(0));
  }

  /**
   * Each row is the granting user, whether the grant is expected to succeed and the scope it
   * targets.
   */
  @DataProvider(parallel = true)
  public Object[][] actuallyGrantingRolesTestCases() {
    return new Object[][]{
        {SUPER_USER, true, mdsKafkaCluster},
        {SUPER_USER, true, otherCluster},

        {USER_ADMIN_MDS, true, mdsKafkaCluster},
        {USER_ADMIN_MDS, false, otherCluster},

        {SYSTEM_ADMIN_MDS, true, mdsKafkaCluster},
        {SYSTEM_ADMIN_MDS, false, otherCluster},

        {USER_ADMIN_OTHER, false, mdsKafkaCluster},
        {USER_ADMIN_OTHER, true, otherCluster},

        {SYSTEM_ADMIN_OTHER, false, mdsKafkaCluster},
        {SYSTEM_ADMIN_OTHER, true, otherCluster},
    };
  }

  @Test(dataProvider = "actuallyGrantingRolesTestCases")
  public void rolebindingTest(
      String grantor,
      boolean expected,
      Scope scope
  ) throws IOException {
    V1RbacRestApi rbacRestApi = apiClients.get(grantor);
    // A fresh grantee per row keeps parallel rows from creating the same role binding.
    String grantee = "testUser-" + TestIndependenceUtil.getUniqueInteger();

    // Tries to give the Operator role on the row's scope; the expected outcome is only whether the
    // response is successful.
    Response<Void> res = rbacRestApi.addClusterRoleForPrincipal("User:" + grantee, "Operator",
        new MdsScope(scope)).execute();
    MatcherAssert.assertThat(res.isSuccessful(), Is.is(expected));

  }

  /**
   * The admin client below talks to the metadata cluster, so only the two super users and
   * SYSTEM_ADMIN_MDS are expected to create topics there.
   */
  @DataProvider(parallel = true)
  public Object[][] createTopicTestCases() {
    return new Object[][]{
        {SUPER_USER, true},
        {SUPER_USER_BY_GROUP_INHERITANCE, true},
        {NOBODY, false},
        {USER_ADMIN_MDS, false},
        {USER_ADMIN_OTHER, false},
        {SYSTEM_ADMIN_MDS, true},
        {SYSTEM_ADMIN_OTHER, false},
    };
  }

  @Test
  public void testAclsNeedAccessToTheResource() throws IOException {
    // A literal READ-allow ACL for User:acl-user from any host on topic "acl-topic".
    AclBinding binding = new AclBinding(new ResourcePattern(
        org.apache.kafka.common.resource.ResourceType.TOPIC, "acl-topic", PatternType.LITERAL),
        new AccessControlEntry("User:acl-user", "*", AclOperation.READ, AclPermissionType.ALLOW));
    // NOBODY must get 403 on create, while the super user's identical request succeeds.
    CreateAclRequest create = new CreateAclRequest(otherCluster, binding);
    Assert.assertEquals(apiClients.get(NOBODY).createAcls(create).execute().code(), 403);
    Assert.assertTrue(apiClients.get(SUPER_USER).createAcls(create).execute().isSuccessful());

    AclFilter all = new AclFilter(otherCluster, AclBindingFilter.ANY);
    // Describe and delete by NOBODY return empty lists rather than errors.
    Assert.assertEquals(apiClients.get(NOBODY).describeAcls(all).execute().body(),
        Collections.emptyList());
    Assert.assertEquals(apiClients.get(NOBODY).deleteAcls(all).execute().body(),
        Collections.emptyList());
    // USER_ADMIN_OTHER sees the single binding, which also shows NOBODY's delete above removed
    // nothing; exact equality holds only while no other test adds ACLs on otherCluster.
    Assert.assertEquals(apiClients.get(USER_ADMIN_OTHER).describeAcls(all).execute().body(),
        Collections.singletonList(binding));
  }

  @Test(dataProvider = "createTopicTestCases")
  public void testActuallyCreatingATopic(String user, boolean expected) throws TimeoutException, InterruptedException {
    // Admin client connected to the metadata cluster as the row's user.
    KafkaTestUtils.ClientBuilder clientBuilder = rbacClusters.mdsClientBuilder(user);
    AdminClient adminClient = clientBuilder.buildAdminClient();
    // The name includes the user, so each row creates a distinct topic, e.g.
    // "test-topic-superUser".
    String topicName = "test-topic-" + user;
    // Empty partition count and replication factor leave both to broker defaults.
    final CreateTopicsResult result =
        adminClient.createTopics(
            Collections.singletonList(new NewTopic(topicName, Optional.empty(), Optional.empty())),
            new CreateTopicsOptions()
        );
    try {
      // Waits up to 5 seconds; a rejected request surfaces as ExecutionException, while a
      // TimeoutException propagates and fails the row whatever it expected.
      result.all().get(5, TimeUnit.SECONDS);
      Assert.assertTrue(expected);
    } catch (ExecutionException e) {
      e.printStackTrace();
      Assert.assertFalse(expected);
    } finally {
      // Closed in finally so the client is released whether the create succeeds, fails or an
      // assertion throws.
      adminClient.close();
    }
  }
}
