/*
 * Wraps a MockAdminClient that has one local node and changes only incremental config updates
 * aimed at the cluster-wide broker resource. Each SET value in such a request is scanned for
 * marker strings that fake failures, and any "ReplaceMe" text is rewritten before the entry is
 * kept. Other resources still go to the mock, and the cluster resource gets its own future
 * alongside them. When a Reconfigurable is registered and no marker blocks it, its reconfigure is
 * called on a timer after the cluster future completes; the setters must run before the update
 * they should affect.
 */
package functional.stubs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsOptions;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.MockAdminClient;
import org.apache.kafka.clients.admin.StubAlterConfigsResult;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.Reconfigurable;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.internals.KafkaFutureImpl;

/**
 *
 * This class simulates the behavior of the Confluent Admin client.
 */
public class StubConfluentAdmin extends DelegateConfluentAdmin {
  /**
   * A BROKER resource with an empty name is Kafka's cluster-wide default, so only requests keyed
   * by exactly this resource take the stubbed path.
   */
  private static final ConfigResource CLUSTER_RESOURCE = new ConfigResource(ConfigResource.Type.BROKER, "");
  private static final String NetworkPartition = "NetworkPartition";
  private static final String LostAck = "LostAck";
  private static final String ReconfigureThreadDied = "ReconfigureThreadDied";
  private static final String ReplaceMe = "ReplaceMe";
  private static final String ReplaceMeReplacedWith = "Bogus";

  private Reconfigurable reconfigurableApp;
  /**
   * Milliseconds between completion of the cluster future and the reconfigure call; defaults to
   * 10.
   */
  private long reconfigurationDelayMs = 10;

  public StubConfluentAdmin() {
    super(newMock());
  }

  public void setReconfigurable(Reconfigurable reconfigurableApp) {
    this.reconfigurableApp = reconfigurableApp;
  }

  // Set a delay between a value change and the 'reconfigure' callback call.
  public void setReconfigurationDelayMs(long reconfigurationDelayMs) {
    this.reconfigurationDelayMs = reconfigurationDelayMs;
  }

  // Creates a mock admin client with a single local node to delegate to
  private static MockAdminClient newMock() {
    Node node = new Node(1, "localhost", 9092);
    return new MockAdminClient(Collections.singletonList(node), node);
  }

  /**
   * Swaps in a fresh mock so that state from earlier tests does not carry over.
   */
  public void reset() {
    setDelegate(newMock());
  }

  @Override
  protected MockAdminClient delegate() {
    // The cast holds because both the constructor and reset install clients built by newMock.
    return (MockAdminClient) super.delegate();
  }

  @Override
  public AlterConfigsResult incrementalAlterConfigs(
      Map<ConfigResource, Collection<AlterConfigOp>> map,
      AlterConfigsOptions opts) {
    // Example: a SET value of "xLostAckx" sets futuresNeverReturn, "NetworkPartition" sets
    // isUnavailable, and "ReconfigureThreadDied" only suppresses the callback.
    if (map.containsKey(CLUSTER_RESOURCE)) {
      boolean isUnavailable = false;
      boolean futuresNeverReturn = false;
      boolean disableReconfiguration = false;
      Set<ConfigEntry> configEntries = new HashSet<>();

      // Bogus data injection
      List<AlterConfigOp> ops = new ArrayList<>(map.get(CLUSTER_RESOURCE).size());
      // Only SET operations are inspected; values of other operation types are neither scanned nor
      // added to configEntries, so they never reach the reconfigure callback.
      for (AlterConfigOp op : map.get(CLUSTER_RESOURCE)) {
        if (op.opType() == AlterConfigOp.OpType.SET) {
          String value = op.configEntry().value();
          isUnavailable = isUnavailable || value.contains(NetworkPartition);
          futuresNeverReturn = futuresNeverReturn || value.contains(LostAck);
          disableReconfiguration = disableReconfiguration
              || value.contains(ReconfigureThreadDied);

          // Example: the value "aReplaceMeb" is stored as "aBogusb", and the marker checks above
          // still see the unrewritten value.
          ConfigEntry configEntry = new ConfigEntry(
              op.configEntry().name(),
              value.replace(ReplaceMe, ReplaceMeReplacedWith));
          configEntries.add(configEntry);
          ops.add(
              new AlterConfigOp(configEntry, AlterConfigOp.OpType.SET));
        } else {
          ops.add(op);
        }
      }
      map = new HashMap<>(map); // the caller's map stays as it is
      map.remove(CLUSTER_RESOURCE); // the stock mock rejects the cluster default: accepted here

      // Send the request to the delegate
      AlterConfigsResult superResult = delegate().incrementalAlterConfigs(map, opts);

      // The delegate's futures are copied into a new map so the cluster entry can be added next to
      // them.
      Map<ConfigResource, KafkaFuture<Void>> futures = new HashMap<>(superResult.values());
      futures.put(CLUSTER_RESOURCE, KafkaFuture.completedFuture(null));

      if (isUnavailable || futuresNeverReturn) {
        // A KafkaFutureImpl that nothing completes stays pending, which simulates a lost reply or
        // an unreachable cluster.
        futures.put(CLUSTER_RESOURCE, new KafkaFutureImpl<>());
      }

      // The new configs hold only the rewritten SET entries; because the map is keyed by name, a
      // later entry with the same name overwrites an earlier one.
      if (!isUnavailable && reconfigurableApp != null && !disableReconfiguration) {
        Map<String, String> newConfigs = new HashMap<>();
        for (ConfigEntry configEntry: configEntries) {
          newConfigs.put(configEntry.name(), configEntry.value());
        }

        // The callback is chained on the cluster future, so the timer is started only once that
        // future completes.
        futures.get(CLUSTER_RESOURCE).thenApply(result -> {
          // Once the update completes, call 'reconfigure' after the configured delay
          TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
              reconfigurableApp.reconfigure(newConfigs);
            }
          };
          // The timer thread is a daemon, so a pending callback does not keep the JVM alive; every
          // qualifying call creates its own timer.
          Timer timer = new Timer("DynamicConfigUpdateBackgroundThread", true);
          timer.schedule(timerTask, reconfigurationDelayMs);
          return null;
        });
      }

      return new StubAlterConfigsResult(futures);
    }

    // Requests that do not name the cluster resource pass through the parent unchanged.
    return super.incrementalAlterConfigs(map, opts);
  }
}
