/*
 * Checks the JSON shape of ManagedRoleBindings in both directions. An empty and a populated
 * instance are serialized and compared with exact pretty-printed strings, and the same text is
 * read back and compared binding by binding. Bindings are grouped per principal into two maps, one
 * for cluster-level bindings and one for resource-level bindings. Each principal's list keeps
 * insertion order, and the tests rely on that by reading entries at index 0 and 1. The shared
 * principal and scope constants make the expected JSON the same across the tests.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.util.List;

import junit.framework.TestCase;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.Assert;
import org.junit.Test;

import utils.MdsJsonUtil;
import utils.ScopeBuilder;

public class ManagedRoleBindingsTest {
  /**
   * Used as the map key and written in JSON as "User:u1"; the deserialization test looks it up
   * with this object, so the parsed key must equal it.
   */
  private static final KafkaPrincipal USER = new KafkaPrincipal("User", "u1");
  /**
   * A scope with a single Kafka cluster "kafka1"; it serializes to a "clusters" object with no
   * path field.
   */
  private static final Scope SCOPE = ScopeBuilder.withKafka("kafka1").build().scope();

  @Test
  public void testEmptyManagedRoleBindings() throws JsonProcessingException {
    // Built with only a scope, so both binding maps start empty and still serialize as "{ }"
    // rather than being left out.
    ManagedRoleBindings managedBindings = new ManagedRoleBindings(SCOPE);
    String result = MdsJsonUtil.toPrettyJson(managedBindings);

    TestCase.assertTrue("Expected empty cluster role bindings", managedBindings.getClusterRoleBindings().isEmpty());
    TestCase.assertTrue("Expected empty resource role bindings", managedBindings.getResourceRoleBindings().isEmpty());

    Assert.assertEquals(
        "{\n"
            + "  \"scope\" : {\n"
            + "    \"clusters\" : {\n"
            + "      \"kafka-cluster\" : \"kafka1\"\n"
            + "    }\n"
            + "  },\n"
            + "  \"cluster_role_bindings\" : { },\n"
            + "  \"resource_role_bindings\" : { }\n"
            + "}",
        result);
  }

  @Test
  public void testAllManagedRoleBindings() throws JsonProcessingException {
    ManagedRoleBindings managedBindings = new ManagedRoleBindings(SCOPE);

    // The binding's class decides which map it goes to: the cluster binding lands in
    // cluster_role_bindings and both resource bindings in resource_role_bindings under the same
    // principal.
    managedBindings.add(USER, new ManagedRoleBindings.ManagedClusterBinding("SecurityAdmin", false));
    managedBindings.add(USER, new ManagedRoleBindings.ManagedResourceBinding("ResourceOwner",
        new ResourcePattern("Topic", "t1", PatternType.LITERAL), true));
    managedBindings.add(USER, new ManagedRoleBindings.ManagedResourceBinding("DeveloperRead",
        new ResourcePattern("Topic", "t2", PatternType.LITERAL), false));
    String result = MdsJsonUtil.toPrettyJson(managedBindings);

    // Size counts principals, not bindings: one principal holding two resource bindings still
    // gives a resource map size of 1.
    Assert.assertEquals(1, managedBindings.getClusterRoleBindings().size());
    Assert.assertEquals("{\"role\":\"SecurityAdmin\",\"alterAccess\":false}",
        MdsJsonUtil.toJson(((List) managedBindings.getClusterRoleBindings().get(USER)).get(0)));
    Assert.assertEquals(1, managedBindings.getResourceRoleBindings().size());
    // The resource pattern is flattened into resourceType, resourceName and resourcePattern fields
    // on the binding, with alterAccess written last.
    Assert.assertEquals("{\"role\":\"ResourceOwner\",\"resourceType\":\"Topic\",\"resourceName\":\"t1\",\"resourcePattern\":\"LITERAL\",\"alterAccess\":true}",
        MdsJsonUtil.toJson(((List) managedBindings.getResourceRoleBindings().get(USER)).get(0)));
    Assert.assertEquals("{\"role\":\"DeveloperRead\",\"resourceType\":\"Topic\",\"resourceName\":\"t2\",\"resourcePattern\":\"LITERAL\",\"alterAccess\":false}",
        MdsJsonUtil.toJson(((List) managedBindings.getResourceRoleBindings().get(USER)).get(1)));

    // The pretty form nests each principal's bindings as an array under its "User:u1" key, in the
    // order they were added.
    Assert.assertEquals(
        "{\n"
            + "  \"scope\" : {\n"
            + "    \"clusters\" : {\n"
            + "      \"kafka-cluster\" : \"kafka1\"\n"
            + "    }\n"
            + "  },\n"
            + "  \"cluster_role_bindings\" : {\n"
            + "    \"User:u1\" : [ {\n"
            + "      \"role\" : \"SecurityAdmin\",\n"
            + "      \"alterAccess\" : false\n"
            + "    } ]\n"
            + "  },\n"
            + "  \"resource_role_bindings\" : {\n"
            + "    \"User:u1\" : [ {\n"
            + "      \"role\" : \"ResourceOwner\",\n"
            + "      \"resourceType\" : \"Topic\",\n"
            + "      \"resourceName\" : \"t1\",\n"
            + "      \"resourcePattern\" : \"LITERAL\",\n"
            + "      \"alterAccess\" : true\n"
            + "    }, {\n"
            + "      \"role\" : \"DeveloperRead\",\n"
            + "      \"resourceType\" : \"Topic\",\n"
            + "      \"resourceName\" : \"t2\",\n"
            + "      \"resourcePattern\" : \"LITERAL\",\n"
            + "      \"alterAccess\" : false\n"
            + "    } ]\n"
            + "  }\n"
            + "}",
        result);
  }

  @Test
  public void testManagedRoleBindingsDeserialized() throws IOException {
    // In the resource entries here, alterAccess comes before the resource fields, unlike the
    // serialized order above, so this also checks that reading does not depend on field order.
    String str =
        "{\n"
            + "  \"scope\" : {\n"
            + "    \"clusters\" : {\n"
            + "      \"kafka-cluster\" : \"kafka1\"\n"
            + "    }\n"
            + "  },\n"
            + "  \"cluster_role_bindings\" : {\n"
            + "    \"User:u1\" : [ {\n"
            + "      \"role\" : \"SecurityAdmin\",\n"
            + "      \"alterAccess\" : false\n"
            + "    } ]\n"
            + "  },\n"
            + "  \"resource_role_bindings\" : {\n"
            + "    \"User:u1\" : [ {\n"
            + "      \"role\" : \"ResourceOwner\",\n"
            + "      \"alterAccess\" : true,\n"
            + "      \"resourceType\" : \"Topic\",\n"
            + "      \"resourceName\" : \"t1\",\n"
            + "      \"resourcePattern\" : \"LITERAL\"\n"
            + "    }, {\n"
            + "      \"role\" : \"DeveloperRead\",\n"
            + "      \"alterAccess\" : false,\n"
            + "      \"resourceType\" : \"Topic\",\n"
            + "      \"resourceName\" : \"t2\",\n"
            + "      \"resourcePattern\" : \"LITERAL\"\n"
            + "    } ]\n"
            + "  }\n"
            + "}";

    // The anonymous TypeReference subclass keeps the generic target type for Jackson at runtime.
    ManagedRoleBindings managedBindings = MdsJsonUtil.deserializeJson(str, new TypeReference<ManagedRoleBindings>() {});

    Assert.assertEquals(1, managedBindings.getClusterRoleBindings().size());
    // These comparisons rely on value equality of the binding classes, since the expected objects
    // are new instances.
    Assert.assertEquals(new ManagedRoleBindings.ManagedClusterBinding("SecurityAdmin", false),
        ((List) managedBindings.getClusterRoleBindings().get(USER)).get(0));
    Assert.assertEquals(1, managedBindings.getResourceRoleBindings().size());
    Assert.assertEquals(new ManagedRoleBindings.ManagedResourceBinding("ResourceOwner",
            new ResourcePattern("Topic", "t1", PatternType.LITERAL), true),
        ((List) managedBindings.getResourceRoleBindings().get(USER)).get(0));
    Assert.assertEquals(new ManagedRoleBindings.ManagedResourceBinding("DeveloperRead",
            new ResourcePattern("Topic", "t2", PatternType.LITERAL), false),
        ((List) managedBindings.getResourceRoleBindings().get(USER)).get(1));
  }
}
