/*
 * Fluent builder for the MdsScope passed to the role assignment calls. A builder starts from one
 * of two factories. A nice name yields a name-only scope and ignores any sub-clusters. A Kafka
 * cluster id may add at most one sub-cluster, either connect, schema registry or ksql, keyed by
 * cluster type. Static helpers read cluster ids back out of a built scope's cluster map.
 */
package utils;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.security.authorizer.Scope;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;

public class ScopeBuilder {

    public static ScopeBuilder withKafka(String kafkaClusterId) {
        return new ScopeBuilder(kafkaClusterId, false);
    }

    public static ScopeBuilder withNiceName(String niceName) {
        return new ScopeBuilder(niceName, true);
    }

    /**
     * Keys are cluster type strings: calling the same with-method twice overwrites its id, while
     * calling two different ones leaves two entries, which build then rejects.
     */
    final Map<String, String> subClusters = new HashMap<>();
    final String niceName;
    final String kafkaClusterId;

    /**
     * Only one of the two ids is set and the other is left empty; build checks whether niceName is
     * empty to choose which kind of scope to make.
     */
    private ScopeBuilder(String id, boolean isNice) {
        if (isNice) {
            this.niceName = id;
            this.kafkaClusterId = "";
        } else {
            this.niceName = "";
            this.kafkaClusterId = id;
        }
    }

    public ScopeBuilder withConnect(String connectClusterId) {
        // Mutates this builder and returns it so calls can be chained before build.
        this.subClusters.put("connect-cluster", connectClusterId);
        return this;
    }

    public ScopeBuilder withSR(String schemaRegistryClusterId) {
        this.subClusters.put("schema-registry-cluster", schemaRegistryClusterId);
        return this;
    }

    public ScopeBuilder withKSQL(String ksqlClusterId) {
        this.subClusters.put("ksql-cluster", ksqlClusterId);
        return this;
    }

    public MdsScope build() {
        // A nice name takes precedence, so sub-clusters added to a nice-name builder are ignored.
        if (!niceName.isEmpty()) {
            return new MdsScope(niceName);
        }
        Scope.Builder builder = new Scope.Builder().withKafkaCluster(kafkaClusterId);

        if (this.subClusters.size() == 0) {
            // just the kafka cluster
            Scope scope = builder.build();
            return new MdsScope(scope);
        }

        // currently only 1 subcluster can be defined
        Assert.assertTrue("Should only be one subcluster defined", subClusters.size() <= 1);
        // With exactly one entry, HashMap iteration order cannot affect which sub-cluster is
        // chosen.
        Map.Entry<String, String> clusterTypeAndId = subClusters.entrySet().iterator().next();

        builder.withCluster(clusterTypeAndId.getKey(), clusterTypeAndId.getValue());

        Scope scope = builder.build();
        return new MdsScope(scope);
    }


    public static boolean hasSubCluster(MdsScope mdsScope) {
        // True when the scope's cluster map holds more than one entry, for example a Kafka cluster
        // plus a connect cluster.
        return mdsScope.scope().clusters().size() > 1;
    }

    public static String getKafkaClusterId(MdsScope mdsScope) {
        // Returns null when the scope has no cluster under this key, such as a name-only scope;
        // the connect lookup below behaves the same way.
        return mdsScope.scope().clusters().get("kafka-cluster");
    }

    public static String getConnectClusterId(MdsScope mdsScope) {
        return mdsScope.scope().clusters().get("connect-cluster");
    }
}
