package io.confluent.rbacdb.kafka;

import io.confluent.rbacdb.config.DbAuthStoreConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings for a db auth store whose role bindings are not in a real database (the in-memory
 * ORM): nothing connects to the URL.
 */
public class DbAuthStoreDummyConfig {

  public static Map<String, Object> getConfig() {
    Map<String, Object> props = new HashMap<>();
    props.put(DbAuthStoreConfig.DB_URL_PROP, "jdbc:postgresql://localhost:5432/dummy");
    props.put(DbAuthStoreConfig.DB_USERNAME_PROP, "dummy");
    props.put(DbAuthStoreConfig.DB_PASSWORD_PROP, "dummy");
    return props;
  }
}
