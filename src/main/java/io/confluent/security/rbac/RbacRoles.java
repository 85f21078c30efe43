package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.utils.JsonMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.errors.InvalidRequestException;

/**
 * The roles of a role policy, in the order of the policy file.
 */
public class RbacRoles {

  private static final String DEFAULT_POLICY_FILE = "default_rbac_roles.json";
  private static final String CLOUD_POLICY_FILE = "cloud_rbac_roles.json";

  private final Map<String, Role> roles = new LinkedHashMap<>();

  @JsonCreator
  public RbacRoles(@JsonProperty("roles") List<Role> roles) {
    roles.forEach(role -> this.roles.put(role.name(), role));
  }

  /**
   * Loads the roles of Confluent Platform, or of Confluent Cloud if isCloud.
   */
  public static RbacRoles loadDefaultPolicy(boolean isCloud) {
    return load(RbacRoles.class.getClassLoader(),
        isCloud ? CLOUD_POLICY_FILE : DEFAULT_POLICY_FILE);
  }

  public static RbacRoles load(ClassLoader classLoader, String policyFile) {
    try (InputStream in = classLoader.getResourceAsStream(policyFile)) {
      if (in == null) {
        throw new IllegalArgumentException("Role policy not found: " + policyFile);
      }
      return JsonMapper.objectMapper().readValue(in, RbacRoles.class);
    } catch (IOException e) {
      throw new UncheckedIOException("Role policy could not be read: " + policyFile, e);
    }
  }

  /**
   * The role with this name, or null if there is none.
   */
  public Role role(String name) {
    return roles.get(name);
  }

  /**
   * Fails unless the role exists and may be bound at the scope, with resources or without.
   */
  public void checkBinding(String roleName, Scope scope, boolean withResources) {
    Role role = role(roleName);
    if (role == null) {
      throw new InvalidRequestException("Unknown role " + roleName);
    }
    AccessPolicy policy = role.accessPolicy(scope);
    if (policy == null) {
      throw new InvalidRequestException("Role " + roleName + " cannot be bound at " + scope);
    }
    if (policy.bindWithResource() != withResources) {
      throw new InvalidRequestException(withResources
          ? "Role " + roleName + " is bound without resources"
          : "Role " + roleName + " is bound with resources");
    }
  }

  @JsonProperty
  public List<Role> roles() {
    return Collections.unmodifiableList(new ArrayList<>(roles.values()));
  }
}
