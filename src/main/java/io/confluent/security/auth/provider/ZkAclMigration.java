/*
 * Keeps the set of bindings written by the last successful sync. Each sync reads every ZooKeeper
 * ACL and compares it with that set. New bindings are created and vanished ones are deleted
 * through the writer, in batches, waiting on every result, and only then is the set replaced.
 * start runs the first sync on the caller's thread, so its failure reaches the caller and nothing
 * gets scheduled; later runs happen on one daemon thread, where failures are logged and retried.
 * sync is synchronized so that the first run and the scheduled runs never overlap.
 */
package io.confluent.security.auth.provider;

import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.authorizer.Scope;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kafka.security.authorizer.AclAuthorizer;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the ACLs a broker keeps in ZooKeeper into the metadata store, at the scope of the
 * broker's cluster, and keeps them in sync: ZooKeeper is read again every
 * {@value #SYNC_INTERVAL_MS} ms, and the ACLs added or removed since the last read are created
 * or deleted in the store, {@code confluent.authorizer.acl.migration.batch.size} at a time.
 */
public class ZkAclMigration implements Closeable {

  public static final String MIGRATE_ACLS_FROM_ZK_CONFIG =
      "confluent.authorizer.migrate.acls.from.zk";
  public static final String ACL_MIGRATION_BATCH_SIZE_CONFIG =
      "confluent.authorizer.acl.migration.batch.size";
  private static final int DEFAULT_BATCH_SIZE = 100;
  private static final long SYNC_INTERVAL_MS = 100;
  private static final Logger log = LoggerFactory.getLogger(ZkAclMigration.class);

  /**
   * Reads the broker's ZooKeeper ACLs; it is configured with the same settings as this class in
   * the constructor and closed in close().
   */
  private final AclAuthorizer zkAcls = new AclAuthorizer();
  private final AuthWriter writer;
  private final Scope scope;
  private final int batchSize;
  /**
   * One daemon thread, so syncs run one at a time and the thread does not keep the JVM alive.
   */
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
      task -> {
        Thread thread = new Thread(task, "zk-acl-migration");
        thread.setDaemon(true);
        return thread;
      });
  /**
   * Replaced only after every write of a sync succeeds. After a failure, the next sync recomputes
   * the whole difference, including bindings already written before the failure.
   */
  private Set<AclBinding> migrated = new HashSet<>();

  public ZkAclMigration(Map<String, ?> configs, AuthWriter writer, Scope scope) {
    zkAcls.configure(configs);
    this.writer = writer;
    this.scope = scope;
    Object batchSize = configs.get(ACL_MIGRATION_BATCH_SIZE_CONFIG);
    // Values below 1 become 1, for example "0" gives 1, and " 50 " gives 50. A value that is not
    // an integer makes the constructor throw NumberFormatException.
    this.batchSize = batchSize == null ? DEFAULT_BATCH_SIZE
        : Math.max(1, Integer.parseInt(batchSize.toString().trim()));
  }

  public static boolean enabled(Map<String, ?> configs) {
    // A missing key becomes the string "null", which parses as false, so only a value of "true"
    // (in any case) turns migration on.
    return configs != null
        && Boolean.parseBoolean(String.valueOf(configs.get(MIGRATE_ACLS_FROM_ZK_CONFIG)).trim());
  }

  /**
   * Migrates the ACLs in ZooKeeper now, then keeps the store in sync in the background.
   */
  public void start() {
    // If this first sync throws, the exception propagates out of start() before any run is
    // scheduled.
    sync();
    executor.scheduleWithFixedDelay(() -> {
      try {
        sync();
      } catch (RuntimeException e) {
        log.warn("Syncing the ZooKeeper ACLs of {} failed, will retry", scope, e);
      }
    }, SYNC_INTERVAL_MS, SYNC_INTERVAL_MS, TimeUnit.MILLISECONDS);
  }

  private synchronized void sync() {
    Set<AclBinding> current = new HashSet<>();
    zkAcls.acls(AclBindingFilter.ANY).forEach(current::add);
    List<AclBinding> added = current.stream()
        .filter(binding -> !migrated.contains(binding))
        .collect(Collectors.toList());
    // Each vanished binding becomes an exact filter for deletion.
    List<AclBindingFilter> removed = migrated.stream()
        .filter(binding -> !current.contains(binding))
        .map(AclBinding::toFilter)
        .collect(Collectors.toList());
    // All creations finish before any deletion, and each batch is awaited before the next one is
    // sent.
    for (List<AclBinding> batch : batches(added)) {
      await(writer.createAcls(Optional.empty(), scope, batch).values());
    }
    for (List<AclBindingFilter> batch : batches(removed)) {
      await(writer.deleteAcls(Optional.empty(), scope, batch, pattern -> true).values());
    }
    migrated = current;
  }

  private <T> List<List<T>> batches(List<T> items) {
    List<List<T>> batches = new ArrayList<>();
    // For example, 250 items with batchSize 100 give the ranges [0,100), [100,200) and [200,250);
    // an empty list gives no batches and so no writer calls.
    for (int i = 0; i < items.size(); i += batchSize) {
      // Copies the range so that each batch does not share the source list.
      batches.add(new ArrayList<>(items.subList(i, Math.min(items.size(), i + batchSize))));
    }
    return batches;
  }

  /**
   * Checks the results in order and throws on the first failure, whether the stage itself failed
   * or an AclCreateResult or AclDeleteResult carries an exception.
   */
  private void await(Iterable<? extends CompletionStage<?>> results) {
    for (CompletionStage<?> result : results) {
      Optional<? extends Throwable> error;
      try {
        Object value = result.toCompletableFuture().get();
        error = value instanceof AclCreateResult ? ((AclCreateResult) value).exception()
            : value instanceof AclDeleteResult ? ((AclDeleteResult) value).exception()
            : Optional.empty();
      } catch (InterruptedException e) {
        // Restores the interrupt flag before failing, so the executor's thread still sees it.
        Thread.currentThread().interrupt();
        throw new KafkaException("Interrupted while migrating ACLs of " + scope, e);
      } catch (ExecutionException e) {
        error = Optional.of(e.getCause());
      }
      if (error.isPresent()) {
        throw new KafkaException("Migrating ACLs of " + scope + " failed", error.get());
      }
    }
  }

  @Override
  public void close() {
    // Interrupts a sync that is running; its await then throws a KafkaException, and the flag
    // stays set.
    executor.shutdownNow();
    Utils.closeQuietly(zkAcls, "ZooKeeper ACLs");
  }
}
