/*
 * Reads and changes dynamic broker configs at the cluster-wide default through an admin client. A
 * read returns the pending describe future for that one resource. Set and delete both turn each
 * entry into an incremental alter operation of the matching kind and send them in one request,
 * returning the result without waiting. close does nothing, so the admin client stays open for
 * whoever passed it in.
 */
package io.confluent.mds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsOptions;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.config.ConfigResource;

/**
 * Dynamic cluster configs through the metadata cluster's admin client, at the cluster-wide
 * default of all brokers.
 */
public class AdminDynamicConfigurator implements DynamicConfigurator {

  /**
   * A broker resource with an empty name stands for the default shared by every broker, not for
   * one broker id.
   */
  private static final ConfigResource CLUSTER_DEFAULT =
      new ConfigResource(ConfigResource.Type.BROKER, "");

  private final ConfluentAdmin admin;

  public AdminDynamicConfigurator(ConfluentAdmin admin) {
    this.admin = admin;
  }

  @Override
  public KafkaFuture<Config> getClusterConfig() {
    // describeConfigs returns futures keyed by resource; only this one resource is asked for, so
    // its future is picked out of the map.
    return admin.describeConfigs(Collections.singleton(CLUSTER_DEFAULT)).values()
        .get(CLUSTER_DEFAULT);
  }

  @Override
  public AlterConfigsResult setClusterConfig(Set<ConfigEntry> configEntries) {
    return alter(configEntries, AlterConfigOp.OpType.SET);
  }

  @Override
  public AlterConfigsResult deleteClusterConfig(Set<ConfigEntry> configEntries) {
    return alter(configEntries, AlterConfigOp.OpType.DELETE);
  }

  private AlterConfigsResult alter(Set<ConfigEntry> configEntries, AlterConfigOp.OpType opType) {
    List<AlterConfigOp> ops = new ArrayList<>();
    // Operations follow the set's iteration order; an empty set still makes the call, with an
    // empty operation list for the resource.
    configEntries.forEach(entry -> ops.add(new AlterConfigOp(entry, opType)));
    Map<ConfigResource, Collection<AlterConfigOp>> alterations = new HashMap<>();
    alterations.put(CLUSTER_DEFAULT, ops);
    return admin.incrementalAlterConfigs(alterations, new AlterConfigsOptions());
  }

  @Override
  public void close() {
  }
}
