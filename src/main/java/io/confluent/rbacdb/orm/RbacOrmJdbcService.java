/*
 * Stores role bindings in two tables: role_binding, with one row per principal, role and scope,
 * and role_binding_resource, with the resource patterns of each binding. The service reads them
 * back as RoleBinding sets. Every public call goes through run, which opens the connection on
 * first use. The public calls are synchronized on the service because they share that Connection,
 * and putRoleBinding switches its auto-commit off and on. Lookups build one SQL statement from the
 * principal and the scopes they are given, bind the values and fold the joined rows back into
 * bindings.
 */
package io.confluent.rbacdb.orm;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;

import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * Role bindings in PostgreSQL, in the tables of rbac_schema_postgres.sql. A scope is kept as
 * its path and its clusters as "type=id" elements in type order, both text arrays.
 * One connection serves all calls; a failed call drops it and the next call reconnects.
 */
public class RbacOrmJdbcService implements RbacOrmService {

  /**
   * The LEFT JOIN yields one row per resource, and a single row with null resource columns for a
   * binding without resources. The method read relies on both shapes.
   */
  private static final String SELECT = "SELECT b.id, b.principal, b.role_name, b.scope_path,"
      + " b.scope_clusters, r.resource_type, r.name, r.pattern_type FROM role_binding b"
      + " LEFT JOIN role_binding_resource r ON r.role_binding_id = b.id";

  private final DbAuthStoreConfig config;
  /**
   * Guarded by this object's monitor. It is null before the first call and again after close or a
   * failed call.
   */
  private Connection connection;

  public RbacOrmJdbcService(DbAuthStoreConfig config) {
    this.config = config;
  }

