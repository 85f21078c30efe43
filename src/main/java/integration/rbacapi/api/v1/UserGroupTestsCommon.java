/*
 * Abstract TestNG base that starts an LDAP server and RBAC clusters, then checks the MDS
 * user/group listing endpoint both for access control and for content that must match what the
 * tests put into LDAP. A subclass must call setupLdap and then setupClusters: the config it passes
 * is built from actualLdapPort, and the two seeded users must exist before setupClusters logs them
 * in. Users and groups made through createUser and createGroup are tracked in two lists. Those
 * lists feed the expected sorted lists and the cleanup that runs before and after each test
 * method. The waitAndCheck helpers poll MDS with Awaitility until its view catches up with LDAP or
 * the propagation limit runs out.
 */
package integration.rbacapi.api.v1;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrudWithMemberOf;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.kafka.common.resource.PatternType;
import org.awaitility.Awaitility;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsTestUtil;
import utils.ScopeBuilder;

@Test(groups = "classParallelTests")
public abstract class UserGroupTestsCommon {

    protected LdapServer ldapServer;
    protected int actualLdapPort;
    protected LdapCrud ldapCrud;

    protected static final String BROKER_USER = "kafka";
    protected static final String USER_ADMIN = "cross_cluster_user_admin";
    /**
     * Poll delay for every waitAndCheck helper; the subclass also sets ldap.refresh.interval.ms to
     * this value, so MDS re-reads LDAP on the same 10 ms cadence the helpers wait before their
     * first poll.
     */
    protected static final int LDAP_REFRESH_INTERVAL_MS = 10;
    /**
     * Upper bound for each waitAndCheck helper: past 5000 ms of failing assertions the wait fails
     * the test.
     */
    protected static final int LDAP_MAX_PROPAGATION_INTERVAL_MS = 5000;

    /**
     * Names made through createUser or createGroup and not yet deleted. The two seeded users are
     * never in here; getExpectedListOfAllUsers adds them back. Cleanup swaps in new lists rather
     * than clearing these.
     */
    private List<String> currentLdapUsers = new LinkedList<>();
    private List<String> currentLdapGroups = new LinkedList<>();

    protected RbacClusters rbacCluster;
    protected int actualMdsPort;

    // Main clients that the tests will run with.
    protected V1RbacRestApi userAdminClient;
    protected V1RbacRestApi brokerUserClient;

    // Scopes shared by the tests.
    protected static MdsScope KAFKA_CLUSTER = ScopeBuilder.withKafka("kafka1").build();
    /**
     * Shares the Kafka cluster id with KAFKA_CLUSTER but adds a KSQL cluster, so it is a separate
     * scope: a role granted on one leaves the other returning 403 in the access tests.
     */
    protected static MdsScope KSQL_CLUSTER =
        ScopeBuilder.withKafka("kafka1").withKSQL("ksql1").build();

    protected void setupLdap() {
        // The server starts empty, so the two seeded users below are the only entries until a test
        // adds more.
        ldapServer = LdapServer.defaultServerNoUsers().start();
        actualLdapPort = ldapServer.actualPort();
        ldapCrud = new ExampleComLdapCrudWithMemberOf(actualLdapPort);


        // Always seed with the basic users so there's something there.
        ldapCrud.createUser(BROKER_USER);
        ldapCrud.createUser(USER_ADMIN);
    }

    protected void setupClusters(RbacClusters.Config rbacConfig) throws Exception {
        rbacCluster = new RbacClusters(rbacConfig);

        // Get MDS port and stand-up health.
        actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacCluster);
        // Blocks until the broker user gets 200 from getRoleNames, so the role grants below do not
        // hit a server that is still starting.
        waitForClusterToBoot();

