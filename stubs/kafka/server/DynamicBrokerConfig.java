// Stands in for Apache Kafka's DynamicBrokerConfig: the configs of a broker that may change while
// it runs. Their dynamic values live in the cluster's ZooKeeper, per broker id and at the
// cluster-wide default (ConfigResource(BROKER, "")); the broker's own value wins over the
// default, which wins over the static config. The broker's components that register as
// Reconfigurable check a change of the configs they name before it is stored, and are
// reconfigured with all the broker's configs after it. None of the configs is sensitive.
package kafka.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kafka.zk.EmbeddedZookeeper;

import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.ConfigEntry.ConfigSource;
import org.apache.kafka.common.Reconfigurable;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicBrokerConfig {

  private static final Logger log = LoggerFactory.getLogger(DynamicBrokerConfig.class);
  private static final String DEFAULT_ENTITY = "";
  /** The broker's own configs that may change while it runs. */
  private static final Set<String> BROKER_RECONFIGURABLE =
      Collections.singleton(KafkaConfig.BACKGROUND_THREADS);

  private final KafkaConfig config;
  private final EmbeddedZookeeper zk;
  private final String brokerId;
  private final List<Reconfigurable> reconfigurables = new CopyOnWriteArrayList<>();
  private final Runnable watcher = this::reload;
  private Map<String, Object> current;

  DynamicBrokerConfig(KafkaConfig config, EmbeddedZookeeper zk) {
    this.config = config;
    this.zk = zk;
    this.brokerId = String.valueOf(config.brokerId());
    this.current = configs(zk.brokerConfig(DEFAULT_ENTITY), zk.brokerConfig(brokerId));
    zk.watchBrokerConfigs(watcher);
  }

  void addReconfigurable(Reconfigurable reconfigurable) {
    reconfigurables.add(reconfigurable);
  }

  /** All the broker's configs as they are now. */
  synchronized Map<String, Object> currentConfigs() {
    return new HashMap<>(current);
  }

  private Map<String, Object> configs(Map<String, String> defaults, Map<String, String> own) {
    Map<String, Object> configs = new HashMap<>(config.originals());
    configs.putAll(defaults);
    configs.putAll(own);
    return configs;
  }

  private Set<String> dynamicConfigs() {
    Set<String> names = new HashSet<>(BROKER_RECONFIGURABLE);
    reconfigurables.forEach(reconfigurable -> names.addAll(reconfigurable.reconfigurableConfigs()));
    return names;
  }

  /**
   * The dynamic values at the cluster default; or, for this broker, each config it knows with
   * its value and where the value comes from.
   */
  Config describe(ConfigResource resource) {
    String entity = entity(resource);
    Map<String, String> defaults = zk.brokerConfig(DEFAULT_ENTITY);
    if (entity.equals(DEFAULT_ENTITY)) {
      return new Config(defaults.entrySet().stream()
          .map(e -> entry(e.getKey(), e.getValue(), ConfigSource.DYNAMIC_DEFAULT_BROKER_CONFIG))
          .collect(Collectors.toList()));
    }
    Map<String, String> own = zk.brokerConfig(brokerId);
    Set<String> names = new TreeSet<>(KafkaConfig.CONFIG.names());
    names.addAll(dynamicConfigs());
    List<ConfigEntry> entries = new ArrayList<>();
    for (String name : names) {
      if (own.containsKey(name)) {
        entries.add(entry(name, own.get(name), ConfigSource.DYNAMIC_BROKER_CONFIG));
      } else if (defaults.containsKey(name)) {
        entries.add(entry(name, defaults.get(name), ConfigSource.DYNAMIC_DEFAULT_BROKER_CONFIG));
      } else if (config.originals().containsKey(name)) {
        entries.add(entry(name, String.valueOf(config.originals().get(name)),
            ConfigSource.STATIC_BROKER_CONFIG));
      } else {
        ConfigDef.ConfigKey key = KafkaConfig.CONFIG.configKeys().get(name);
        entries.add(entry(name, key == null || key.defaultValue == null ? null
            : ConfigDef.convertToString(key.defaultValue, key.type), ConfigSource.DEFAULT_CONFIG));
      }
    }
    return new Config(entries);
  }

  private ConfigEntry entry(String name, String value, ConfigSource source) {
    return new ConfigEntry(name, value, source, false, !dynamicConfigs().contains(name),
        Collections.emptyList(), ConfigEntry.ConfigType.UNKNOWN, null);
  }

  /**
   * Sets or deletes dynamic values of the cluster default or of this broker, once the broker's
   * config and its reconfigurables accept the configs that result.
   */
  void alter(ConfigResource resource, Collection<AlterConfigOp> ops) {
    String entity = entity(resource);
    zk.updateBrokerConfig(entity, configs -> {
      Set<String> dynamic = dynamicConfigs();
      Map<String, String> updated = new HashMap<>(configs);
      for (AlterConfigOp op : ops) {
        String name = op.configEntry().name();
        if (!dynamic.contains(name)) {
          throw new InvalidRequestException("Cannot update these configs dynamically: " + name);
        }
        if (op.opType() == AlterConfigOp.OpType.SET) {
          if (op.configEntry().value() == null) {
            throw new InvalidRequestException("Null value not supported for: " + name);
          }
          updated.put(name, op.configEntry().value());
        } else if (op.opType() == AlterConfigOp.OpType.DELETE) {
          updated.remove(name);
        } else {
          throw new InvalidRequestException(op.opType() + " is not supported for " + name);
        }
      }
      Map<String, Object> next = entity.equals(DEFAULT_ENTITY)
          ? configs(updated, zk.brokerConfig(brokerId))
          : configs(zk.brokerConfig(DEFAULT_ENTITY), updated);
      try {
        new KafkaConfig(next);
        for (Reconfigurable reconfigurable : concerned(changed(currentConfigs(), next))) {
          reconfigurable.validateReconfiguration(next);
        }
      } catch (ConfigException e) {
        throw new InvalidRequestException("Invalid config value for resource " + resource + ": "
            + e);
      }
      return updated;
    });
  }

  // as ZooKeeper tells a change: reconfigures those whose configs changed
  private synchronized void reload() {
    Map<String, Object> previous = current;
    current = configs(zk.brokerConfig(DEFAULT_ENTITY), zk.brokerConfig(brokerId));
    for (Reconfigurable reconfigurable : concerned(changed(previous, current))) {
      try {
        reconfigurable.reconfigure(new HashMap<>(current));
      } catch (RuntimeException e) {
        log.error("Reconfiguration of {} failed", reconfigurable, e);
      }
    }
  }

  private static Set<String> changed(Map<String, Object> before, Map<String, Object> after) {
    Set<String> names = new HashSet<>(before.keySet());
    names.addAll(after.keySet());
    names.removeIf(name -> Objects.equals(before.get(name), after.get(name)));
    return names;
  }

  private List<Reconfigurable> concerned(Set<String> changed) {
    return reconfigurables.stream()
        .filter(reconfigurable -> !Collections.disjoint(reconfigurable.reconfigurableConfigs(),
            changed))
        .collect(Collectors.toList());
  }

  private String entity(ConfigResource resource) {
    if (resource.type() != ConfigResource.Type.BROKER) {
      throw new InvalidRequestException("The stand-in broker keeps no configs of " + resource);
    }
    if (!resource.name().isEmpty() && !resource.name().equals(brokerId)) {
      throw new InvalidRequestException("Broker " + brokerId + " got the request for broker "
          + resource.name());
    }
    return resource.name();
  }

  void close() {
    zk.unwatchBrokerConfigs(watcher);
  }
}
