/*
 * Command-line launcher for a local secure metadata service environment: it checks the flavor and
 * auth store arguments, starts an LDAP server with an "mds" user, and builds an RBAC cluster
 * config. The config then gets flavor-specific metadata broker overrides, a stub cluster registry
 * and, for the "db" store, Postgres settings. After printing credentials and Swagger UI addresses,
 * it hands the finished config to RbacClusters and prints the metadata cluster id. Every override
 * is applied before the config is passed to RbacClusters.
 */
package io.confluent.rbacapi.box;

import functional.stubs.StubApplicationUtil;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.logging.LogManager;

import org.slf4j.bridge.SLF4JBridgeHandler;
import org.testcontainers.shaded.com.google.common.collect.ImmutableSet;

import utils.KafkaConfigTool;
import utils.PostgresDbTestBed;

public class MdsInABox {

  static {
    // 1. remove default log handlers from the `java.util.logging` framework.
    LogManager.getLogManager().reset();
    // 2. route all `java.util.logging` log events to SLF4J.
    SLF4JBridgeHandler.install();
  }

  /**
   * Takes a required flavor and an optional auth store type; for example "cc db" gives flavor "CC"
   * with a Postgres-backed store.
   */
  public static void main(String[] args) throws Exception {
    // main method for "mds-in-a-box": starts a bootstrapped secure MDS environment
    if (args.length < 1) {
      System.err.printf("Usage: MdsInABox <%s|%s|%s> [topic|db]\n",
          "CP",
          "CC",
          "CP_TRANSITIONAL");
      System.exit(1);
    }
    // Uppercasing lets lower-case input such as "cp_transitional" pass the validator on the next
    // line.
    String flavor = args[0].toUpperCase();
    // throws an exception on invalid flavor
    RbacApiAppConfig.MDS_API_FLAVOR_VALIDATOR.ensureValid("flavor", flavor);
    // The store type is read only when exactly two arguments are given; one argument, or three or
    // more, falls back to "topic".
    String authStoreType = args.length == 2 ?  args[1].toLowerCase() : "topic";
    // Any store type other than "topic" or "db" prints the same usage text and exits with status
    // 1.
    if (!ImmutableSet.of("topic", "db").contains(authStoreType)) {
      System.err.printf("Usage: MdsInABox <%s|%s|%s> [topic|db]\n",
          "CP",
          "CC",
          "CP_TRANSITIONAL");
      System.exit(1);
    }

    // The LDAP server is started before the user is created, since the user is written to that
    // server.
    LdapServer.defaultSetup().start();
    LdapCrud ldapCrud = new ExampleComLdapCrud();
    // add default mds user that can be used to setup the mds rolebindings
    ldapCrud.createUser("mds");

    // Passes the same "mds" name that was just created in LDAP.
    RbacClusters.Config config = KafkaConfigTool.ldapWithTokens("mds");
    // add this config so we can have a Swagger-UI to test MDS API's in a browser
    config.overrideMetadataBrokerConfig("confluent.metadata.server.openapi.enable", "true");
    // set the MDS API flavor
    config.overrideMetadataBrokerConfig("confluent.metadata.server.api.flavor", flavor);
    System.out.println("confluent.metadata.server.api.flavor=" + flavor);

    // Only the "CC" flavor replaces the authorizer with the multi-tenant one and sets the access
    // rule providers.
    if ("CC".equals(flavor)) {
      config.overrideMetadataBrokerConfig("authorizer.class.name",
          "io.confluent.kafka.multitenant.authorizer.MultiTenantAuthorizer");
      config.overrideMetadataBrokerConfig("confluent.authorizer.access.rule.providers",
          "MULTI_TENANT,CONFLUENT");
    }

    // Seeds the cluster registry from a fixed stub JSON blob, whatever the flavor.
    config.overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters",
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB);

    System.out.println("Authstore type = " + authStoreType);

    // With the "db" store, the Postgres test bed is set up first so that its URL and credentials
    // exist before they are printed and applied to the config.
    if ("db".equals(authStoreType)) {
      PostgresDbTestBed postgresDbTestBed = new PostgresDbTestBed();
      postgresDbTestBed.setupDb();
      System.out.println(
          "DB started at url=" + postgresDbTestBed.getDbUrl() + " "
              + "with user/pass=" + postgresDbTestBed.getDbUser()
              + ":" + postgresDbTestBed.getDbPass());
      KafkaConfigTool.applyCloudDbConfig(config, postgresDbTestBed);
      System.out.println("\n");
      System.out.println("MDS rolebinding admin user/pass is \"flowserviceadmin\":\"flowserviceadmin\"");
    }

    System.out.println("\n");
    System.out.println("Broker super.user user/pass is \"mds\":\"mds\"");

    System.out.println("\n");
    System.out.println("SwaggerUI available at : ");
    // "CP_TRANSITIONAL" matches both checks below, so it prints both Swagger UI addresses.
    if ("CP".equals(flavor) || "CP_TRANSITIONAL".equals(flavor)) {
      System.out.println("http://localhost:8090/security/openapi/swagger-ui/index.html");
    }
    if ("CC".equals(flavor) || "CP_TRANSITIONAL".equals(flavor)) {
      System.out.println("http://localhost:8090/security/openapi/swagger-ui/v2alpha1.html");
    }

    System.out.println("\n");

    // Built last, after all overrides are in place.
    RbacClusters rbacClusters = new RbacClusters(config);
    String metadataClusterId = rbacClusters.metadataClusterId();
    System.out.println("\n\n");
    System.out.println("Mds cluster id is : " + metadataClusterId);
    System.out.println("\n");
  }
}
