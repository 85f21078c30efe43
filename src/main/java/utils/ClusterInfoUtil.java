/*
 * Splits cluster listings into redacted ones, with no hosts and a null protocol, and full ones;
 * the filters are complements, so each cluster lands in exactly one list.
 */
package utils;

import io.confluent.rbacapi.entities.ClusterInfo;

import java.util.List;
import java.util.stream.Collectors;

public class ClusterInfoUtil {

  public static boolean isRedacted(ClusterInfo cluster) {
    // Both conditions must hold: hosts present with a null protocol counts as full.
    return cluster.getHosts().size() == 0 && cluster.getProtocol() == null;
  }

  public static List<ClusterInfo> getRedactedClusters(List<ClusterInfo> clusters) {
    return clusters.stream()
        .filter(clusterInfo -> isRedacted(clusterInfo))
        .collect(Collectors.toList());
  }

  public static List<ClusterInfo> getFullClusters(List<ClusterInfo> clusters) {
    return clusters.stream()
        .filter(clusterInfo -> !isRedacted(clusterInfo))
        .collect(Collectors.toList());
  }
}
