// Stand-in for Confluent's LDAP test server io.confluent.testing.ldap.server.LdapServer,
// over UnboundID's in-memory directory server.
package io.confluent.testing.ldap.server;

import com.unboundid.ldap.listener.Base64PasswordEncoderOutputFormatter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.UnsaltedMessageDigestInMemoryPasswordEncoder;
import com.unboundid.ldif.LDIFReader;

import io.confluent.testing.ldap.client.ExampleComLdapCrud;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * A directory for {@code dc=example,dc=com}: users under {@code ou=users}, groups under
 * {@code ou=groups}, and the admin {@code uid=admin,ou=system} with password {@code secret}.
 * Passwords may be stored in clear or as {@code {MD5}base64}.
 */
public class LdapServer {

  public static final String BASE_DN = "dc=example,dc=com";
  public static final String ADMIN_DN = "uid=admin,ou=system";
  public static final String ADMIN_PASSWORD = "secret";
  public static final int DEFAULT_PORT = 8389;

  public static class LdapServerConfig {
    /** 0 picks a free port. */
    public int port = DEFAULT_PORT;
    /** LDIF holding the entries to load; when null, the base entries with no users. */
    public String ldifClasspathFile;
    /** Users (password = name) added at start. */
    List<String> users = new ArrayList<>();
  }

  private final LdapServerConfig config;
  private InMemoryDirectoryServer server;

  public LdapServer(LdapServerConfig config) {
    this.config = config;
  }

  /** The server on port 8389, holding the default user flowserviceadmin. */
  public static LdapServer defaultSetup() {
    LdapServerConfig config = new LdapServerConfig();
    config.users.add("flowserviceadmin");
    return new LdapServer(config);
  }

  /** The server on a free port, with no users. */
  public static LdapServer defaultServerNoUsers() {
    LdapServerConfig config = new LdapServerConfig();
    config.port = 0;
    return new LdapServer(config);
  }

  public LdapServer start() {
    try {
      InMemoryDirectoryServerConfig serverConfig = new InMemoryDirectoryServerConfig(BASE_DN);
      serverConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", config.port));
      serverConfig.addAdditionalBindCredentials(ADMIN_DN, ADMIN_PASSWORD);
      // no schema: groups may be empty and users may carry any attribute
      serverConfig.setSchema(null);
      serverConfig.setPasswordEncoders(null, new UnsaltedMessageDigestInMemoryPasswordEncoder(
          "{MD5}", Base64PasswordEncoderOutputFormatter.getInstance(),
          MessageDigest.getInstance("MD5")));
      server = new InMemoryDirectoryServer(serverConfig);
      if (config.ldifClasspathFile == null) {
        server.add("dn: " + BASE_DN, "objectClass: top", "objectClass: domain", "dc: example");
        server.add("dn: ou=users," + BASE_DN, "objectClass: top",
            "objectClass: organizationalUnit", "ou: users");
        server.add("dn: ou=groups," + BASE_DN, "objectClass: top",
            "objectClass: organizationalUnit", "ou: groups");
      } else {
        try (InputStream in = LdapServer.class.getResourceAsStream(config.ldifClasspathFile)) {
          if (in == null) {
            throw new IllegalArgumentException("No such resource " + config.ldifClasspathFile);
          }
          server.importFromLDIF(true, new LDIFReader(in));
        }
      }
      server.startListening();
    } catch (Exception e) {
      throw new IllegalStateException("Cannot start the LDAP server on port " + config.port, e);
    }
    new ExampleComLdapCrud(actualPort()).createUsers(config.users);
    return this;
  }

  public int actualPort() {
    return server.getListenPort();
  }

  public void stop() {
    server.shutDown(true);
  }
}
