/*
 * Provides an in-memory DynamicConfigurator that keeps cluster config entries in a map keyed by
 * entry name. setClusterConfig checks the incoming values for marker strings, rewrites "ReplaceMe"
 * to "Bogus", stores the entries and returns one future for each entry. The same call also
 * schedules the registered Reconfigurable's reconfigure on a daemon timer, at once rather than
 * after the futures complete. getClusterConfig reads back whatever the writes left in the map.
 */
package functional.stubs;

import io.confluent.mds.DynamicConfigurator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.StubAlterConfigsResult;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.Reconfigurable;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.internals.KafkaFutureImpl;

/**
 * This class simulates the behavior of the DynamicConfigurator.
 */
public class StubDynamicConfigurator implements DynamicConfigurator {
  // Cluster config entries, keyed by name
  Map<String, ConfigEntry> entries = new HashMap<>();
  private Reconfigurable reconfigurableApp;
  private long reconfigurationDelayMs = 10;

  // These magic strings, if found in the client configs,
  // will cause this stub to emulate a bad behavior
  private static final String NetworkPartition = "NetworkPartition";
  private static final String LostAck = "LostAck";
  private static final String ReconfigureThreadDied = "ReconfigureThreadDied";
  private static final String ReplaceMe = "ReplaceMe";
  private static final String ReplaceMeReplacedWith = "Bogus";

  @Override
  public KafkaFuture<Config> getClusterConfig() {
    // Builds a Config from the stored entries at the time of the call; after resetEntries it is
    // empty.
    return KafkaFuture.completedFuture(new Config(entries.values()));
  }

  @Override
  public AlterConfigsResult setClusterConfig(Set<ConfigEntry> configEntries) {
    // All markers are checked against the values before rewriting; a match in any single entry
    // affects the whole batch.
    boolean isUnavailable = containsMagicString(configEntries, NetworkPartition);
    boolean futuresNeverReturn = containsMagicString(configEntries, LostAck);
    boolean disableReconfiguration = containsMagicString(configEntries,
        ReconfigureThreadDied);

    // Bogus data injection
    configEntries = bogusDataInjection(configEntries);

    // Write into the cluster configs
    Map<ConfigResource, KafkaFuture<Void>> futures = new HashMap<>();
    for (ConfigEntry entry : configEntries) {
      // With "NetworkPartition" present, nothing is stored and every future stays pending.
      if (!isUnavailable) {
        entries.put(entry.name(), entry);
      }

      // Each future is keyed by a BROKER resource named after the config entry, not after a
      // broker.
      if (isUnavailable || futuresNeverReturn) {
        futures.put(new ConfigResource(ConfigResource.Type.BROKER, entry.name()),
            new KafkaFutureImpl<>());
      } else {
        futures.put(new ConfigResource(ConfigResource.Type.BROKER, entry.name()),
            KafkaFuture.completedFuture(null));
      }
    }

    // Here the callback is scheduled straight away, so with "LostAck" the app is still
    // reconfigured even though the futures never complete.
    if (!isUnavailable && reconfigurableApp != null && !disableReconfiguration) {
      Map<String, String> newConfigs = new HashMap<>();
      for (ConfigEntry configEntry: configEntries) {
        newConfigs.put(configEntry.name(), configEntry.value());
      }

      TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
          reconfigurableApp.reconfigure(newConfigs);
        }
      };
      Timer timer = new Timer("DynamicConfigUpdateBackgroundThread", true);
      timer.schedule(timerTask, reconfigurationDelayMs);
    }

    return new StubAlterConfigsResult(futures);
  }

  @Override
  public AlterConfigsResult deleteClusterConfig(Set<ConfigEntry> configEntries) {
    return null;
  }

  @Override
  public void close() throws IOException {

  }

  public void setReconfigurable(Reconfigurable reconfigurableApp) {
    this.reconfigurableApp = reconfigurableApp;
  }

  // Service method for tests, doesn't try to simulate real server
  public void resetEntries() {
    // Replaces the map instead of clearing it; the old contents are dropped.
    this.entries = new HashMap<>();
  }

  // Set a delay between a value change and the 'reconfigure' callback call.
  public void setReconfigurationDelayMs(long reconfigurationDelayMs) {
    this.reconfigurationDelayMs = reconfigurationDelayMs;
  }

  private boolean containsMagicString(Set<ConfigEntry> configEntries, String magic) {
    // Entry values must be non-null, because contains is called on each value.
    return configEntries.stream()
        .map(configEntry -> configEntry.value())
        .anyMatch(val -> val.contains(magic));
  }

  private Set<ConfigEntry> bogusDataInjection(Set<ConfigEntry> configEntries) {
    // Builds new entries that keep only the name and the rewritten value, collected into a new
    // set.
    return configEntries.stream()
        .map(configEntry -> new ConfigEntry(configEntry.name(),
            configEntry.value().replace(ReplaceMe, ReplaceMeReplacedWith)))
        .collect(Collectors.toSet());
  }
}
