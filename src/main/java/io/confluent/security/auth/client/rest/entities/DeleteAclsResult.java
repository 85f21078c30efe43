/*
 * Response of the batch ACL delete. Jackson decodes it from a resultMap field that maps each
 * filter sent to a FilterResult. Each FilterResult holds whether that filter succeeded, the error
 * message and the bindings it removed.
 */
package io.confluent.security.auth.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Map;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;

/**
 * The outcome of deleting ACLs, by filter.
 */
public class DeleteAclsResult {

  @JsonProperty
  public final Map<AclBindingFilter, FilterResult> resultMap;

  @JsonCreator
  public DeleteAclsResult(@JsonProperty("resultMap") Map<AclBindingFilter, FilterResult> resultMap) {
    // The decoded map is kept as is, with no copy and no null check.
    this.resultMap = resultMap;
  }

  /**
   * The ACLs one filter deleted, or the error that stopped it.
   */
  public static class FilterResult {
    /**
     * Nothing here ties success to the other two fields, so test success before reading
     * errorMessage or aclBindings.
     */
    @JsonProperty
    public final boolean success;
    @JsonProperty
    public final String errorMessage;
    @JsonProperty
    public final Collection<AclBinding> aclBindings;

    @JsonCreator
    public FilterResult(@JsonProperty("success") boolean success,
                        @JsonProperty("errorMessage") String errorMessage,
                        @JsonProperty("aclBindings") Collection<AclBinding> aclBindings) {
      this.success = success;
      this.errorMessage = errorMessage;
      this.aclBindings = aclBindings;
    }
  }
}
