package io.confluent.security.rbac;

/**
 * The roles of a role policy.
 */
public class RbacRoles {
}
