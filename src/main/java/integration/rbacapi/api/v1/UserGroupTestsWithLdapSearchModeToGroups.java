/*
 * Runs the shared user/group tests against LDAP searched in group mode, with the refresh interval
 * cut to the base class's 10 ms so the waitAndCheck helpers converge quickly. setupConfig starts
 * LDAP first because the config needs its port, and only then boots the clusters. Its own tests
 * check that in this mode MDS lists groups directly but lists users only while they belong to a
 * group.
 */
package integration.rbacapi.api.v1;

import io.confluent.security.test.utils.RbacClusters;

import org.junit.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;

/**
 * Runs the common user/group tests with LDAP configured to search in GROUPS mode.
 */
@Test(groups = "classParallelTests")
public class UserGroupTestsWithLdapSearchModeToGroups
    extends UserGroupTestsCommon {


    @BeforeClass
    public void setupConfig() throws Exception {
        setupLdap();

        final RbacClusters.Config rbacConfig =
            KafkaConfigTool.justLDAPv1(actualLdapPort, "kafka");

        // Modify the LDAP config to show up and react quicker.
        rbacConfig.overrideMetadataBrokerConfig(
            "ldap.refresh.interval.ms", String.valueOf(LDAP_REFRESH_INTERVAL_MS));

        // Modify the LDAP config to search in groups.
        rbacConfig.overrideMetadataBrokerConfig(
            "ldap.search.mode", "GROUPS");
        rbacConfig.overrideMetadataBrokerConfig(
            "ldap.user.memberof.attribute", "mail");

        setupClusters(rbacConfig);
    }

    /**
     * Checks that the LDAP server provisioned a clean slate of data, which all subsequent
     * tests depend on.
     */
    @Test
    public void contentCheck_cleanSlate() throws Exception {
        // The seeded users belong to no group, so MDS lists none of them. The user check therefore
        // expects a mismatch with getExpectedListOfAllUsers, which always holds the two seeds.
        Assert.assertTrue(getGroupListReturnedByMds().isEmpty());
        Assert.assertTrue(getUserListReturnedByMds().isEmpty());

        Assert.assertNotEquals(
            getExpectedListOfAllUsers(),
            getUserListReturnedByMds());
        Assert.assertEquals(
            getExpectedListOfAllGroups(),
            getGroupListReturnedByMds());
    }

    @Test
    public void contentCheck_shouldSeeBasicGroupList() {
        String group1 = createGroup();
        // Groups show up without members, so each create and delete can be awaited through the
        // group list alone.
        waitAndCheckForMdsGroupsToMatchLocalGroups();

        String group2 = createGroup();
        waitAndCheckForMdsGroupsToMatchLocalGroups();

        deleteGroup(group1);
        waitAndCheckForMdsGroupsToMatchLocalGroups();

        deleteGroup(group2);
        waitAndCheckForMdsGroupsToMatchLocalGroups();
    }

    @Test
    public void contentCheck_shouldSeeUsersOnlyWhenInAGroup() throws Exception {
        Assert.assertTrue(getUserListReturnedByMds().isEmpty());

        String user1 = createUser();
        String user2 = createUser();
        String dummyGroup = createGroup();

        // Users without a group never show up, so sync on a group instead.
        waitAndCheckForGroupToAppear(dummyGroup);
        // A point-in-time check, made once the dummy group is visible, that neither group-less
        // user has been listed.
        Assert.assertTrue(getUserListReturnedByMds().isEmpty());

        String group1 = createGroup();
        String group2 = createGroup();

        addUserToGroup(user1, group1);
        waitAndCheckForUserToAppear(user1);
        addUserToGroup(user2, group2);
        waitAndCheckForUserToAppear(user2);

        // Still unequal: the expected list holds the two seeded users, who are in no group until
        // adminGroup below.
        Assert.assertNotEquals(
            getExpectedListOfAllUsers(),
            getUserListReturnedByMds());

        String adminGroup = createGroup();
        addUserToGroup(BROKER_USER, adminGroup);
        addUserToGroup(USER_ADMIN, adminGroup);
        waitAndCheckForMdsUsersToMatchLocalUsers();

        deleteUser(user2);
        waitAndCheckForUserToDisappear(user2);

        deleteGroup(group1);
        waitAndCheckForGroupToDisappear(group1);

        // user1 still exists in LDAP but has lost its only group; this is checked without polling,
        // right after group1 is gone from MDS.
        Assert.assertFalse(getUserListReturnedByMds().contains("User:" + user1));
    }
}
