package io.confluent.mds;

import java.io.Closeable;
import java.util.Set;

import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.common.KafkaFuture;

/**
 * Reads and changes the cluster-wide dynamic broker configs of the metadata cluster.
 */
public interface DynamicConfigurator extends Closeable {

  KafkaFuture<Config> getClusterConfig();

  AlterConfigsResult setClusterConfig(Set<ConfigEntry> configEntries);

  AlterConfigsResult deleteClusterConfig(Set<ConfigEntry> configEntries);
}
