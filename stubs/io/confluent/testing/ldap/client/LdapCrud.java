// Stand-in for Confluent's LDAP test client io.confluent.testing.ldap.client.LdapCrud:
// creates and deletes users and groups on a directory as its admin.
package io.confluent.testing.ldap.client;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.PermissiveModifyRequestControl;

import java.util.Arrays;
import java.util.List;

/**
 * Users are {@code uid=<name>,<users DN>} (inetOrgPerson, userPassword), groups are
 * {@code cn=<name>,<groups DN>} (groupOfNames) listing their users' DNs in {@code member}.
 */
public abstract class LdapCrud {

  protected interface LdapWork {
    void run(LDAPConnection connection) throws LDAPException;
  }

  private final String host;
  private final int port;
  private final String bindDn;
  private final String bindPassword;
  private final String usersDn;
  private final String groupsDn;

  protected LdapCrud(String host, int port, String bindDn, String bindPassword,
      String usersDn, String groupsDn) {
    this.host = host;
    this.port = port;
    this.bindDn = bindDn;
    this.bindPassword = bindPassword;
    this.usersDn = usersDn;
    this.groupsDn = groupsDn;
  }

  /** Called when a user joins (ADD) or leaves (DELETE) a group; membership is on the group. */
  protected void membershipChanged(LDAPConnection connection, String userDn, String groupDn,
      ModificationType change) throws LDAPException {
  }

  protected String userDn(String user) {
    return new DN(new RDN("uid", user), parse(usersDn)).toString();
  }

  protected String groupDn(String group) {
    return new DN(new RDN("cn", group), parse(groupsDn)).toString();
  }

  /** Creates the user with its name as password. */
  public void createUser(String user) {
    createUser(user, user);
  }

  /** Creates the user; an existing user gets the new password. */
  public void createUser(String user, String password) {
    execute(connection -> {
      try {
        connection.add(userDn(user),
            new Attribute("objectClass", "top", "person", "organizationalPerson", "inetOrgPerson"),
            new Attribute("uid", user), new Attribute("cn", user), new Attribute("sn", user),
            new Attribute("userPassword", password));
      } catch (LDAPException e) {
        if (e.getResultCode() != ResultCode.ENTRY_ALREADY_EXISTS) {
          throw e;
        }
        modify(connection, userDn(user),
            new Modification(ModificationType.REPLACE, "userPassword", password));
      }
    });
  }

  public void createUsers(String... users) {
    createUsers(Arrays.asList(users));
  }

  public void createUsers(List<String> users) {
    users.forEach(this::createUser);
  }

  /** Deletes the user and drops it from the groups it belongs to. */
  public void deleteUser(String user) {
    execute(connection -> {
      String userDn = userDn(user);
      for (SearchResultEntry group : connection.search(groupsDn, SearchScope.ONE,
          Filter.createEqualityFilter("member", userDn)).getSearchEntries()) {
        leave(connection, userDn, group.getDN());
      }
      connection.delete(userDn);
    });
  }

  public void createGroup(String group) {
    execute(connection -> createGroup(connection, group));
  }

  public void createGroups(List<String> groups) {
    groups.forEach(this::createGroup);
  }

  public void deleteGroup(String group) {
    execute(connection -> {
      String groupDn = groupDn(group);
      String[] members = connection.getEntry(groupDn, "member").getAttributeValues("member");
      for (String member : members == null ? new String[0] : members) {
        membershipChanged(connection, member, groupDn, ModificationType.DELETE);
      }
      connection.delete(groupDn);
    });
  }

  /** Adds the user to the group, creating the group when missing. */
  public void addUserToGroup(String user, String group) {
    execute(connection -> {
      String groupDn = groupDn(group);
      if (connection.getEntry(groupDn) == null) {
        createGroup(connection, group);
      }
      modify(connection, groupDn, new Modification(ModificationType.ADD, "member", userDn(user)));
      membershipChanged(connection, userDn(user), groupDn, ModificationType.ADD);
    });
  }

  public void removeUserFromGroup(String user, String group) {
    execute(connection -> leave(connection, userDn(user), groupDn(group)));
  }

  public void groupUsers(String group, String... users) {
    for (String user : users) {
      addUserToGroup(user, group);
    }
  }

  /** A modify where adding a present value or deleting a missing one does nothing. */
  protected static void modify(LDAPConnection connection, String dn, Modification modification)
      throws LDAPException {
    ModifyRequest request = new ModifyRequest(dn, modification);
    request.addControl(new PermissiveModifyRequestControl());
    connection.modify(request);
  }

  protected void execute(LdapWork work) {
    try (LDAPConnection connection = new LDAPConnection(host, port, bindDn, bindPassword)) {
      work.run(connection);
    } catch (LDAPException e) {
      throw new IllegalStateException("LDAP operation failed on " + host + ":" + port, e);
    }
  }

  private void createGroup(LDAPConnection connection, String group) throws LDAPException {
    connection.add(groupDn(group), new Attribute("objectClass", "top", "groupOfNames"),
        new Attribute("cn", group));
  }

  private void leave(LDAPConnection connection, String userDn, String groupDn)
      throws LDAPException {
    modify(connection, groupDn, new Modification(ModificationType.DELETE, "member", userDn));
    membershipChanged(connection, userDn, groupDn, ModificationType.DELETE);
  }

  private static DN parse(String dn) {
    try {
      return new DN(dn);
    } catch (LDAPException e) {
      throw new IllegalArgumentException(dn, e);
    }
  }
}
