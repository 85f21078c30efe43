package utils;

import io.confluent.security.authorizer.provider.ConfluentBuiltInProviders;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.LogManager;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.jose4j.lang.JoseException;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Builders for RbacClusters.Config variants; each collects settings in a map and hands them to the
 * metadata cluster through applyProperties, plus broker or token settings where noted.
 */
public class KafkaConfigTool {

  /**
   * Remove unnecessary logging from output.
   *
   * Resets java.util.logging and routes it through the JUL -> Slf4j bridge.
   */
  static {
    // Reset drops every existing java.util.logging handler before the bridge is installed, so
    // records go only through Slf4j and are not also printed by the default console handler.
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();
  }


  /**
   * Configure MDS for no authentication.
   * @return the configured Rbac instance configuration.
   */
  public static RbacClusters.Config noAuth() {
    return noAuth("mds");
  }
  /**
   * With authentication NONE, requests reach MDS without a principal and Kafka names them
   * ANONYMOUS, so ANONYMOUS is made a super-user next to mds.
   */
  public static RbacClusters.Config noAuth(String mds) {
    Map<String, String> props = new HashMap<>();

    //this appends users as super-users
    props.put("super.users", "User:" + mds + ";User:ANONYMOUS");

    //but all cases need an available METADATA listener port
    String portToUse = MdsTestUtil.acquirePort(8090);
    // The port comes from the shared port mutex, so other tests in this JVM do not get the same
    // one; the bind host and advertised host differ but always share this port.
    props.put("confluent.metadata.server.listeners", MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.advertised.listeners", MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);

    //to keep logging to a minimum
    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");
    props.put("confluent.metadata.server.authentication.method", "NONE");



    //then only those with NO AUTHENTICATION need the MdsInternalClient user created.
    RbacClusters.Config config = new RbacClusters.Config().users(mds, Collections.emptyList());


    applyProperties(props, config);
    return config;
  }


  /**
   * LDAP v1-style connection for tests that need to control the mds (broker) user.
   * @return the configured Rbac instance configuration.
   */
  public static RbacClusters.Config justLDAPv1(int port, String mds) {
    return justLDAPv1(port, mds, Collections.emptyList());
  }
  /**
   * These overloads differ only in defaults: without mdsPort the MDS port 8090 is requested, and
   * without userNames no extra users are passed.
   */
  public static RbacClusters.Config justLDAPv1(int port, int mdsPort, String mds) {
    return justLDAP(port, mdsPort, mds, Collections.emptyList(), "CP");
  }
  public static RbacClusters.Config justLDAPv1(int port, String mds, List<String> userNames) {
    return justLDAP(port, 8090, mds, userNames, "CP");
  }

  /**
   * LDAP v1/v2 transition-style connection for tests that need to control the mds (broker) user.
   * @return the configured Rbac instance configuration.
   */
  public static RbacClusters.Config justLDAPv1v2(int port, String mds) {
    return justLDAPv1v2(port, mds, Collections.emptyList());
  }
  public static RbacClusters.Config justLDAPv1v2(int port, int mdsPort, String mds) {
    return justLDAP(port, mdsPort, mds, Collections.emptyList(), "CP_TRANSITIONAL");
  }
  public static RbacClusters.Config justLDAPv1v2(int port, String mds, List<String> userNames) {
    return justLDAP(port, 8090, mds, userNames, "CP_TRANSITIONAL");
  }




  /**
   * apiFlavor is "CP" or "CP_TRANSITIONAL". Unlike the other builders, userNames is passed through
   * to users(). Example: justLDAPv1(389, "mds") gives flavor CP, requested MDS port 8090 and
   * super.users "User:mds".
   */
  private static RbacClusters.Config justLDAP(int port, int mdsPort, String mds, List<String> userNames, String apiFlavor) {
    Map<String, String> props = new HashMap<>();
    //CP flavor for v1, CP_TRANSITIONAL for v1->v2
    props.put("confluent.metadata.server.api.flavor", apiFlavor);

    //this appends users as super-users
    props.put("super.users", "User:" + mds);

    //but all cases need an available METADATA listener port
    String portToUse = MdsTestUtil.acquirePort(mdsPort);
    props.put("confluent.metadata.server.listeners", MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.advertised.listeners", MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.authentication.method", "BASIC");

    //then LDAP based ones need LDAP configs
    props.put("ldap.java.naming.provider.url", "ldap://localhost:" + port + "/dc=example,dc=com");
    // A 50 ms refresh lets LDAP changes made during a test show up almost at once.
    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");
    props.put("ldap.group.name.attribute", "cn");
    // The group captures the uid from a member DN, so "uid=alice,ou=users,dc=example,dc=com"
    // yields the member "alice".
    props.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");

    //to keep logging to a minimum
    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");



    //then only those with BASIC AUTHENTICATION need the MdsInternalClient user created.
    RbacClusters.Config config = new RbacClusters.Config().users(mds, userNames);


    applyProperties(props, config);
    return config;
  }

  /**
   * Build a cluster used for testing HashLogin. All the users provided are valid users of this cluster.
   * The password is the same as the username for every user.
   *
   * @param mds The broker user, which is also added as one of the valid users
   * @return A config with the new hashing service configured
   */
  public static RbacClusters.Config justHash(String mds) {
    return justHash(8090, mds, Collections.emptyList());
  }
  /**
   * With no extra names this does the same as justHash(mds).
   */
  public static RbacClusters.Config justHash(String mds, String ...otherUsers) {
    return justHash(8090, mds, Arrays.asList(otherUsers));
  }
  public static RbacClusters.Config justHash(String mds, List<String> otherUsers) {
    return justHash(8090, mds, otherUsers);
  }
  /**
   * otherUsers is copied because Arrays.asList from the varargs overload is fixed-size and add
   * would throw; the copy also leaves the caller's list untouched.
   */
  public static RbacClusters.Config justHash(int mdsRestPort, String mds, List<String> otherUsers) {
    Map<String, String> props = new HashMap<>();

    //this appends users as super-users
    props.put("super.users", "User:" + mds);

    //but all cases need an available METADATA listener port
    String portToUse = MdsTestUtil.acquirePort(mdsRestPort);
    props.put("confluent.metadata.server.listeners", MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.advertised.listeners", MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);

    //then HASH based login methods need to provide the userstore
    props.put("confluent.metadata.server.authentication.method", "BASIC");
    props.put("confluent.metadata.server.user.store", "FILE");

    //to keep logging to a minimum
    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");


    //a userStore file that validates all the users WITH their username as their password
    List<String> users = new ArrayList<>(otherUsers);
    // mds is added last, so it can always log in; if otherUsers already holds it, it is written
    // twice.
    users.add(mds);
    File hashPropsFile = createHashLoginPropFile(users);
    props.put("confluent.metadata.server.user.store.file.path", hashPropsFile.getPath());


    //then only those with BASIC AUTHENTICATION need the MdsInternalClient user created.
    RbacClusters.Config config = new RbacClusters.Config().users(mds, Collections.emptyList());

    applyProperties(props, config);
    return config;
  }



  /**
   * Set an LDAP based Bearer Token configuration
   * @return the configured instance configuration.
   */
  public static RbacClusters.Config ldapWithTokens(String mds) {
    return ldapWithTokens(8389, mds);
  }
  /**
   * Only the LDAP port is a parameter; the MDS port requested is always 8090.
   */
  public static RbacClusters.Config ldapWithTokens(int port, String mds) {
    Map<String, String> props = new HashMap<>();

    //this appends users as super-users
    props.put("super.users", "User:" + mds);

    //but all cases need an available METADATA listener port
    String portToUse = MdsTestUtil.acquirePort(8090);
    props.put("confluent.metadata.server.listeners", MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.advertised.listeners", MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.authentication.method", "BEARER");

    //then LDAP based ones need LDAP configs
    props.put("ldap.java.naming.provider.url", "ldap://localhost:" + port + "/dc=example,dc=com");
    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");
    props.put("ldap.group.name.attribute", "cn");
    props.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");

    //create a token signing key pair for use with these tests
    TokenPemFiles pemFiles = createTokenPemFiles();
    // The signing side gets the key pair path; the public key path is given to withTokenLogin
    // after applyProperties so the token login module can verify tokens.
    props.put("confluent.metadata.server.token.key.path", pemFiles.tokenKeyPair);

    //log event file export to a minimum
    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");

    //create the config itself
    RbacClusters.Config config = new RbacClusters.Config().users(mds, Collections.emptyList());

    applyProperties(props, config);
    //add the public key to the config to load for the token login module
    config.withTokenLogin(pemFiles.tokenPublicKey);
    return config;
  }

  /**
   * Set a Hash based Bearer Token configuration
   * @return the configured instance configuration.
   */
  public static RbacClusters.Config hashWithTokens(String mds, List<String> users) {
    return hashWithTokens(mds, users, 8090);
  }
  /**
   * Unlike justHash, mds is not added to the user store file, so only the given users can log in
   * with a password.
   */
  public static RbacClusters.Config hashWithTokens(String mds, List<String> users, int mdsHttpListenerPort) {
    Map<String, String> props = new HashMap<>();

    //this appends users as super-users
    props.put("super.users", "User:" + mds);

    //but all cases need an available METADATA listener port
    String portToUse = MdsTestUtil.acquirePort(mdsHttpListenerPort);
    props.put("confluent.metadata.server.listeners", MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.advertised.listeners", MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.authentication.method", "BEARER");

    //then HASH based login methods need to provide the userstore
    props.put("confluent.metadata.server.user.store", "FILE");
    File hashPropsFile = createHashLoginPropFile(users);
    props.put("confluent.metadata.server.user.store.file.path", hashPropsFile.getPath());

    //create a token signing key pair for use with these tests
    TokenPemFiles pemFiles = createTokenPemFiles();
    props.put("confluent.metadata.server.token.key.path", pemFiles.tokenKeyPair);

    RbacClusters.Config config = new RbacClusters.Config().users(mds, Collections.emptyList());
    applyProperties(props, config);
    //add the public key to the config to load for the token login module
    config.withTokenLogin(pemFiles.tokenPublicKey);
    return config;
  }

  /**
   * Build a config to run Multitenant MDS with LDAP.
   * @return the configured Rbac instance configuration.
   */
  public static RbacClusters.Config cloudLdap(int port, int mdsRestPort, String mds) {
    // Same LDAP settings as justLDAP, but with the CC flavor and the multi-tenant authorizer. The
    // mds port is a parameter here, unlike ldapWithTokens.
    Map<String, String> props = new HashMap<>();

    //CC flavor needed to allow multitenant auth
    props.put("confluent.metadata.server.api.flavor", "CC");

    //this appends mds as a super-user
    props.put("super.users", "User:" + mds);

    //but all cases need an available METADATA listener port
    String portToUse = MdsTestUtil.acquirePort(mdsRestPort);
    props.put("confluent.metadata.server.listeners", MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.advertised.listeners", MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);

    //Then the kafka broker must use the multitenant authorizer and its providers
    props.put("authorizer.class.name", "io.confluent.kafka.multitenant.authorizer.MultiTenantAuthorizer");
    props.put("confluent.authorizer.access.rule.providers", "MULTI_TENANT,CONFLUENT");
    props.put("confluent.metadata.server.authentication.method", "BASIC");

    //then LDAP based ones need LDAP configs
    props.put("ldap.java.naming.provider.url", "ldap://localhost:" + port + "/dc=example,dc=com");
    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");
    props.put("ldap.group.name.attribute", "cn");
    props.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");

    //at this point, no users to create within kafka directly.
    RbacClusters.Config config = new RbacClusters.Config().users(mds, Collections.emptyList());
    applyProperties(props, config);
    return config;
  }


  /**
   * Build a config for Multi-tenant MDS with Hash and tokens
   */
  public static RbacClusters.Config cloudHashTopic(String mds, List<String> users, int mdsRestPort) {
    return cloudHash(mds, users, mdsRestPort, "MULTI_TENANT,CONFLUENT");
  }
  public static RbacClusters.Config cloudHashTopic(String mds, List<String> users) {
    return cloudHash(mds, users, 8090, "MULTI_TENANT,CONFLUENT");
  }


  /**
   * Build a config for Multi-tenant MDS with Hash and tokens and backed by a Postgres DB
   */
  public static RbacClusters.Config cloudHashDb(String mds, List<String> users, String dbUrl, String dbUser,
                                            String dbPass) {
    return cloudHashDb(mds, users, dbUrl, dbUser, dbPass, 8090);
  }
  public static RbacClusters.Config cloudHashDb(String mds, List<String> users, String dbUrl, String dbUser,
                                                String dbPass, int mdsRestPort) {
    // applyCloudDbConfig runs after cloudHash and sets the same provider list on the metadata
    // cluster, along with the DB settings.
    RbacClusters.Config config = cloudHash(mds, users, mdsRestPort,  "MULTI_TENANT,CC_CONTROL_PLANE_MDS_DB");
    applyCloudDbConfig(config, dbUrl, dbUser, dbPass);


    //copy the DB configs to the BROKER CONFIGURATION, TOO!
    config.overrideBrokerConfig("confluent.metadata.server.db.url", dbUrl);
    config.overrideBrokerConfig("confluent.metadata.server.db.username", dbUser);
    config.overrideBrokerConfig("confluent.metadata.server.db.password", dbPass);

    return config;
  }


  /**
   * accessRuleProvidersString is set for both the metadata cluster and the broker, so both use the
   * same providers. Users come only from the user store file, and mds is not added to it.
   */
  private static RbacClusters.Config cloudHash(String mds, List<String> users, int mdsRestPort, String accessRuleProvidersString) {
    Map<String, String> props = new HashMap<>();

    //CC flavor needed to allow multitenant auth
    props.put("confluent.metadata.server.api.flavor", "CC");

    //this appends mds as a super-user
    props.put("super.users", "User:" + mds);

    //but all cases need an available METADATA listener port
    String portToUse = MdsTestUtil.acquirePort(mdsRestPort);
    props.put("confluent.metadata.server.listeners", MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.advertised.listeners", MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);

    //Then the kafka broker must use the multitenant authorizer and its providers
    props.put("authorizer.class.name", "io.confluent.kafka.multitenant.authorizer.MultiTenantAuthorizer");
    props.put("confluent.authorizer.access.rule.providers", accessRuleProvidersString);
    props.put("confluent.metadata.server.authentication.method", "BEARER");

    props.put("confluent.metadata.server.user.store", "FILE");
    File hashPropsFile = createHashLoginPropFile(users);
    props.put("confluent.metadata.server.user.store.file.path", hashPropsFile.getPath());
    TokenPemFiles pemFiles = createTokenPemFiles();
    props.put("confluent.metadata.server.token.key.path", pemFiles.tokenKeyPair);

    //to keep logging to a minimum
    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");

    //users come from the user store file, no additional setup required.
    RbacClusters.Config config = new RbacClusters.Config().users(mds, Collections.emptyList());
    applyProperties(props, config);

    //copy the access rule providers to the BROKER CONFIGURATION, TOO!
    config.overrideBrokerConfig("confluent.authorizer.access.rule.providers", accessRuleProvidersString);
    config.withTokenLogin(pemFiles.tokenPublicKey);
    return config;
  }

  /**
   * No key pair is made here: publicKey serves as the token key path and for token login, so this
   * config can verify tokens. With user store NONE, bearer tokens are the way in.
   */
  public static RbacClusters.Config actualCloudConfig(String mdsUserName, int mdsRestPort, String publicKey) {
    Map<String, String> props = new HashMap<>();

    //this appends users as super-users
    //note a real cloud cluster (without RBAC) only has mds as super users;
    // so this requires ALL clients to specify a principal; thus the use of ANONYMOUS
    props.put("super.users", "User:ANONYMOUS;User:" + mdsUserName);

    //but all cases need an available METADATA listener port
    String portToUse = MdsTestUtil.acquirePort(mdsRestPort);
    props.put("confluent.metadata.server.listeners", MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.advertised.listeners", MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);

    //CC flavor needed to allow multitenant auth
    props.put("confluent.authorizer.access.rule.providers", "MULTI_TENANT,CONFLUENT");
    props.put("authorizer.class.name", "io.confluent.kafka.multitenant.authorizer.MultiTenantAuthorizer");
    props.put("confluent.metadata.server.authentication.method", "BEARER");
    props.put("confluent.metadata.server.api.flavor", "CC");
    props.put("confluent.metadata.server.user.store", "NONE");
    props.put("confluent.metadata.server.token.key.path", publicKey);

    //at this point, no additional setup required.
    RbacClusters.Config config = new RbacClusters.Config().users(mdsUserName, Collections.emptyList());
    applyProperties(props, config);
    config.withTokenLogin(publicKey);
    return config;
  }

  /**
   * Everything goes to the metadata cluster config only; settings the broker also needs are copied
   * by the caller with overrideBrokerConfig.
   */
  private static void applyProperties(Map<String, String> props, RbacClusters.Config config) {
    props.forEach((k, v) -> config.overrideMetadataBrokerConfig(k, v));
  }


  /**
   * Create a PROPERTY file with a "user: user" line for each user
   */
  public static File createHashLoginPropFile(List<String> users) {
    try {
      // The file is deleted when the JVM exits. An empty users list gives an empty file.
      // PrintStream does not throw on write errors, so the catch only covers creating and opening
      // the file.
      final File propFile = File.createTempFile("intTest-hashLoginService-", ".properties");
      propFile.deleteOnExit();
      OutputStream os = Files.newOutputStream(propFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
      PrintStream printStream = new PrintStream(os);
      for (String user : users) {
        // Each line maps a name to itself as the password, e.g. "alice: alice".
        printStream.println(user + ": " + user);
      }
      printStream.close();
      return propFile;
    } catch (IOException e) {
      throw new RuntimeException("Failed to create HashLogin property file", e);
    }
  }

  /**
   * Turn off event logging and telemetry if not needed.
   */
  public static void minimizeBackgroundServices(RbacClusters.Config config) {
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.enable", "false");
    config.overrideMetadataBrokerConfig("confluent.telemetry.events.enable", "false");
  }

  public static class TokenPemFiles {
    public final String tokenKeyPair;
    public final String tokenPublicKey;
    /**
     * Both fields hold file paths, not key contents.
     */
    public TokenPemFiles(String tokenKeyPair, String tokenPublicKey) {
      this.tokenPublicKey = tokenPublicKey;
      this.tokenKeyPair = tokenKeyPair;
    }
  }

  /**
   * Generate token keys.
   */
  public static TokenPemFiles createTokenPemFiles() {
    try {
      // Both files are deleted at JVM exit; writeKeys fills them. Failures surface as Kafka's
      // ConfigException rather than IOException.
      File publicPem = File.createTempFile("integTest-token-public", ".pem");
      publicPem.deleteOnExit();
      File keyPairPem = File.createTempFile("integTest-token-keypair", ".pem");
      keyPairPem.deleteOnExit();
      JwtTestHelper.writeKeys(keyPairPem.toPath(), publicPem.toPath());
      return new TokenPemFiles(keyPairPem.getPath(), publicPem.getPath());
    } catch (IOException e) {
      throw new ConfigException("Failed to generate required pem file", e);
    }
  }


  /**
   * Generate an encoded and signed JWS token for the given principal.
   */
  public static String generateToken(String keypair, String principal) throws JoseException {
    // keypair is the path to a key pair PEM, such as TokenPemFiles.tokenKeyPair; the token is
    // issued for the User principal with the given name.
    JwtProvider provider = new JwtProvider();
    provider.configure(Collections.singletonMap("token.key.path", keypair));
    return provider.newJwsToken(new KafkaPrincipal(KafkaPrincipal.USER_TYPE, principal), new String[0]);
  }

  /**
   * Add all the related DB configs from the testbed to a MDS config
   */
  public static void applyCloudDbConfig(RbacClusters.Config config, PostgresDbTestBed postgresDbTestBed) {
    applyCloudDbConfig(config, postgresDbTestBed.getDbUrl(), postgresDbTestBed.getDbUser(), postgresDbTestBed.getDbPass());
  }

  /**
   * Sets the DB settings and the MULTI_TENANT,CC_CONTROL_PLANE_MDS_DB provider list on the
   * metadata cluster only; the broker config is not touched.
   */
  public static void applyCloudDbConfig(RbacClusters.Config config, String dbUrl, String dbUser,
                                           String dbPass) {
    Map<String, String> props = new HashMap<>();

    //the DB control plane related settings
    props.put("confluent.metadata.server.db.url", dbUrl);
    props.put("confluent.metadata.server.db.username", dbUser);
    props.put("confluent.metadata.server.db.password", dbPass);

    //use the DB rule provider alongside the multi-tenant one
    props.put("confluent.authorizer.access.rule.providers", String.join(",",
      ConfluentBuiltInProviders.AccessRuleProviders.MULTI_TENANT.name(), "CC_CONTROL_PLANE_MDS_DB"));
    applyProperties(props, config);
  }
}
