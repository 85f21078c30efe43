package integration.rbacapi.api.v1;

import io.confluent.security.test.utils.RbacClusters;

import org.junit.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;

/**
 * These tests focus on the users and groups known to MDS, as synced
 * from the LDAP server. The local LDAP crud API is used to change users
 * and groups on the server side.
 *
 * This class checks the scenario where "ldap.search.mode" is configured as "USERS".
 */
@Test(groups = "classParallelTests")
public class UserGroupTestsWithLdapSearchModeToUsers extends UserGroupTestsCommon {

    @BeforeClass
    public void setupConfig() throws Exception {
        // The LDAP server has to be running first, because its port goes into the broker config on
        // the next line.
        setupLdap();
        RbacClusters.Config rbacConfig = KafkaConfigTool.justLDAPv1(actualLdapPort, "kafka");
        // A short refresh interval lets LDAP changes reach MDS within the waits these tests use.
        rbacConfig.overrideMetadataBrokerConfig("ldap.refresh.interval.ms", String.valueOf(LDAP_REFRESH_INTERVAL_MS));
        rbacConfig.overrideMetadataBrokerConfig("ldap.search.mode", "USERS");
        rbacConfig.overrideMetadataBrokerConfig("ldap.user.memberof.attribute", "mail");
        setupClusters(rbacConfig);
    }

    /**
     * Tests that at the cluster creation,
     * - there are no groups known to MDS
     * - there are some users known to MDS
     */
    @Test
    public void contentCheck_cleanSlate() throws Exception {
        // No group is known before any group has a member, so this list starts empty.
        Assert.assertTrue(getGroupListReturnedByMds().isEmpty());
        Assert.assertFalse(getUserListReturnedByMds().isEmpty());
        Assert.assertEquals(getExpectedListOfAllUsers(), getUserListReturnedByMds());
        Assert.assertEquals(getExpectedListOfAllGroups(), getGroupListReturnedByMds());
    }

    /**
     * Tests that creation and deletion of users is synced to MDS.
     *
     * The ldap local crud is used to create and delete users directly
     * on the server side.
     */
    @Test
    public void contentCheck_shouldSeeBasicUserList() {
        String user1 = createUser();

        // MDS syncs from LDAP on a refresh cycle, so every change is followed by a wait rather
        // than checked at once.
        waitAndCheckForMdsUsersToMatchLocalUsers();

        String user2 = createUser();
        waitAndCheckForMdsUsersToMatchLocalUsers();

        deleteUser(user1);
        waitAndCheckForMdsUsersToMatchLocalUsers();

        deleteUser(user2);
        waitAndCheckForMdsUsersToMatchLocalUsers();
    }

    /**
     * Test that we don't see LDAP groups if they have no users even when the LDAP groups exist
     */
    @Test
    public void contentCheck_shouldSeeGroupsOnlyWhenTheyHaveUsers() throws Exception {
        Assert.assertTrue(getGroupListReturnedByMds().isEmpty());

        String group1 = createGroup();
        String group2 = createGroup();
        String dummyUser = createUser();
        // Waiting for a user created after both groups shows a sync has run since then. The empty
        // check that follows proves groups with no members stay hidden.
        waitAndCheckForUserToAppear(dummyUser);
        Assert.assertTrue(getGroupListReturnedByMds().isEmpty());

        String user1 = createUser();
        String user2 = createUser();

        // add users to the groups
        addUserToGroup(user1, group1);
        waitAndCheckForGroupToAppear(group1);

        addUserToGroup(user2, group2);
        waitAndCheckForGroupToAppear(group2);

        // now remove those groups
        deleteGroup(group1);
        waitAndCheckForGroupToDisappear(group1);

        removeUserFromGroup(user2, group2);
        waitAndCheckForGroupToDisappear(group2);
    }

}
