/*
 * Reads the three connection settings of the role-binding database from a property map through
 * Kafka's ConfigDef, which checks the types and fills in the defaults when the object is built.
 * The accessors then return the parsed values. The URL has no default, so building from a map
 * without it fails, while the user name and the password default to empty.
 */
package io.confluent.rbacdb.config;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.types.Password;

/**
 * Connection settings of the role-binding database.
 */
public class DbAuthStoreConfig extends AbstractConfig {

  public static final String DB_URL_PROP = "confluent.metadata.server.db.url";
  public static final String DB_USERNAME_PROP = "confluent.metadata.server.db.username";
  public static final String DB_PASSWORD_PROP = "confluent.metadata.server.db.password";

  /**
   * Type PASSWORD keeps the value in a Password object, whose toString hides it when the config is
   * printed.
   */
  private static final ConfigDef CONFIG = new ConfigDef()
      .define(DB_URL_PROP, Type.STRING, Importance.HIGH,
          "JDBC URL of the PostgreSQL database holding the role bindings.")
      .define(DB_USERNAME_PROP, Type.STRING, "", Importance.HIGH,
          "User name for the role-binding database.")
      .define(DB_PASSWORD_PROP, Type.PASSWORD, "", Importance.HIGH,
          "Password for the role-binding database.");

  public DbAuthStoreConfig(Map<String, ?> props) {
    super(CONFIG, props);
  }

  public String url() {
    return getString(DB_URL_PROP);
  }

  public String username() {
    return getString(DB_USERNAME_PROP);
  }

  public String password() {
    Password password = getPassword(DB_PASSWORD_PROP);
    // Unwraps the Password to plain text for the JDBC driver and turns a null value into the empty
    // string.
    return password == null ? "" : password.value();
  }
}
