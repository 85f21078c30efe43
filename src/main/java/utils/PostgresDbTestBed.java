/*
 * Starts a PostgreSQL container with the schema init script and exposes its JDBC URL and
 * credentials; setupDb must run before the getters return non-null values, and teardownDb stops
 * the container.
 */
package utils;

import org.testcontainers.containers.PostgreSQLContainer;

public class PostgresDbTestBed {
  PostgreSQLContainer<?> postgres;
  private String dbUrl;
  private String dbUser;
  private String dbPass;

  public void setupDb() {
    postgres = new PostgreSQLContainer<>("postgres:12-alpine")
            .withExposedPorts(5432)
            .withInitScript("rbac_schema_postgres.sql");


    postgres.start();

    // Read only after start, since the JDBC URL holds the container's mapped host port.
    this.dbUrl = postgres.getJdbcUrl();
    this.dbUser = postgres.getUsername();
    this.dbPass = postgres.getPassword();
  }

  public String getDbUrl() {
    return dbUrl;
  }

  public String getDbUser() {
    return dbUser;
  }

  public String getDbPass() {
    return dbPass;
  }

  public void teardownDb() {
    postgres.stop();
  }
}
