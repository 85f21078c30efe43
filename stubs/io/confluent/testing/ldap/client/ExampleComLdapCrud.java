// Stand-in for Confluent's LDAP test client io.confluent.testing.ldap.client.ExampleComLdapCrud:
// the CRUD for the dc=example,dc=com directory of the LDAP test server.
package io.confluent.testing.ldap.client;

import io.confluent.testing.ldap.server.LdapServer;

public class ExampleComLdapCrud extends LdapCrud {

  public ExampleComLdapCrud() {
    this(LdapServer.DEFAULT_PORT);
  }

  public ExampleComLdapCrud(int port) {
    super("localhost", port, LdapServer.ADMIN_DN, LdapServer.ADMIN_PASSWORD,
        "ou=users," + LdapServer.BASE_DN, "ou=groups," + LdapServer.BASE_DN);
  }
}