        // The ordering is important here.
        // 1) Broker user must first log in and grant the UserAdmin role to the cross-cluster user admin.
        // 2) Only then is the cross-cluster user admin logged in and given its client.
        brokerUserClient = getApiClientForNewUser(BROKER_USER);
        // UserAdmin on both scopes lets userAdminClient list users and groups on KAFKA_CLUSTER and
        // grant roles to test principals later.
        brokerUserClient
            .addClusterRoleForPrincipal(
                "User:" + USER_ADMIN,
                "UserAdmin",
                KAFKA_CLUSTER
            )
            .execute();
        // Now, do the same thing for the KSQL scope.
        brokerUserClient
            .addClusterRoleForPrincipal(
                "User:" + USER_ADMIN,
                "UserAdmin",
                KSQL_CLUSTER
            )
            .execute();
        // Built last; getApiClientForNewUser waits up to 25 s for this user to get 200 from
        // getRoleNames.
        userAdminClient = getApiClientForNewUser(USER_ADMIN);
    }

    /**
     * Runs once per class, after every test method: it stops LDAP, then the clusters, and hands
     * the MDS port back through MdsTestUtil.releasePort.
     */
    @AfterClass
    public void tearDown() {
        ldapServer.stop();
        rbacCluster.shutdown();
        MdsTestUtil.releasePort(actualMdsPort);
    }

    /**
     * Cleaning on both sides of each method means a test never starts with users or groups left by
     * an earlier one in the same instance.
     */
    @BeforeMethod
    public void setup() throws Exception {
        cleanupUsersGroups();
    }

    @AfterMethod
    public void cleanup() throws Exception {
        cleanupUsersGroups();
    }

    /**
     * A fresh user with no role must get 403 for every type filter in both scopes, and 400 for the
     * invalid type.
     */
    @Test
    public void accessCheck_nonAdminUserShouldNotSeeAnything() throws Exception {
        String testUser = createUser();
        V1RbacRestApi testUserClient = getApiClientForNewUser(testUser);

        accessCheckIfClientCanActAsAdminOnScope(testUserClient, KAFKA_CLUSTER, false);
        accessCheckIfClientCanActAsAdminOnScope(testUserClient, KSQL_CLUSTER, false);
    }

    @Test
    public void accessCheck_anyClusterAdminShouldSeeSomethingForCorrectScope() throws Exception {
        String testUser = createUser();
        V1RbacRestApi testUserClient = getApiClientForNewUser(testUser);
        accessCheckIfClientCanActAsAdminOnScope(testUserClient, KAFKA_CLUSTER, false);

        // UserAdmin on KAFKA_CLUSTER alone opens that scope only; the KSQL scope still answers
        // 403.
        assignClusterRoleToUser(KAFKA_CLUSTER, testUser, "UserAdmin");
        accessCheckIfClientCanActAsAdminOnScope(testUserClient, KAFKA_CLUSTER, true);
        accessCheckIfClientCanActAsAdminOnScope(testUserClient, KSQL_CLUSTER, false);
    }

    @Test
    public void accessCheck_anyResourceOwnerShouldSeeSomethingForCorrectScope() throws Exception {
        String testUser = createUser();
        V1RbacRestApi testUserClient = getApiClientForNewUser(testUser);
        accessCheckIfClientCanActAsAdminOnScope(testUserClient, KAFKA_CLUSTER, false);

        // ResourceOwner on the literal "*" topic pattern is enough to list users and groups on the
        // Kafka scope, without any cluster role.
        ResourcePattern resourcePattern =
            new ResourcePattern("Topic", "*", PatternType.LITERAL);
        assignResourceRoleToUser(
            KAFKA_CLUSTER,
            testUser,
            "ResourceOwner",
            Collections.singletonList(resourcePattern));

        accessCheckIfClientCanActAsAdminOnScope(testUserClient, KAFKA_CLUSTER, true);
        accessCheckIfClientCanActAsAdminOnScope(testUserClient, KSQL_CLUSTER, false);
    }

    @Test
    public void accessCheck_usersInheritAdminPermissionsFromGroups() throws Exception {
        String kafkaAdminUser = createUser();
        V1RbacRestApi kafkaAdminClient = getApiClientForNewUser(kafkaAdminUser);
        accessCheckIfClientCanActAsAdminOnScope(kafkaAdminClient, KAFKA_CLUSTER, false);

        String kafkaAdminGroup = createGroup();
        addUserToGroup(kafkaAdminUser, kafkaAdminGroup);

        // Both waits make sure MDS has picked up the new user and group before the role goes to
        // the group; the access checks that follow do not poll, so they depend on this.
        waitAndCheckForUserToAppear(kafkaAdminUser);
        waitAndCheckForGroupToAppear(kafkaAdminGroup);

        assignClusterRoleToGroup(KAFKA_CLUSTER, kafkaAdminGroup, "UserAdmin");

        accessCheckIfClientCanActAsAdminOnScope(kafkaAdminClient, KAFKA_CLUSTER, true);
        accessCheckIfClientCanActAsAdminOnScope(kafkaAdminClient, KSQL_CLUSTER, false);

        String resourceOwnerUser = createUser();
        V1RbacRestApi resourceOwnerClient = getApiClientForNewUser(resourceOwnerUser);
        accessCheckIfClientCanActAsAdminOnScope(resourceOwnerClient, KAFKA_CLUSTER, false);

        String resourceOwnerGroup = createGroup();
        addUserToGroup(resourceOwnerUser, resourceOwnerGroup);

        waitAndCheckForUserToAppear(resourceOwnerUser);
        waitAndCheckForGroupToAppear(resourceOwnerGroup);

        ResourcePattern resourcePattern =
            new ResourcePattern("Topic", "*", PatternType.LITERAL);
        assignResourceRoleToGroup(
            KAFKA_CLUSTER,
            resourceOwnerGroup,
            "ResourceOwner",
            Collections.singletonList(resourcePattern));

        accessCheckIfClientCanActAsAdminOnScope(resourceOwnerClient, KAFKA_CLUSTER, true);
        accessCheckIfClientCanActAsAdminOnScope(resourceOwnerClient, KSQL_CLUSTER, false);
    }

    @Test
    public void commonContentCheck_shouldSeeCorrectUserGroupList() throws Exception {
        // Putting both seeded users in a group gets them listed even in a search mode that only
        // shows group members, and getExpectedListOfAllUsers always includes them.
        String adminGroup = createGroup();
        addUserToGroup(BROKER_USER, adminGroup);
        addUserToGroup(USER_ADMIN, adminGroup);
        // Each call compares users, groups and the combined list against the tracked lists,
        // polling until the first two match.
        waitAndCheckForMdsDataToMatchLocalData();

        String user1 = createUser();
        String user2 = createUser();
        String group = createGroup();
        addUserToGroup(user1, group);
        addUserToGroup(user2, group);
        waitAndCheckForMdsDataToMatchLocalData();

        // Deleting drops the names from the tracked lists, so MDS must drop them as well;
        // adminGroup stays and keeps the seeded users listed.
        deleteUser(user1);
        deleteUser(user2);
        deleteGroup(group);
        waitAndCheckForMdsDataToMatchLocalData();
    }

    /**
     * Makes sure the API is returning sorted and deterministic data in terms of ordering.
     */
    @Test
    public void commonContentCheck_shouldGetDeterministicSortedOutput() throws Exception {
        // Want to have a few users around to validate sorting. Check that they're clearly separated
        // in their user/group types. Tough to pull off without sufficient volume.
        String adminGroup = createGroup();
        addUserToGroup(BROKER_USER, adminGroup);
        addUserToGroup(USER_ADMIN, adminGroup);
        // Ten pairs, each user alone in its own group, giving 12 expected users (10 plus the two
        // seeds) and 11 expected groups (10 plus adminGroup).
        for (int i = 0; i < 10; i++) {
            String group = createGroup();
            String user = createUser();
            addUserToGroup(user, group);
        }
        waitAndCheckForMdsDataToMatchLocalData();

        // Do two calls and check that they're in sync.
        Assert.assertEquals(getUserListReturnedByMds(), getUserListReturnedByMds());
        Assert.assertEquals(getGroupListReturnedByMds(), getGroupListReturnedByMds());
        Assert.assertEquals(getUserAndGroupReturnedByMds(), getUserAndGroupReturnedByMds());

        // Sorting the returned lists must not change their order.
        List<String> sortedUserList = getUserListReturnedByMds().stream()
            .sorted()
            .collect(Collectors.toList());
        Assert.assertEquals(sortedUserList, getUserListReturnedByMds());

        List<String> sortedGroupList = getGroupListReturnedByMds().stream()
            .sorted()
            .collect(Collectors.toList());
        Assert.assertEquals(sortedGroupList, getGroupListReturnedByMds());

        List<String> sortedPrincipalList = getUserAndGroupReturnedByMds().stream()
            .sorted()
            .collect(Collectors.toList());
        Assert.assertEquals(sortedPrincipalList, getUserAndGroupReturnedByMds());
    }

    protected static void assertEqualsWithAwait(Object expected, Object actual) {
        Awaitility
            .await()
            .atMost(2L, TimeUnit.SECONDS)
            .untilAsserted(() -> Assert.assertEquals(expected, actual));
    }


    /**
     * Not polled, so any role change must already be in effect when this runs. The three valid
     * calls must all return 200, or all 403, as expectedToHaveAccess says.
     */
    private static void accessCheckIfClientCanActAsAdminOnScope(
        V1RbacRestApi client,
        MdsScope scope,
        boolean expectedToHaveAccess) throws IOException {

        // We don't check for the actual list contents. The point here is to check for RBAC
        // behavior, not content.
        int expectedResponseCode = (expectedToHaveAccess) ? 200 : 403;

        // An invalid "type" param is rejected with a 400 whether or not the caller has access.
        int expectedResponseCodeForInvalidParam = (expectedToHaveAccess) ? 400 : 400;

        // Wildcard option.
        int responseCode = client.getUserGroupList(scope, null).execute().code();
        Assert.assertEquals(expectedResponseCode, responseCode);

        // Explicit user option.
        responseCode = client.getUserGroupList(scope, "user").execute().code();
        Assert.assertEquals(expectedResponseCode, responseCode);

        // Explicit group option.
        responseCode = client.getUserGroupList(scope, "group").execute().code();
        Assert.assertEquals(expectedResponseCode, responseCode);

        // Invalid option.
        responseCode = client.getUserGroupList(scope, "NeitherUserNorGroup").execute().code();
        Assert.assertEquals(expectedResponseCodeForInvalidParam, responseCode);
    }

    /**
     * Polls getRoleNames as the broker user for up to 25 s; the user name is passed to the factory
     * twice.
     */
    private void waitForClusterToBoot() {
        final V1RbacRestApi userClient =
            V1RbacRetrofitFactory.build(
                MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort,
                BROKER_USER,
                BROKER_USER);

        // ConnectException is ignored so that a port not yet accepting connections counts as
        // another failed poll instead of ending the wait.
        Awaitility.given().ignoreException(ConnectException.class)
            .await()
            .atMost(25, TimeUnit.SECONDS)
            .untilAsserted(() ->
                Assert.assertEquals("MDS/Kafka didn't start in time.",
                    200,
                    userClient.getRoleNames().execute().code())
            );
    }

    /**
     * The name is "testUser-" plus eight random letters, so names rarely clash between tests.
     * Recording it in currentLdapUsers makes cleanup delete it and makes it count in the expected
     * user list.
     */
    protected String createUser() {
        String testUser = "testUser-" + RandomStringUtils.randomAlphabetic(8);
        ldapCrud.createUser(testUser);

        currentLdapUsers.add(testUser);
        return testUser;
    }

    /**
     * List.remove(Object) drops the first equal entry, so the name stops counting toward the
     * expected users.
     */
    protected void deleteUser(String username) {
        ldapCrud.deleteUser(username);

        currentLdapUsers.remove(username);
    }

    protected String createGroup() {
        String testGroup = "testGroup-" + RandomStringUtils.randomAlphabetic(8);
        ldapCrud.createGroup(testGroup);

        currentLdapGroups.add(testGroup);
        return testGroup;
    }

    protected void deleteGroup(String groupname) {
        ldapCrud.deleteGroup(groupname);

        currentLdapGroups.remove(groupname);
    }

    /**
     * Membership is not tracked locally; only user and group names feed the expected lists.
     */
    protected void addUserToGroup(String userName, String groupName) {
        this.ldapCrud.addUserToGroup(userName, groupName);
    }

    protected void removeUserFromGroup(String userName, String groupName) {
        this.ldapCrud.removeUserFromGroup(userName, groupName);
    }

    /**
     * Copies the tracked users, adds the two seeds, prefixes "User:" and sorts. For example,
     * [testUser-b, testUser-a] gives [User:cross_cluster_user_admin, User:kafka, User:testUser-a,
     * User:testUser-b]. Copying keeps the seeds out of currentLdapUsers, so cleanup never deletes
     * them.
     */
    protected List<String> getExpectedListOfAllUsers() {
        List<String> listCopy = new LinkedList<>(currentLdapUsers);
        listCopy.add(BROKER_USER);
        listCopy.add(USER_ADMIN);
        return listCopy.stream()
            .map(user -> "User:" + user)
            .sorted()
            .collect(Collectors.toList());
    }

    /**
     * Group list and user list are two discretely tracked items, so the locally calculated list
     * is decorated with the type.
     */
    protected List<String> getExpectedListOfAllGroups() {
        // No groups are seeded, so with nothing tracked this returns an empty list.
        return currentLdapGroups.stream()
            .map(group -> "Group:" + group)
            .sorted()
            .collect(Collectors.toList());
    }

    /**
     * Always asks through userAdminClient on KAFKA_CLUSTER with type "user". Because of the 200
     * assertion, a failing status inside an Awaitility block is retried just like a wrong list.
     */
    protected List<String> getUserListReturnedByMds() throws Exception {
        Response<List<String>> response = userAdminClient.getUserGroupList(KAFKA_CLUSTER, "user").execute();
        Assert.assertEquals(200, response.code());
        return response.body();
    }

    /**
     * Same call with type "group".
     */
    protected List<String> getGroupListReturnedByMds() throws Exception {
        Response<List<String>> response = userAdminClient.getUserGroupList(KAFKA_CLUSTER, "group").execute();
        Assert.assertEquals(200, response.code());
        return response.body();
    }

    /**
     * A null type asks for users and groups together, the wildcard case.
     */
    protected List<String> getUserAndGroupReturnedByMds() throws Exception {
        Response<List<String>> response = userAdminClient.getUserGroupList(KAFKA_CLUSTER, null).execute();
        Assert.assertEquals(200, response.code());
        return response.body();
    }

    /**
     * Prepares for the next test.
     */
    private void cleanupUsersGroups() throws Exception {
        // Deletes every tracked user, then waits only for the last one to vanish from MDS, taking
        // that as the sign that the batch has propagated. The list is replaced before the wait, so
        // any later expected list starts without these names.
        if (!currentLdapUsers.isEmpty()) {
            String lastUser = currentLdapUsers.get(currentLdapUsers.size() - 1);
            for (String user : currentLdapUsers) {
                ldapCrud.deleteUser(user);
            }
            currentLdapUsers = new LinkedList<>();
            waitAndCheckForUserToDisappear(lastUser);
        }

        // Groups go after users and use the same wait on the last entry.
        if (!currentLdapGroups.isEmpty()) {
            String lastGroup = currentLdapGroups.get(currentLdapGroups.size() - 1);
            for (String group : currentLdapGroups) {
                ldapCrud.deleteGroup(group);
            }
            currentLdapGroups = new LinkedList<>();
            waitAndCheckForGroupToDisappear(lastGroup);
        }
    }

    /**
     * Builds a client with the user name passed twice, then polls getRoleNames for up to 25 s
     * until this user gets 200.
     */
    private V1RbacRestApi getApiClientForNewUser(String user) {
        final V1RbacRestApi userClient =
            V1RbacRetrofitFactory.build(
                MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort,
                user,
                user);

        // Wait for the new user to propagate to MDS.
        Awaitility
            .given()
            .ignoreException(ConnectException.class)
            .await()
            .atMost(25, TimeUnit.SECONDS)
            .untilAsserted(() ->
                Assert.assertEquals(
                    "New user didn't propagate to MDS in time.",
                    200,
                    userClient.getRoleNames().execute().code()));

        return userClient;
    }

    /**
     * Waits one LDAP refresh interval (10 ms) before the first poll, then polls every 10 ms for up
     * to 5000 ms; every waitAndCheck helper below uses the same timing.
     */
    protected void waitAndCheckForGroupToAppear(String groupName) {
        Awaitility
            .with()
            .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .and()
            .pollInterval(10, TimeUnit.MILLISECONDS)
            .await()
            .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .untilAsserted(() -> {
                Assert.assertTrue(
                    getGroupListReturnedByMds().contains("Group:" + groupName));
            });
    }

    protected void waitAndCheckForUserToAppear(String userName) {
        Awaitility
            .with()
            .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .and()
            .pollInterval(10, TimeUnit.MILLISECONDS)
            .await()
            .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .untilAsserted(() -> {
                Assert.assertTrue(
                    getUserListReturnedByMds().contains("User:" + userName));
            });
    }

    /**
     * assertFalse passes as soon as the name is missing, so it also passes at once for a name MDS
     * never listed.
     */
    protected void waitAndCheckForGroupToDisappear(String groupName) {
        Awaitility
            .with()
            .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .and()
            .pollInterval(10, TimeUnit.MILLISECONDS)
            .await()
            .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .untilAsserted(() -> {
                Assert.assertFalse(
                    getGroupListReturnedByMds().contains("Group:" + groupName));
            });
    }

    protected void waitAndCheckForUserToDisappear(String userName) {
        Awaitility
            .with()
            .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .and()
            .pollInterval(10, TimeUnit.MILLISECONDS)
            .await()
            .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .untilAsserted(() -> {
                Assert.assertFalse(
                    getUserListReturnedByMds().contains("User:" + userName));
            });
    }

    protected void waitAndCheckForGroupListToBeEmpty() {
        Awaitility
            .with()
            .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .and()
            .pollInterval(10, TimeUnit.MILLISECONDS)
            .await()
            .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .untilAsserted(() -> {
                Assert.assertTrue(
                    getGroupListReturnedByMds().isEmpty());
            });
    }

    protected void waitAndCheckForUserListToBeEmpty() {
        Awaitility
            .with()
            .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .and()
            .pollInterval(10, TimeUnit.MILLISECONDS)
            .await()
            .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .untilAsserted(() -> {
                Assert.assertTrue(
                    getUserListReturnedByMds().isEmpty());
            });
    }

    /**
     * Compares the whole sorted, "Group:"-prefixed expected list with the MDS response, so an
     * extra, missing or misordered entry keeps it polling.
     */
    protected void waitAndCheckForMdsGroupsToMatchLocalGroups() {
        Awaitility
            .with()
            .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .and()
            .pollInterval(10, TimeUnit.MILLISECONDS)
            .await()
            .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .untilAsserted(() -> Assert.assertEquals(getExpectedListOfAllGroups(), getGroupListReturnedByMds()));
    }

    protected void waitAndCheckForMdsUsersToMatchLocalUsers() {
        Awaitility
            .with()
            .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .and()
            .pollInterval(10, TimeUnit.MILLISECONDS)
            .await()
            .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .untilAsserted(() -> Assert.assertEquals(getExpectedListOfAllUsers(), getUserListReturnedByMds()));
    }

    /**
     * Users and groups are each awaited first; the combined list is then checked once, without
     * polling.
     */
    protected void waitAndCheckForMdsDataToMatchLocalData() throws Exception {
        waitAndCheckForMdsUsersToMatchLocalUsers();
        waitAndCheckForMdsGroupsToMatchLocalGroups();

        // Groups go first because "Group:" sorts before "User:", so this concatenation is the
        // fully sorted order the combined response must have.
        List<String> expectedList = Stream.concat(
                getExpectedListOfAllGroups().stream(),
                getExpectedListOfAllUsers().stream())
            .collect(Collectors.toList());

        Assert.assertEquals(expectedList, getUserAndGroupReturnedByMds());
    }

    private void assignClusterRoleToUser(
        MdsScope targetScope,
        String testUser,
        String clusterRole) throws IOException {

        int responseCode = userAdminClient
            .addClusterRoleForPrincipal(
                "User:" + testUser, clusterRole, targetScope)
            .execute()
            .code();
        // The grant must answer 204 No Content; each of the other assign helpers checks for the
        // same code.
        Assert.assertEquals(204, responseCode);
    }

    private void assignClusterRoleToGroup(
        MdsScope targetScope,
        String testGroup,
        String clusterRole) throws IOException {

        int responseCode = userAdminClient
            .addClusterRoleForPrincipal(
                "Group:" + testGroup, clusterRole, targetScope)
            .execute()
            .code();
        Assert.assertEquals(204, responseCode);
    }

    private void assignResourceRoleToUser(
        MdsScope assignedScope,
        String testUser,
        String resourceRole,
        List<ResourcePattern> resourcePatterns) throws IOException {

        // The ResourcesRequest pairs the scope with the patterns, such as KAFKA_CLUSTER with the
        // single literal "*" Topic pattern used by the tests.
        int responseCode = userAdminClient
            .addRoleResourcesForPrincipal(
                "User:" + testUser,
                resourceRole,
                new ResourcesRequest(assignedScope, resourcePatterns))
            .execute().code();
        Assert.assertEquals(204, responseCode);
    }

    private void assignResourceRoleToGroup(
        MdsScope assignedScope,
        String testGroup,
        String resourceRole,
        List<ResourcePattern> resourcePatterns) throws IOException {

        int responseCode = userAdminClient
            .addRoleResourcesForPrincipal(
                "Group:" + testGroup,
                resourceRole,
                new ResourcesRequest(assignedScope, resourcePatterns))
            .execute().code();
        Assert.assertEquals(204, responseCode);
    }
}
