/*
 * Configuration of a REST service, built from the base REST settings plus its own keys for
 * authentication, API flavor, API docs pages, the initial cluster registry, super users and the
 * user store. Values are parsed and checked against these definitions when the object is
 * constructed, so a value outside a listed set is rejected there.
 */
package io.confluent.rbacapi.app;

import io.confluent.rest.RestConfig;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/**
 * Configuration of the MDS REST API.
 */
public class RbacApiAppConfig extends RestConfig {

  public static final String AUTHENTICATION_METHOD_CONFIG = "authentication.method";
  public static final String API_FLAVOR_CONFIG = "api.flavor";
  public static final String OPENAPI_ENABLE_CONFIG = "openapi.enable";
  public static final String CLUSTER_REGISTRY_CLUSTERS_CONFIG = "cluster.registry.clusters";
  public static final String SUPER_USERS_CONFIG = "super.users";
  public static final String USER_STORE_CONFIG = "user.store";
  public static final String USER_STORE_FILE_PATH_CONFIG = "user.store.file.path";

  /**
   * Public so other code can check a flavor against the same three choices; any other string,
   * including a lowercase one, is rejected.
   */
  public static final ConfigDef.Validator MDS_API_FLAVOR_VALIDATOR =
      ConfigDef.ValidString.in("CP", "CC", "CP_TRANSITIONAL");

  /**
   * Props arrive as strings and the declared types convert them; for example, "true" for
   * openapi.enable becomes a boolean.
   */
  public RbacApiAppConfig(Map<String, String> props) {
    super(configDef(), props);
  }

  /**
   * Builds a new definition on each call. Keys with ValidString accept only the listed names. The
   * cluster registry and super users are kept as raw strings, "[]" and "" by default, for other
   * code to parse.
   */
  private static ConfigDef configDef() {
    return baseConfigDef()
        .define(AUTHENTICATION_METHOD_CONFIG, Type.STRING, "NONE",
            ConfigDef.ValidString.in("NONE", "BASIC", "BEARER"), Importance.HIGH,
            "How requests are authenticated: NONE, BASIC or BEARER")
        .define(API_FLAVOR_CONFIG, Type.STRING, "CP", MDS_API_FLAVOR_VALIDATOR, Importance.HIGH,
            "Which API the MDS serves: CP (1.0), CC (v2alpha1) or CP_TRANSITIONAL (both)")
        .define(OPENAPI_ENABLE_CONFIG, Type.BOOLEAN, false, Importance.LOW,
            "Whether the Swagger UI pages are served")
        .define(CLUSTER_REGISTRY_CLUSTERS_CONFIG, Type.STRING, "[]", Importance.MEDIUM,
            "The initial cluster registry: a JSON list of clusters")
        .define(SUPER_USERS_CONFIG, Type.STRING, "", Importance.HIGH,
            "Principals that may do everything, separated by ';'")
        .define(USER_STORE_CONFIG, Type.STRING, "LDAP",
            ConfigDef.ValidString.in("LDAP", "FILE", "NONE"), Importance.HIGH,
            "Where the users of Basic authentication are: LDAP (the ldap.* settings), FILE"
                + " (user.store.file.path) or NONE (tokens only)")
        .define(USER_STORE_FILE_PATH_CONFIG, Type.STRING, "", Importance.HIGH,
            "The FILE user store: one 'user: password' line per user");
  }
}
