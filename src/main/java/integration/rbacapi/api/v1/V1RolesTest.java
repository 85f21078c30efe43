/*
 * Tests the v1 role API of MDS against a live cluster. An LDAP server is started, RBAC clusters
 * authenticate against it, and an administrator user is created there and given UserAdmin on the
 * Kafka cluster scope. Tests then read roles in two ways: through the Retrofit client, and as raw
 * JSON compared with a form built from the default roles file. Static fields carry the servers,
 * port and clients from setupClass through the tests to teardownClass, so setupClass must finish
 * before any test runs.
 */
package integration.rbacapi.api.v1;

import com.bazaarvoice.jolt.ArrayOrderObliviousDiffy;
import com.bazaarvoice.jolt.Diffy;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.jackson.V1Role;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.utils.Utils;
import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.RolesTestUtils;

@Test(groups = "classParallelTests")
public class V1RolesTest {

    public static final String USER_ADMINISTRATOR = "administrator";
    private static final String BROKER_USER = "kafka";

    private static LdapServer ldapServer;
    private static LdapCrud ldapCrud;
    private static RbacClusters rbacClusters;
    private static int actualMdsPort;
    private static MdsScope kafkaClusterScope;
    private static V1RbacRestApi rbacRestApi;
    private static String authHeaderValue;
    /**
     * Compares two JSON trees without regard to the order of array elements, so roles whose
     * operation lists are ordered differently still match.
     */
    private static Diffy diffy = new ArrayOrderObliviousDiffy();

    @BeforeClass
    public static void setupClass() throws Exception {
        ldapServer = LdapServer.defaultServerNoUsers().start();
        int actualLdapPort = ldapServer.actualPort();
        ldapCrud = new ExampleComLdapCrud(actualLdapPort);

        // brokerConfig
        rbacClusters = new RbacClusters(KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER));
        String clusterId = rbacClusters.kafkaClusterId();
        kafkaClusterScope = new MdsScope(Scope.kafkaClusterScope(clusterId));

        actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

        // add a user into the LDAP
        List<String> usernames = Arrays.asList(USER_ADMINISTRATOR);
        // The administrator has to exist in LDAP before the Retrofit client and auth header built
        // below can sign in as that user.
        ldapCrud.createUsers(usernames);

        // give the administrator the UserAdmin role on the kafka cluster
        MdsScope kafkaScope = new MdsScope(Scope.kafkaClusterScope(rbacClusters.kafkaClusterId()));
        // The empty set means the binding names no resources and applies to the whole cluster
        // scope.
        rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", kafkaScope.scope(), Collections.emptySet());


        rbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, USER_ADMINISTRATOR);
        authHeaderValue = MdsTestUtil.basicAuthHeader(USER_ADMINISTRATOR);

        // Wait for MDS to be listening, and be sure we can authenticate as well
        // as talk to it
        Awaitility.given()
                .ignoreException(ConnectException.class)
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
        // The MDS port is released only after the clusters are shut down, so it is no longer bound
        // when it goes back to the pool.
        rbacClusters.shutdown();
        MdsTestUtil.releasePort(actualMdsPort);
    }

    @Test
    public void testRole() throws Exception {
        V1Role role = rbacRestApi.getRole("Operator").execute().body();
        Assert.assertNotNull(role.accessPolicy());
        Assert.assertEquals("Cluster", role.accessPolicy().scopeType());
    }

    private Map<String,Object> roleJsonFromRolesEndpoint(String role, int expectedStatus) {
        // Sends a raw request to the roles endpoint at API version "1.0" as the administrator,
        // asserts the HTTP status, and returns the body parsed as a map.
        return RolesTestUtils.roleJsonFromRolesEndpoint(role, "1.0",
                actualMdsPort, authHeaderValue,
                expectedStatus);
    }

    @Test
    public void testUnknownRole() throws Exception {
        // will return with 204 (no content) for all queries on roles that don't exist
        Map<String,Object> roleJson = roleJsonFromRolesEndpoint("NoSuchRole", 204);
        // A 204 reply has no body, so the parsed result is null.
        Assert.assertNull(roleJson);
    }

    /**
     * Builds the expected V1 form of a role from the default roles file:
     * the namespace is dropped, and the single policy becomes the accessPolicy,
     * with a scopeType of "Resource" if it binds with a resource and "Cluster" otherwise.
     */
    private ObjectNode v1RoleJson(String roleName) throws IOException {
        ObjectNode role = (ObjectNode)RolesTestUtils.roleJsonNode("default_rbac_roles.json",
                roleName);
        Assert.assertNotNull(role);
        role.remove("namespace");
        ArrayNode policies = (ArrayNode) role.get("policies");
        // The v1 form has room for just one accessPolicy, so a role with more than one policy
        // cannot be expressed and fails here.
        Assert.assertEquals(1, policies.size());
        ObjectNode policy = (ObjectNode) policies.get(0);
        Assert.assertNotNull(policy);
        if (policy.get("bindWithResource").asBoolean()) {
            policy.put("scopeType", "Resource");
        } else {
            policy.put("scopeType", "Cluster");
        }
        // These keys are not part of the v1 JSON, so they are dropped to keep the diff empty.
        policy.remove("bindWithResource");
        policy.remove("bindingScope");

        // The policy node is attached as accessPolicy before the policies array is removed, so the
        // node stays reachable from the role.
        role.set("accessPolicy", policy);
        role.remove("policies");
        return role;
    }

    @Test
    public void testClusterRoleJson() throws Exception {
        // Operator is the cluster-bound case, as testRole also checks, while DeveloperRead below
        // covers the resource-bound case.
        Diffy.Result diff = diffy.diff(v1RoleJson("Operator"),
                roleJsonFromRolesEndpoint("Operator", 200));
        Assert.assertTrue(diff.isEmpty(), diff.toString());
    }

    @Test
    public void testResourceRoleJson() throws Exception {
        Diffy.Result diff = diffy.diff(v1RoleJson("DeveloperRead"),
                roleJsonFromRolesEndpoint("DeveloperRead", 200));
        Assert.assertTrue(diff.isEmpty(), diff.toString());
    }

    @Test
    public void testRoles() throws Exception {
        List<V1Role> roles = rbacRestApi.getRoles().execute().body();
        // The server must return exactly 10 roles, and each must have an accessPolicy whose
        // scopeType is either Cluster or Resource.
        Assert.assertEquals(10, roles.size());
        Set<String> scopeTypes = Utils.mkSet(
                "Cluster",
                "Resource");
        for (V1Role role: roles) {
            Assert.assertNotNull(role.accessPolicy());
            Assert.assertTrue(scopeTypes.contains(role.accessPolicy().scopeType()));
        }
    }

}
