/*
 * Test helpers that grant roles to principals through an RBAC REST client, and fail the test
 * unless the server answers 204. Public overloads accept either a principal string, with or
 * without a type prefix, or a KafkaPrincipal. They reduce it to the "Type:name" form and pass it
 * to one of two private senders. One sender grants a cluster-wide role within a scope. The other
 * grants a role limited to a list of resource patterns. Small builders for user principals and
 * single-pattern lists supply the arguments these calls take.
 */
package utils;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.security.authorizer.ResourcePattern;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.Assert;

public class RoleCrudUtil {
    /**
     * KafkaPrincipal's toString joins type and name with a colon, so "alice" yields "User:alice",
     * the same form the string overloads below produce.
     */
    public static String kafkaPrincipalString(String kafkaPrincipalName) {
        return new KafkaPrincipal("User", kafkaPrincipalName).toString();
    }

    public static KafkaPrincipal userPrincipal(String username) {
        return new KafkaPrincipal("User", username);
    }

    /**
     * The singleton list is immutable and fits directly as the resourcePatterns argument of
     * assignResourceRole.
     */
    public static List<ResourcePattern> newSingletonResource(String resourceType, String name, PatternType patternType) {
        return Collections.singletonList(new ResourcePattern(resourceType, name, patternType));
    }


    public static void assignClusterRole(V1RbacRestApi adminClient, MdsScope targetScope, String principalString, String clusterRole) throws IOException {
        String principalStr = principalString;
        // Only the "User:" and "Group:" prefixes are recognized: "alice" becomes "User:alice",
        // "Group:ops" passes unchanged, and any other prefix, such as "Svc:x", becomes
        // "User:Svc:x".
        if (!principalString.startsWith("User:") && !principalString.startsWith("Group:")) {
            principalStr = "User:" + principalStr;
        }

        assignFullyQualifiedClusterRole(adminClient, targetScope, principalStr, clusterRole);
    }

    public static void assignClusterRole(V1RbacRestApi adminClient, MdsScope targetScope, KafkaPrincipal kafkaPrincipal, String clusterRole) throws IOException {
        // The principal's toString already has the "Type:name" form, so no prefix check is needed
        // here.
        assignFullyQualifiedClusterRole(adminClient, targetScope, kafkaPrincipal.toString(), clusterRole);
    }

    private static void assignFullyQualifiedClusterRole(V1RbacRestApi adminClient, MdsScope targetScope, String fullyQualifedPrincipleStr, String clusterRole) throws IOException {
        // The call runs synchronously; transport failures surface as IOException, while any status
        // other than 204 fails the test through the assertion.
        int responseCode = adminClient.addClusterRoleForPrincipal(fullyQualifedPrincipleStr, clusterRole, targetScope).execute().code();
        Assert.assertEquals(204, responseCode);
    }

    public static void assignResourceRole(V1RbacRestApi adminClient, MdsScope assignedScope, String principalString,
                                          String resourceRole, List<ResourcePattern> resourcePatterns) throws IOException {
        String principalStr = principalString;
        if (!principalString.startsWith("User:") && !principalString.startsWith("Group:")) {
            principalStr = "User:" + principalStr;
        }

        assignFullyQualifedResourceRole(adminClient, assignedScope, principalStr, resourceRole, resourcePatterns);
    }

    public static void assignResourceRole(V1RbacRestApi adminClient, MdsScope assignedScope, KafkaPrincipal kafkaPrincipal,
                                          String resourceRole, List<ResourcePattern> resourcePatterns) throws IOException {
        assignFullyQualifedResourceRole(adminClient, assignedScope, kafkaPrincipal.toString(), resourceRole, resourcePatterns);
    }

    private static void assignFullyQualifedResourceRole(V1RbacRestApi adminClient, MdsScope assignedScope, String fullyQualifedPrincipleStr,
                                                       String resourceRole, List<ResourcePattern> resourcePatterns) throws IOException {
        // Scope and patterns travel together in one request body, so every pattern in the list is
        // granted within the same scope.
        int responseCode = adminClient.addRoleResourcesForPrincipal(fullyQualifedPrincipleStr, resourceRole,
                new ResourcesRequest(assignedScope, resourcePatterns)).execute().code();
        Assert.assertEquals(204, responseCode);
    }
}
