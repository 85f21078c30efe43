/*
 * Builds in-memory Role fixtures and reads role definitions, either from a classpath JSON file or
 * over HTTP from a local security endpoint, so tests can compare expected and actual roles. The
 * role constants are composed from the small factories below: role wraps an AccessPolicy, and
 * clusterPolicy, resourcePolicy or scopedResourcePolicy build that policy from ResourceOperations
 * entries. rolesJsonNode reshapes each role from the file so that its policy entries all sit in a
 * "policies" array, and roleJsonNode picks one role by name. The two endpoint readers assert the
 * expected HTTP status and return parsed JSON only on 200, otherwise null.
 */
package utils;

import com.bazaarvoice.jolt.JsonUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableSet;

import io.confluent.security.authorizer.utils.JsonMapper;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.testng.Assert;

public class RolesTestUtils {

    /**
     * The operation type "All" paired with the operation "All" gives this role every operation;
     * SecurityAdmin below keeps the same type but only "DescribeAccess".
     */
    public static final Role SYSTEM_ADMIN_ROLE = role("SystemAdmin",
            clusterPolicy(Arrays.asList(
                    resourceOperation("All", ImmutableSet.of("All")))));

    public static final Role SECURITY_ADMIN_ROLE = role("SecurityAdmin",
            clusterPolicy(Arrays.asList(
                    resourceOperation("All", ImmutableSet.of("DescribeAccess")))));

    /**
     * Topic and Group are listed with empty operation sets, so only the resource types are named.
     */
    public static final Role CLUSTER_ADMIN_ROLE = role("ClusterAdmin",
            clusterPolicy(Arrays.asList(
                    resourceOperation("Topic", Collections.emptySet()),
                    resourceOperation("Group", Collections.emptySet()))));

    /**
     * Shared by ResourceOwner, OrgResourceOwner and EnvResourceOwner, so a change here alters all
     * three roles; every entry carries the same two operations.
     */
    static final List<AccessPolicy.ResourceOperations> resourceOwnerOps = Arrays.asList(
            resourceOperation("Cluster", ImmutableSet.of("DescribeAccess", "AlterAccess")),
            resourceOperation("Topic", ImmutableSet.of("DescribeAccess", "AlterAccess")),
            resourceOperation("Group", ImmutableSet.of("DescribeAccess", "AlterAccess")),
            resourceOperation("TransactionalId", ImmutableSet.of("DescribeAccess", "AlterAccess")),
            resourceOperation("Connector", ImmutableSet.of("DescribeAccess", "AlterAccess"))
    );

    public static final Role RESOURCE_OWNER_ROLE = role("ResourceOwner",
            resourcePolicy(resourceOwnerOps));

    public static final Role DEVELOPER_READ_ROLE = role("DeveloperRead",
            resourcePolicy(Arrays.asList(
                    resourceOperation("Topic", Collections.emptySet()),
                    resourceOperation("Group", Collections.emptySet())
            )));
    
    /**
     * These two use the same operations as ResourceOwner and differ only in the scope string
     * passed to the policy, "organization" or "environment" instead of "cluster".
     */
    public static final Role ORG_RESOURCE_OWNER_ROLE = role("OrgResourceOwner", scopedResourcePolicy("organization", resourceOwnerOps));
    public static final Role ENV_RESOURCE_OWNER_ROLE = role("EnvResourceOwner", scopedResourcePolicy("environment", resourceOwnerOps));

    /**
     * With no policy given, the role gets a "cluster" policy with the false flag and no
     * operations; both overloads pass "public" and a null fourth argument to Role.
     */
    public static Role role(String roleName) {
        return new Role(roleName, "public", new AccessPolicy("cluster", false, Collections.emptyList()), null);
    }

    public static Role role(String roleName, AccessPolicy accessPolicy) {
        return new Role(roleName, "public", accessPolicy, null);
    }

    public static AccessPolicy clusterPolicy(Collection<AccessPolicy.ResourceOperations> resourceOperations) {
        // clusterPolicy and resourcePolicy both fix the scope to "cluster" and differ only in the
        // boolean flag, false here and true in resourcePolicy.
        return new AccessPolicy("cluster", false, resourceOperations);
    }

    public static AccessPolicy resourcePolicy(Collection<AccessPolicy.ResourceOperations> resourceOperations) {
        return new AccessPolicy("cluster", true, resourceOperations);
    }
    
