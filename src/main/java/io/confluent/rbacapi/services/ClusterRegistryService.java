package io.confluent.rbacapi.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import io.confluent.mds.DynamicConfigurator;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.exceptions.ClusterRegistryConflictException;
import io.confluent.rbacapi.exceptions.ClusterRegistryUpdateException;
import io.confluent.rbacapi.exceptions.ClusterRegistryVerifyException;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotFoundException;

import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.common.Reconfigurable;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The cluster registry. Its source of truth is the cluster-wide dynamic broker config
 * {@link #CLUSTER_REGISTRY_CONFIG}: changes are written there and take effect when the broker
 * hands the new value back through {@link #reconfigure}.
 */
public class ClusterRegistryService implements Reconfigurable {

  public static final String CLUSTER_REGISTRY_CONFIG =
      "confluent.metadata.server.cluster.registry.clusters";

  private final ObjectMapper objectMapper;
  private final ClusterRegistryGatekeeper gatekeeper;
  private final DynamicConfigurator dynamicConfigurator;
  private final ObjectReader clusterListReader;
  private volatile List<ClusterInfo> clusters = Collections.emptyList();
  private volatile long dynamicConfigUpdateTimeoutMs = 30000;

  public ClusterRegistryService(ObjectMapper objectMapper, ClusterRegistryGatekeeper gatekeeper,
                                DynamicConfigurator dynamicConfigurator) {
    this.objectMapper = objectMapper;
    this.gatekeeper = gatekeeper;
    this.dynamicConfigurator = dynamicConfigurator;
    // built here, so that the registry takes on a new value without delay
    this.clusterListReader = objectMapper.readerFor(new TypeReference<List<ClusterInfo>>() { });
  }

  public void setDynamicConfigUpdateTimeoutMs(long dynamicConfigUpdateTimeoutMs) {
    this.dynamicConfigUpdateTimeoutMs = dynamicConfigUpdateTimeoutMs;
  }

  public void resetClusters() {
    clusters = Collections.emptyList();
  }

  public List<ClusterInfo> getAllClusters() {
    return clusters;
  }

  /**
   * The cluster of that name as the principal may see it: whole or redacted; not found when it
   * is not registered or the principal may not see it.
   */
  public ClusterInfo getClusterByName(KafkaPrincipal principal, String clusterName) {
    ClusterInfo cluster = registered(clusterName);
    ClusterRegistryGatekeeper.Access access = cluster == null
        ? ClusterRegistryGatekeeper.Access.NONE : gatekeeper.access(principal, cluster);
    switch (access) {
      case FULL:
        return cluster;
      case REDACTED:
        return cluster.redact();
      default:
        throw new NotFoundException(
            "Cluster name " + clusterName + " NOT FOUND in the cluster registry");
    }
  }

  private ClusterInfo registered(String clusterName) {
    return clusters.stream()
        .filter(cluster -> cluster.getClusterName().equals(clusterName))
        .findFirst()
        .orElse(null);
  }

  /**
   * Removes the cluster of that name from the registry, if the principal may change it; nothing
   * to do when it is not registered.
   */
  public synchronized void deleteClusterByName(KafkaPrincipal principal, String clusterName) {
    ClusterInfo cluster = registered(clusterName);
    if (cluster == null) {
      return;
    }
    checkWrite(principal, cluster);
    List<ClusterInfo> remaining = new ArrayList<>(clusters);
    remaining.remove(cluster);
    write(remaining);
  }

  private void checkWrite(KafkaPrincipal principal, ClusterInfo cluster) {
    if (!gatekeeper.canWrite(principal, cluster.getScope())) {
      throw new ForbiddenException("User " + principal.getName() + " may not change cluster "
          + cluster.getClusterName() + " of scope " + cluster.getScope() + " in the registry");
    }
  }

  /**
   * The clusters of the given type the principal may see: the fully visible ones first, then
   * the redacted ones, each sorted by name.
   */
  public List<ClusterInfo> getClusters(KafkaPrincipal principal, ClusterType clusterType) {
    List<ClusterInfo> full = new ArrayList<>();
    List<ClusterInfo> redacted = new ArrayList<>();
    for (ClusterInfo cluster : clusters) {
      if (clusterType != ClusterType.NOT_SPECIFIED
          && ClusterType.of(cluster.getScope()) != clusterType) {
        continue;
      }
      switch (gatekeeper.access(principal, cluster)) {
        case FULL:
          full.add(cluster);
          break;
        case REDACTED:
          redacted.add(cluster.redact());
          break;
        default:
      }
    }
    Collections.sort(full);
    Collections.sort(redacted);
    full.addAll(redacted);
    return full;
  }

  /**
   * The scope a caller's request means: the one it gives, or the scope of the registered cluster
   * it names. A name is not found for a caller that may not see the cluster, so that names do not
   * tell which clusters exist.
   */
  public Scope scopeOf(MdsScope scope, KafkaPrincipal caller) {
    return scope.scope() != null ? scope.scope()
        : getClusterByName(caller, scope.clusterName()).getScope();
  }

  /**
   * The name the cluster of this scope is registered with, or null if it is not registered.
   */
  public String nameOf(Scope scope) {
    return clusters.stream()
        .filter(cluster -> cluster.getScope().equals(scope))
        .map(ClusterInfo::getClusterName)
        .findFirst()
        .orElse(null);
  }

  /**
   * Adds the given clusters to the registry, replacing those of the same names. Nothing changes
   * if the principal may not change one of them, as its scope in the request says, or if one of
   * them conflicts with a registered cluster: the same name with another scope, or the same scope
   * with another name.
   */
  public synchronized void overwriteClusters(KafkaPrincipal principal, List<ClusterInfo> updates) {
    updates.forEach(update -> checkWrite(principal, update));
    for (ClusterInfo update : updates) {
      for (ClusterInfo cluster : clusters) {
        boolean sameName = cluster.getClusterName().equals(update.getClusterName());
        boolean sameScope = cluster.getScope().equals(update.getScope());
        if (sameName && !sameScope) {
          throw new ClusterRegistryConflictException("Cluster with name "
              + cluster.getClusterName() + " already exists with a different scope. Please "
              + "register with a different name OR unregister the other cluster");
        } else if (sameScope && !sameName) {
          throw new ClusterRegistryConflictException("Scope " + cluster.getScope()
              + " is already registered with name " + cluster.getClusterName()
              + ". Please unregister cluster name " + cluster.getClusterName()
              + " and try again.");
        }
      }
    }
    Map<String, ClusterInfo> byName = new LinkedHashMap<>();
    clusters.forEach(cluster -> byName.put(cluster.getClusterName(), cluster));
    updates.forEach(cluster -> byName.put(cluster.getClusterName(), cluster));
    write(new ArrayList<>(byName.values()));
  }

  private void write(List<ClusterInfo> updated) {
    String value;
    try {
      value = objectMapper.writeValueAsString(updated);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException(e);
    }
    Set<ConfigEntry> entries = Collections.singleton(new ConfigEntry(CLUSTER_REGISTRY_CONFIG, value));
    try {
      dynamicConfigurator.setClusterConfig(entries).all()
          .get(dynamicConfigUpdateTimeoutMs, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      if (!storedValueIs(value)) {
        throw new ClusterRegistryUpdateException("Error updating the cluster registry", e);
      }
    }
    long deadline = System.currentTimeMillis() + dynamicConfigUpdateTimeoutMs;
    while (!clusters.equals(updated)) {
      if (System.currentTimeMillis() > deadline) {
        throw new ClusterRegistryVerifyException(
            "Error verifying the cluster registry update: it was not applied in time");
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new ClusterRegistryVerifyException("Error verifying the cluster registry update");
      }
    }
  }

  // whether the written value reached the dynamic config, though its acknowledgement did not
  private boolean storedValueIs(String value) {
    try {
      ConfigEntry entry = dynamicConfigurator.getClusterConfig()
          .get(dynamicConfigUpdateTimeoutMs, TimeUnit.MILLISECONDS).get(CLUSTER_REGISTRY_CONFIG);
      return entry != null && Objects.equals(entry.value(), value);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * The clusters of a registry config value, as they are: {@link #validateReconfiguration} checks
   * them.
   */
  public List<ClusterInfo> parseClusters(String value) {
    try {
      List<ClusterInfo> parsed = clusterListReader.readValue(value);
      return parsed == null ? Collections.emptyList() : parsed;
    } catch (Exception e) {
      throw new ConfigException(CLUSTER_REGISTRY_CONFIG, value,
          "Invalid cluster registry: " + e.getMessage());
    }
  }

  @Override
  public Set<String> reconfigurableConfigs() {
    return Collections.singleton(CLUSTER_REGISTRY_CONFIG);
  }

  @Override
  public void validateReconfiguration(Map<String, ?> configs) throws ConfigException {
    Object value = configs.get(CLUSTER_REGISTRY_CONFIG);
    if (value != null) {
      String error = V1ValidationUtil.clusterInfosError(parseClusters(value.toString()));
      if (error != null) {
        throw new ConfigException(CLUSTER_REGISTRY_CONFIG, value,
            "Invalid cluster registry: " + error);
      }
    }
  }

  /**
   * Takes the registry of the configs; configs without it have an empty registry.
   */
  @Override
  public void reconfigure(Map<String, ?> configs) {
    Object value = configs.get(CLUSTER_REGISTRY_CONFIG);
    clusters = value == null ? Collections.emptyList()
        : Collections.unmodifiableList(parseClusters(value.toString()));
  }

  @Override
  public void configure(Map<String, ?> configs) {
    validateReconfiguration(configs);
    reconfigure(configs);
  }
}
