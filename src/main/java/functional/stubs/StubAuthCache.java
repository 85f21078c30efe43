package functional.stubs;

import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.auth.store.data.RoleBindingKey;
import io.confluent.security.auth.store.data.RoleBindingValue;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;

import java.util.Arrays;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * access these data structures only through public methods so they can be updated consistently.
 * See DefaultAuthCache for properties of common AuthCache implementations.
 */
public class StubAuthCache extends DefaultAuthCache {
  /**
   * Matches the cluster id used in StubApplicationUtil and StubAuthWriter, so all stub data lives
   * under one root scope.
   */
  public static final Scope STUB_ROOT_SCOPE = Scope.kafkaClusterScope("StubMetadataClusterId");

  /**
   * Alice and Bob are also the only users StubAuthenticateCallbackHandler accepts.
   */
  public StubAuthCache(RbacRoles rbacRoles) {
    super(rbacRoles, STUB_ROOT_SCOPE);
    // seed role bindings for the test users
    put(new RoleBindingKey(new KafkaPrincipal("User", "Alice"), "ClusterAdmin", STUB_ROOT_SCOPE), new RoleBindingValue(Arrays.asList(new ResourcePattern("Topic", "topicA", PatternType.LITERAL))));
    // Bob gets two bindings whose keys differ by role name, so the second put does not replace the
    // first.
    put(new RoleBindingKey(new KafkaPrincipal("User", "Bob"), "DeveloperRead", STUB_ROOT_SCOPE), new RoleBindingValue(Arrays.asList(new ResourcePattern("Cluster", "clusterId", PatternType.LITERAL))));
    put(new RoleBindingKey(new KafkaPrincipal("User", "Bob"), "ResourceOwner", STUB_ROOT_SCOPE), new RoleBindingValue(Arrays.asList(new ResourcePattern("TransactionalId", "txnId", PatternType.LITERAL))));
  }
}
