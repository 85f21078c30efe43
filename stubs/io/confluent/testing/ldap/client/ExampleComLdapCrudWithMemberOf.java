// Stand-in for Confluent's LDAP test client
// io.confluent.testing.ldap.client.ExampleComLdapCrudWithMemberOf: as ExampleComLdapCrud, and
// each user also lists the DNs of its groups in its "mail" attribute (a memberOf stand-in
// that MDS reads through ldap.user.memberof.attribute=mail).
package io.confluent.testing.ldap.client;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

public class ExampleComLdapCrudWithMemberOf extends ExampleComLdapCrud {

  private static final String MEMBER_OF_ATTRIBUTE = "mail";

  public ExampleComLdapCrudWithMemberOf(int port) {
    super(port);
  }

  @Override
  protected void membershipChanged(LDAPConnection connection, String userDn, String groupDn,
      ModificationType change) throws LDAPException {
    modify(connection, userDn, new Modification(change, MEMBER_OF_ATTRIBUTE, groupDn));
  }
}
