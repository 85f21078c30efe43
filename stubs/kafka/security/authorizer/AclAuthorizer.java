// Stands in for Apache Kafka's ZooKeeper ACL authorizer (kafka.security.authorizer.AclAuthorizer):
// only its ACL store. The ACLs live in memory per ZooKeeper connect string, so the brokers of a
// cluster and every AclAuthorizer configured with that cluster's zookeeper.connect share them.
package kafka.security.authorizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;
import org.apache.kafka.server.authorizer.AclDeleteResult.AclBindingDeleteResult;
import org.apache.kafka.server.authorizer.AuthorizableRequestContext;

public class AclAuthorizer implements AutoCloseable {

  public static final String ZK_CONNECT_CONFIG = "zookeeper.connect";

  private static final Map<String, Set<AclBinding>> ZK_ACLS = new ConcurrentHashMap<>();

  private Set<AclBinding> acls;

  /**
   * Only zookeeper.connect is read, whereas Kafka's AclAuthorizer prefers authorizer.zookeeper.url
   * when that is set.
   */
  public void configure(Map<String, ?> configs) {
    Object zkConnect = configs.get(ZK_CONNECT_CONFIG);
    if (zkConnect == null || zkConnect.toString().trim().isEmpty()) {
      throw new ConfigException(ZK_CONNECT_CONFIG, zkConnect, "ZooKeeper connect is required");
    }
    // The key is the trimmed text, so connect strings that name one ensemble differently, such as
    // with hosts reordered, get separate ACL sets.
    acls = ZK_ACLS.computeIfAbsent(zkConnect.toString().trim(),
        zk -> ConcurrentHashMap.newKeySet());
  }

  public List<CompletableFuture<AclCreateResult>> createAcls(
      AuthorizableRequestContext requestContext, List<AclBinding> aclBindings) {
    List<CompletableFuture<AclCreateResult>> results = new ArrayList<>();
    for (AclBinding binding : aclBindings) {
      AclCreateResult result = AclCreateResult.SUCCESS;
      if (binding.isUnknown()) {
        result = new AclCreateResult(new InvalidRequestException("Invalid ACL " + binding));
      } else {
        acls.add(binding);
      }
      results.add(CompletableFuture.completedFuture(result));
    }
    return results;
  }

  public List<CompletableFuture<AclDeleteResult>> deleteAcls(
      AuthorizableRequestContext requestContext, List<AclBindingFilter> aclBindingFilters) {
    List<CompletableFuture<AclDeleteResult>> results = new ArrayList<>();
    for (AclBindingFilter filter : aclBindingFilters) {
      List<AclBindingDeleteResult> deleted = new ArrayList<>();
      for (AclBinding binding : acls(filter)) {
        if (acls.remove(binding)) {
          deleted.add(new AclBindingDeleteResult(binding));
        }
      }
      results.add(CompletableFuture.completedFuture(new AclDeleteResult(deleted)));
    }
    return results;
  }

  public Iterable<AclBinding> acls(AclBindingFilter filter) {
    return acls.stream().filter(filter::matches).collect(Collectors.toList());
  }

  /**
   * Nothing is closed here, and the ACLs stay in the shared map after close.
   */
  @Override
  public void close() {
  }
}
