// Stand-in for testcontainers' PostgreSQLContainer (a PostgreSQL server in Docker): backed by
// the local PostgreSQL server, where start() makes a fresh database and runs the init script.
// The server is set by system properties or environment variables mds.test.postgres.host,
// .port, .user, .password (MDS_TEST_POSTGRES_HOST, ...); default localhost:5432, user postgres.
package org.testcontainers.containers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.UUID;

/**
 * Each instance owns one randomly named database on an existing server, where testcontainers
 * starts a new container whose database, user and password default to test; stop drops only that
 * database, with FORCE ending any open connections.
 */
public class PostgreSQLContainer<SELF extends PostgreSQLContainer<SELF>> {
  private final String host = setting("host", "localhost");
  private final String port = setting("port", "5432");
  private final String username = setting("user", "postgres");
  private final String password = setting("password", "");
  private final String databaseName =
      "mds_test_" + UUID.randomUUID().toString().replace("-", "");
  private String initScript;
  private boolean started;

  /** The image is not used: the local server's version serves. */
  public PostgreSQLContainer(String dockerImageName) {
  }

  /** No-op: the local server listens on its own port (see the settings above). */
  @SuppressWarnings("unchecked")
  public SELF withExposedPorts(Integer... ports) {
    return (SELF) this;
  }

  @SuppressWarnings("unchecked")
  public SELF withInitScript(String classpathResource) {
    this.initScript = classpathResource;
    return (SELF) this;
  }

  public void start() {
    String script = initScript == null ? null : readScript(initScript);
    try {
      try (Connection c = connect("postgres"); Statement s = c.createStatement()) {
        s.execute("CREATE DATABASE " + databaseName);
      }
      // Set before the script runs, so that a failing script still lets stop drop the database
      // just made.
      started = true;
      if (script != null) {
        try (Connection c = connect(databaseName); Statement s = c.createStatement()) {
          s.execute(script);
        }
      }
    } catch (SQLException e) {
      stop();
      throw new IllegalStateException("Cannot set up database " + databaseName + " on "
          + host + ":" + port + ": " + e.getMessage(), e);
    }
  }

  public void stop() {
    if (!started) {
      return;
    }
    try (Connection c = connect("postgres"); Statement s = c.createStatement()) {
      s.execute("DROP DATABASE IF EXISTS " + databaseName + " WITH (FORCE)");
      started = false;
    } catch (SQLException e) {
      throw new IllegalStateException("Cannot drop database " + databaseName, e);
    }
  }

  public String getJdbcUrl() {
    return jdbcUrl(databaseName);
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  private String jdbcUrl(String database) {
    return "jdbc:postgresql://" + host + ":" + port + "/" + database;
  }

  private Connection connect(String database) throws SQLException {
    return DriverManager.getConnection(jdbcUrl(database), username, password);
  }

  private static String readScript(String resource) {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    try (InputStream in = (loader != null ? loader : PostgreSQLContainer.class.getClassLoader())
        .getResourceAsStream(resource)) {
      if (in == null) {
        throw new IllegalStateException("Init script " + resource + " is not on the classpath");
      }
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read init script " + resource, e);
    }
  }

  private static String setting(String name, String defaultValue) {
    String value = System.getProperty("mds.test.postgres." + name);
    if (value == null) {
      value = System.getenv("MDS_TEST_POSTGRES_" + name.toUpperCase(Locale.ROOT));
    }
    return value != null ? value : defaultValue;
  }
}