    public static AccessPolicy scopedResourcePolicy(String scope, Collection<AccessPolicy.ResourceOperations> resourceOperations) {
        // Same flag as resourcePolicy, but the caller chooses the scope string.
        return new AccessPolicy(scope, true, resourceOperations);
    }

    public static AccessPolicy.ResourceOperations resourceOperation(String resourceType, Collection<String> operations) {
        return new AccessPolicy.ResourceOperations(resourceType, operations);
    }

    /**
     * Matching is exact and case-sensitive against five fixed names, and the set is rebuilt on
     * every call; "ResourceOwner" or "systemadmin" returns false.
     */
    public static boolean isClusterRole(String rolename) {
        Set<String> clusterRoles = new HashSet<>(Arrays.asList(
                "SystemAdmin", "UserAdmin", "SecurityAdmin", "Operator", "ClusterAdmin"));
        return clusterRoles.contains(rolename);
    }


    public static JsonNode rolesJsonNode(String rolesFileName) throws IOException {
        // The stream comes from the class loader of RbacRoles, so rolesFileName is a classpath
        // resource path rather than a file system path.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(RbacRoles.class.getClassLoader().getResourceAsStream(rolesFileName)))) {
            // Only the top-level "roles" node is kept and returned; other top-level fields in the
            // file are dropped.
            JsonNode fromFile = JsonMapper.objectMapper().readTree(reader).get("roles");
            for (JsonNode role : fromFile) {
                JsonNode policy = role.get("policy");
                // A role holding "policy": A and "policies": [B] ends as "policies": [B, A], and
                // one holding only "policy": A ends as "policies": [A]; roles without "policy" are
                // left as read.
                if (policy != null) {
                    // move a single "policy" entry into the "policies" array
                    ((ObjectNode) role).remove("policy");
                    // The cast expects any existing "policies" value to be a JSON array.
                    ArrayNode policies = (ArrayNode) role.get("policies");
                    if (policies != null) {
                        policies.add(policy);
                    } else {
                        policies = new ArrayNode(JsonNodeFactory.instance);
                        policies.add(policy);
                        ((ObjectNode) role).set("policies", policies);
                    }
                }
            }

            return fromFile;
        }
    }

    /**
     * Each call rereads and reshapes the whole file; the first role whose "name" text equals
     * roleName exactly is returned, and null when none matches.
     */
    public static JsonNode roleJsonNode(String rolesFileName, String roleName) throws IOException {
        JsonNode roles = rolesJsonNode(rolesFileName);
        for (JsonNode r : roles) {
            if (r.get("name").asText().equals(roleName)) {
                return r;
            }
        }

        return null;
    }
    
    public static JsonNode rolesJsonFromRolesEndpoint(String version, int actualMdsPort, String authHeaderValue,
                                                      String namespace, int expectedStatus) throws JsonProcessingException {
        Client client = ClientBuilder.newClient();
        Response response = client.target(String.format("http://localhost:%s/security", actualMdsPort)).path("/" + version + "/roles").queryParam("namespace", namespace)
                .request(MediaType.APPLICATION_JSON).header("Authorization", authHeaderValue).get();
        // TestNG takes the actual value first; a status other than the expected one fails here, so
        // null is returned only when a non-200 status was expected.
        Assert.assertEquals(response.getStatus(), expectedStatus);
        if (response.getStatus() != 200) {
            client.close();
            return null;
        }

        // The body is read as a string and parsed into a tree before the client is closed.
        JsonNode roles = JsonMapper.objectMapper().readTree(response.readEntity(String.class));
        client.close();
        return roles;
    }

    public static Map<String, Object> roleJsonFromRolesEndpoint(String roleName, String version, int actualMdsPort, String authHeaderValue,
                                                        int expectedStatus) {
        Client client = ClientBuilder.newClient();
        // The role name is appended as a path segment, and unlike the list call, no namespace
        // query parameter is sent.
        Response response = client.target(String.format("http://localhost:%s/security", actualMdsPort))
                .path("/" + version + "/roles/" + roleName)
                .request(MediaType.APPLICATION_JSON)
                .header("Authorization", authHeaderValue).get();

        Assert.assertEquals(response.getStatus(), expectedStatus);
        if (response.getStatus() != 200) {
            client.close();
            return null;
        }

        // The anonymous TypeReference carries the generic Map type, so the body parses into a map
        // of field names to plain Java values instead of a JsonNode.
        Map<String, Object> policyJson = JsonUtils.stringToType(response.readEntity(String.class), new TypeReference<Map<String, Object>>() {
        });
        client.close();
        return policyJson;
    }
}
