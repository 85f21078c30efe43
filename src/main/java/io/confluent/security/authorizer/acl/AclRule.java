/*
 * Converts between Kafka ACL entries and access rules: from reads an AclBinding's entry into an
 * AclRule, and accessControlEntry turns any AccessRule back into a Kafka entry.
 */
package io.confluent.security.authorizer.acl;

import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.PermissionType;

import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * An access rule that comes from an ACL.
 */
public class AclRule extends AccessRule {

  public AclRule(KafkaPrincipal principal, PermissionType permissionType, String host,
                 Operation operation) {
    super(principal, permissionType, host, operation);
  }

  public AccessControlEntry toAccessControlEntry() {
    return accessControlEntry(this);
  }

  public static AclRule from(AclBinding aclBinding) {
    AccessControlEntry entry = aclBinding.entry();
    // The binding's resource pattern is dropped; only the entry's fields are kept, with operations
    // in policy spelling, e.g. ALTER_CONFIGS as "AlterConfigs".
    return new AclRule(SecurityUtils.parseKafkaPrincipal(entry.principal()),
        PermissionType.fromKafka(entry.permissionType()), entry.host(),
        Operation.fromKafka(entry.operation()));
  }

  public static AccessControlEntry accessControlEntry(AccessRule rule) {
    // The principal is written with toString, e.g. "User:alice", the form parseKafkaPrincipal
    // reads back.
    return new AccessControlEntry(rule.principal().toString(), rule.host(),
        rule.operation().toKafka(), rule.permissionType().toKafka());
  }
}
