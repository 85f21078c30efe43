/*
 * Names an operation as role policies spell it, converts it to and from Kafka's AclOperation
 * through Names, and decides whether a granted operation covers a requested one.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

import org.apache.kafka.common.acl.AclOperation;

/**
 * An operation on a resource, named as in role policies ("Read", "AlterConfigs", ..).
 */
public class Operation {

  public static final Operation ALL = new Operation("All");

  private final String name;

  @JsonCreator
  public Operation(String name) {
    this.name = name;
  }

  @JsonValue
  public String name() {
    return name;
  }

  public AclOperation toKafka() {
    // E.g. "AlterConfigs" becomes ALTER_CONFIGS; Kafka returns UNKNOWN for a name it does not
    // know.
    return AclOperation.fromString(Names.toKafka(name));
  }

  public static Operation fromKafka(AclOperation operation) {
    return new Operation(Names.fromKafka(operation.name()));
  }

  /**
   * True if this operation, granted, covers the given one.
   */
  public boolean matches(Operation requested) {
    // A granted All covers everything; otherwise the names must match exactly, case included.
    return this.equals(ALL) || this.equals(requested);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Operation && name.equals(((Operation) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
