// Stands in for Confluent's rest-utils RestConfig: the listener and SSL settings of a REST app.
package io.confluent.rest;

import java.util.Collections;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

public class RestConfig extends AbstractConfig {

  public static final String LISTENERS_CONFIG = "listeners";
  public static final String SSL_KEYSTORE_LOCATION_CONFIG = "ssl.keystore.location";
  public static final String SSL_KEYSTORE_PASSWORD_CONFIG = "ssl.keystore.password";
  public static final String SSL_KEY_PASSWORD_CONFIG = "ssl.key.password";
  public static final String SSL_TRUSTSTORE_LOCATION_CONFIG = "ssl.truststore.location";
  public static final String SSL_TRUSTSTORE_PASSWORD_CONFIG = "ssl.truststore.password";
  public static final String SSL_CLIENT_AUTHENTICATION_CONFIG = "ssl.client.authentication";

  public RestConfig(ConfigDef definition) {
    this(definition, Collections.emptyMap());
  }

  public RestConfig(ConfigDef definition, Map<?, ?> props) {
    super(definition, props);
  }

  /** A new definition on each call, so that subclasses may add their keys to it. */
  public static ConfigDef baseConfigDef() {
    // Defines only the listener and SSL keys, while rest-utils' baseConfigDef defines many more
    // settings, so reading any other key from this config throws ConfigException here.
    return new ConfigDef()
        .define(LISTENERS_CONFIG, Type.LIST, "http://0.0.0.0:8080", Importance.HIGH,
            "Comma-separated listener URLs, e.g. http://0.0.0.0:8080,https://0.0.0.0:8443")
        .define(SSL_KEYSTORE_LOCATION_CONFIG, Type.STRING, "", Importance.HIGH,
            "Keystore file for HTTPS listeners")
        .define(SSL_KEYSTORE_PASSWORD_CONFIG, Type.PASSWORD, "", Importance.HIGH,
            "Keystore password")
        .define(SSL_KEY_PASSWORD_CONFIG, Type.PASSWORD, "", Importance.HIGH,
            "Password of the key in the keystore")
        .define(SSL_TRUSTSTORE_LOCATION_CONFIG, Type.STRING, "", Importance.HIGH,
            "Truststore file for checking client certificates")
        .define(SSL_TRUSTSTORE_PASSWORD_CONFIG, Type.PASSWORD, "", Importance.HIGH,
            "Truststore password")
        .define(SSL_CLIENT_AUTHENTICATION_CONFIG, Type.STRING, "NONE",
            ConfigDef.ValidString.in("NONE", "REQUESTED", "REQUIRED"), Importance.MEDIUM,
            "Whether HTTPS listeners ask clients for a certificate: NONE, REQUESTED or REQUIRED");
  }
}
