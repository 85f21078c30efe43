/*
 * Allow or deny for a rule, converted to and from Kafka's permission type by identical constant
 * name.
 */
package io.confluent.security.authorizer;

import org.apache.kafka.common.acl.AclPermissionType;

public enum PermissionType {
  ALLOW,
  DENY;

  public AclPermissionType toKafka() {
    return AclPermissionType.valueOf(name());
  }

  public static PermissionType fromKafka(AclPermissionType permissionType) {
    return valueOf(permissionType.name());
  }
}
