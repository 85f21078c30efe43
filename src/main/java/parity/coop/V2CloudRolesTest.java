/*
 * Checks that the metadata service's v2alpha1 role API, called with super-user credentials, serves
 * the cloud RBAC roles defined in the bundled cloud_rbac_roles.json. Some tests use the typed
 * suClient to inspect Role objects and role names. Others fetch raw JSON through RolesTestUtils,
 * passing a basic auth header, and diff it against the file's entries. Listings with no namespace
 * should hold only "public" roles, while the "confluent" namespace is queried separately. The
 * tests do not depend on each other and share only the diff instance and the header value.
 */
package parity.coop;

import static org.apache.kafka.common.utils.Utils.mkSet;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static utils.MdsTestUtil.basicAuthHeader;

import com.bazaarvoice.jolt.ArrayOrderObliviousDiffy;
import com.bazaarvoice.jolt.Diffy;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.Role;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.testng.annotations.Test;

import retrofit2.Response;

import utils.RolesTestUtils;

@Test
public class V2CloudRolesTest extends ParityTestBase {

  /**
   * Compares JSON arrays without regard to element order, so role or permission lists that come
   * back in a different order than the file still count as equal.
   */
  private static final Diffy diffy = new ArrayOrderObliviousDiffy();

  /**
   * Header value for the raw-HTTP helpers below, which call the endpoint directly instead of going
   * through suClient.
   */
  private final String suBasicAuthHeaderValue = basicAuthHeader("mds", "mds");

  @Test
  public void testRole() throws Exception {

    final Response<Role> response = suClient.getRole("EnvironmentAdmin").execute();
    final Role role = response.body();
    assertNotNull(role.accessPolicies());
    // EnvironmentAdmin must carry exactly two access policies, one bound at environment scope and
    // one at organization scope; collecting into a set ignores which policy key holds which scope.
    assertEquals(role.accessPolicies().size(), 2);
    assertEquals(role.accessPolicies().values().stream().map(AccessPolicy::bindingScope)
                                          .collect(Collectors.toSet()),
                 mkSet("environment", "organization"));
  }

  private Map<String, Object> roleJsonFromRolesEndpoint(final String roleName, final int expectedStatus) {
    return RolesTestUtils.roleJsonFromRolesEndpoint(roleName, "v2alpha1", actualMdsPort, suBasicAuthHeaderValue, expectedStatus);
  }

  private JsonNode rolesJsonFromRolesEndpoint(final String namespace, final int expectedStatus)
          throws JsonProcessingException {
    return RolesTestUtils.rolesJsonFromRolesEndpoint("v2alpha1", actualMdsPort, suBasicAuthHeaderValue, namespace, expectedStatus);
  }

  @Test
  public void testUnknownRole() {
    // The helper is told to expect a 404 for an unknown role name, and for that status it must
    // return no role map at all.
    final Map<String, Object> roleJson = roleJsonFromRolesEndpoint("NoSuchRole", 404);
    assertNull(roleJson);
  }

  private ObjectNode roleJsonFromFile(final String roleName) throws IOException {
    final ObjectNode role = (ObjectNode) RolesTestUtils.roleJsonNode("cloud_rbac_roles.json", roleName);
    assertNotNull(role);
    return role;
  }

  @Test
  public void testRoleJson() throws Exception {
    final Diffy.Result diff = diffy.diff(roleJsonFromFile("EnvironmentAdmin"), roleJsonFromRolesEndpoint("EnvironmentAdmin", 200));
    assertTrue(diff.isEmpty(), diff.toString());
  }

  @Test
  public void testRolesJson() throws Exception {
    final JsonNode fromFile = RolesTestUtils.rolesJsonNode("cloud_rbac_roles.json");
    // Drops every non-"public" role from the file's array in place, through the iterator, because
    // the listing requested with a null namespace should return only public roles.
    for (final Iterator<JsonNode> it = fromFile.iterator(); it.hasNext(); ) {
      final JsonNode role = it.next();
      if (!"public".equals(role.get("namespace").asText())) {
        it.remove();
      }
    }

    final Diffy.Result diff = diffy.diff(fromFile, rolesJsonFromRolesEndpoint(null, 200));
    assertTrue(diff.isEmpty(), diff.toString());
  }

  @Test
  public void testConfluentRolesJson() throws Exception {
    final JsonNode fromFile = RolesTestUtils.rolesJsonNode("cloud_rbac_roles.json");
    // Same in-place filter as in testRolesJson, but it keeps only "confluent" roles to match the
    // namespaced listing.
    for (final Iterator<JsonNode> it = fromFile.iterator(); it.hasNext(); ) {
      final JsonNode role = it.next();
      if (!"confluent".equals(role.get("namespace").asText())) {
        it.remove();
      }
    }

    final Diffy.Result diff = diffy.diff(fromFile, rolesJsonFromRolesEndpoint("confluent", 200));
    assertTrue(diff.isEmpty(), diff.toString());
  }

  @Test
  public void testRoles() throws Exception {
    final List<Role> roles = suClient.getRoles().execute().body();
    // The default listing needs at least three roles, each with one or more policies bound at one
    // of the five known scope types, and each must be in the public namespace.
    assertTrue(roles.size() >= 3);
    final Set<String> bindingScopes = mkSet("cluster", "cloud-cluster", "environment", "organization", "root");
    for (final Role role : roles) {
      assertTrue(role.accessPolicies().size() >= 1);
      for (final AccessPolicy ap : role.accessPolicies().values()) {
        assertTrue(bindingScopes.contains(ap.bindingScope()));
      }
      assertTrue(role.isInNamespace("public"));
    }
  }

  @Test
  public void testConfluentRoles() throws Exception {
    final List<Role> roles = suClient.getRoles("confluent").execute().body();
    // The confluent namespace holds exactly one role; testConfluentRoleNames expects that role to
    // be CCloudRoleBindingAdmin.
    assertEquals(roles.size(), 1);
    final Set<String> bindingScopes = mkSet("cluster", "cloud-cluster", "environment", "organization", "root");
    for (final Role role : roles) {
      assertTrue(role.accessPolicies().size() >= 1);
      for (final AccessPolicy ap : role.accessPolicies().values()) {
        assertTrue(bindingScopes.contains(ap.bindingScope()));
      }
      assertTrue(role.isInNamespace("confluent"));
    }
  }

  @Test
  public void testRoleNames() throws Exception {
    final List<String> roleNames = suClient.getRoleNames().execute().body();
    // Converting to a set makes the check ignore the order of the returned names, and it requires
    // exactly these three public role names.
    assertEquals(mkSet("OrganizationAdmin", "EnvironmentAdmin", "CloudClusterAdmin"),
                 new HashSet<>(roleNames));
  }

  @Test
  public void testConfluentRoleNames() throws Exception {
    final List<String> roleNames = suClient.getRoleNames("confluent").execute().body();
    assertEquals(mkSet("CCloudRoleBindingAdmin"),
                 new HashSet<>(roleNames));
  }

}