  @Override
  public synchronized void putRoleBinding(RoleBinding binding) {
    run(connection -> {
      // The upsert of the binding row, the deletion of old resources and the insert of new ones
      // commit together. Readers therefore never see a binding with only part of its resources.
      connection.setAutoCommit(false);
      try {
        long id;
        // DO UPDATE with an unchanged role_name makes PostgreSQL return the id of an existing row
        // as well. DO NOTHING would return no row on conflict.
        try (PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO role_binding (principal, role_name, scope_path, scope_clusters)"
                + " VALUES (?, ?, ?, ?) ON CONFLICT (principal, role_name, scope_path,"
                + " scope_clusters) DO UPDATE SET role_name = EXCLUDED.role_name RETURNING id")) {
          setKey(connection, insert, binding.principal(), binding.role(), binding.scope());
          try (ResultSet rs = insert.executeQuery()) {
            // The upsert returns exactly one row, whether it inserted or updated.
            rs.next();
            id = rs.getLong(1);
          }
        }
        // The stored resources are replaced, not merged. For example, stored {A, B} followed by a
        // put of {B} leaves {B}.
        try (PreparedStatement delete = connection.prepareStatement(
            "DELETE FROM role_binding_resource WHERE role_binding_id = ?")) {
          delete.setLong(1, id);
          delete.executeUpdate();
        }
        try (PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO role_binding_resource (role_binding_id, resource_type, name, pattern_type)"
                + " VALUES (?, ?, ?, ?)")) {
          for (ResourcePattern resource : binding.resources()) {
            insert.setLong(1, id);
            insert.setString(2, resource.resourceType().name());
            insert.setString(3, resource.name());
            insert.setString(4, resource.patternType().name());
            insert.addBatch();
          }
          // With no resources the batch is empty and no resource rows are inserted.
          insert.executeBatch();
        }
        connection.commit();
      } catch (SQLException | RuntimeException e) {
        // The rollback undoes the whole write. The rethrown SQLException then reaches run, which
        // drops the connection.
        connection.rollback();
        throw e;
      } finally {
        // Auto-commit is restored even after a failure, so later single-statement calls commit on
        // their own.
        connection.setAutoCommit(true);
      }
      return null;
    });
  }

  @Override
  public synchronized boolean removeRoleBinding(KafkaPrincipal principal, String role,
      Scope scope) {
    return run(connection -> {
      try (PreparedStatement delete = connection.prepareStatement(
          "DELETE FROM role_binding WHERE principal = ? AND role_name = ? AND scope_path = ?"
              + " AND scope_clusters = ?")) {
        setKey(connection, delete, principal, role, scope);
        // Matches the same four key columns that the upsert uses. It returns true only when a row
        // was deleted.
        return delete.executeUpdate() > 0;
      }
    });
  }

  @Override
  public Set<RoleBinding> roleBindings(KafkaPrincipal principal) {
    return select(principal, null);
  }

  @Override
  public Set<RoleBinding> roleBindings(Set<Scope> scopes) {
    return select(null, scopes);
  }

  @Override
  public Set<RoleBinding> roleBindings(KafkaPrincipal principal, Set<Scope> scopes) {
    return select(principal, scopes);
  }

  @Override
  public synchronized void close() {
    // Also reached from run after an SQL error; a later call opens a new connection.
    if (connection != null) {
      try {
        connection.close();
      } catch (SQLException e) {
        // nothing more to release
      }
      connection = null;
    }
  }

  private synchronized Set<RoleBinding> select(KafkaPrincipal principal, Set<Scope> scopes) {
    // An empty scope set can match nothing and would leave an empty "()" in the SQL, so it returns
    // early.
    if (scopes != null && scopes.isEmpty()) {
      return Collections.emptySet();
    }
    List<String> conditions = new ArrayList<>();
    if (principal != null) {
      conditions.add("b.principal = ?");
    }
    if (scopes != null) {
      // One OR'd pair of placeholders is added per scope. For example, two scopes give
      // ((b.scope_path = ? AND b.scope_clusters = ?) OR (…)). The values are bound below in the
      // same iteration order of the set.
      conditions.add(scopes.stream().map(s -> "(b.scope_path = ? AND b.scope_clusters = ?)")
          .collect(Collectors.joining(" OR ", "(", ")")));
    }
    // Only placeholders go into the SQL text; the principal and the scope values are bound as
    // parameters below.
    String sql = SELECT + " WHERE " + String.join(" AND ", conditions);
    return run(connection -> {
      try (PreparedStatement query = connection.prepareStatement(sql)) {
        int index = 1;
        if (principal != null) {
          // The principal is stored and compared in its toString form, which read parses back with
          // SecurityUtils.parseKafkaPrincipal.
          query.setString(index++, principal.toString());
        }
        if (scopes != null) {
          for (Scope scope : scopes) {
            query.setArray(index++, path(connection, scope));
            query.setArray(index++, clusters(connection, scope));
          }
        }
        return read(query);
      }
    });
  }

  private static Set<RoleBinding> read(PreparedStatement query) throws SQLException {
    // Keyed by binding id, so the rows of one binding, one per resource, collapse into a single
    // RoleBinding. LinkedHashMap keeps the order of the rows.
    Map<Long, RoleBinding> bindings = new LinkedHashMap<>();
    Map<Long, List<ResourcePattern>> resources = new LinkedHashMap<>();
    try (ResultSet rs = query.executeQuery()) {
      while (rs.next()) {
        long id = rs.getLong(1);
        if (!bindings.containsKey(id)) {
          KafkaPrincipal principal = SecurityUtils.parseKafkaPrincipal(rs.getString(2));
          Map<String, String> clusters = new TreeMap<>();
          // Each cluster element is split at its first '='. For example, "kafka-cluster=abc" gives
          // type kafka-cluster and id abc. The TreeMap orders the clusters by type.
          for (String cluster : (String[]) rs.getArray(5).getArray()) {
            int separator = cluster.indexOf('=');
            clusters.put(cluster.substring(0, separator), cluster.substring(separator + 1));
          }
          Scope scope = new Scope(Arrays.asList((String[]) rs.getArray(4).getArray()), clusters);
          // This first RoleBinding carries only principal, role and scope. The final binding with
          // its resources is built after the loop.
          bindings.put(id, new RoleBinding(principal, rs.getString(3), scope, null));
          resources.put(id, new ArrayList<>());
        }
        // A null resource_type marks the LEFT JOIN row of a binding without resources, which keeps
        // an empty list.
        if (rs.getString(6) != null) {
          resources.get(id).add(new ResourcePattern(rs.getString(6), rs.getString(7),
              PatternType.fromString(rs.getString(8))));
        }
      }
    }
    Set<RoleBinding> result = new HashSet<>();
    bindings.forEach((id, b) ->
        result.add(new RoleBinding(b.principal(), b.role(), b.scope(), resources.get(id))));
    return result;
  }

  /**
   * Binds the four key columns in the order used by the upsert and by the DELETE of
   * removeRoleBinding.
   */
  private static void setKey(Connection connection, PreparedStatement statement,
      KafkaPrincipal principal, String role, Scope scope) throws SQLException {
    statement.setString(1, principal.toString());
    statement.setString(2, role);
    statement.setArray(3, path(connection, scope));
    statement.setArray(4, clusters(connection, scope));
  }

  private static Array path(Connection connection, Scope scope) throws SQLException {
    // The scope path is stored as a text array. The root scope gives an empty array.
    return connection.createArrayOf("text", scope.path().toArray(new String[0]));
  }

  /**
   * For example, clusters {kafka-cluster: abc} become the array ["kafka-cluster=abc"]. PostgreSQL
   * compares arrays element by element in order, so the map's iteration order must match the
   * stored order.
   */
  private static Array clusters(Connection connection, Scope scope) throws SQLException {
    return connection.createArrayOf("text", scope.clusters().entrySet().stream()
        .map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new));
  }

  /**
   * Only SQLException is caught, so a RuntimeException from the work leaves the connection open.
   * Callers hold the monitor, and that is what guards the connection field.
   */
  private <T> T run(SqlWork<T> work) {
    try {
      if (connection == null) {
        connection = DriverManager.getConnection(config.url(), config.username(),
            config.password());
      }
      return work.apply(connection);
    } catch (SQLException e) {
      // The connection is dropped after an SQL error so a broken one is not reused; the next call
      // opens a fresh connection.
      close();
      throw new KafkaException("Role-binding database request failed: " + e.getMessage(), e);
    }
  }

  /**
   * Works like a Function but may throw SQLException, so run can catch it in one place.
   */
  private interface SqlWork<T> {
    T apply(Connection connection) throws SQLException;
  }
}
