/*
 * An immutable rule made of a principal, a permission, a host and an operation. matches checks
 * only the host and the operation; the principal and the permission are left to the caller, as
 * EmbeddedAuthorizer does by filtering on permissionType.
 */
package io.confluent.security.authorizer;

import java.util.Objects;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * A rule that allows or denies a principal an operation from a host.
 */
public class AccessRule {

  public static final String WILDCARD_HOST = "*";

  private final KafkaPrincipal principal;
  private final PermissionType permissionType;
  private final String host;
  private final Operation operation;

  public AccessRule(KafkaPrincipal principal, PermissionType permissionType, String host,
                    Operation operation) {
    this.principal = principal;
    this.permissionType = permissionType;
    this.host = host;
    this.operation = operation;
  }

  public KafkaPrincipal principal() {
    return principal;
  }

  public PermissionType permissionType() {
    return permissionType;
  }

  public String host() {
    return host;
  }

  public Operation operation() {
    return operation;
  }

  /**
   * True if this rule applies to the operation requested from the host.
   */
  public boolean matches(String requestHost, Operation requested) {
    // A null, empty or "*" host matches any request host; any other value must equal the request
    // host exactly, so "host-a" matches only "host-a".
    boolean hostMatches = host == null || host.isEmpty() || WILDCARD_HOST.equals(host)
        || host.equals(requestHost);
    return hostMatches && operation.matches(requested);
  }

  @Override
  public boolean equals(Object o) {
    // Compares classes exactly, so a subclass instance never equals a plain AccessRule with the
    // same fields.
    if (o == null || o.getClass() != getClass()) {
      return false;
    }
    AccessRule that = (AccessRule) o;
    return Objects.equals(principal, that.principal) && permissionType == that.permissionType
        && Objects.equals(host, that.host) && Objects.equals(operation, that.operation);
  }

  @Override
  public int hashCode() {
    return Objects.hash(principal, permissionType, host, operation);
  }

  @Override
  public String toString() {
    return permissionType + " " + principal + " " + operation + " from " + host;
  }
}
