/*
 * Base for parity test classes: before each class it ensures the shared suite is up, then builds a
 * super-user RBAC client and an LDAP client against the ports given as suite parameters. Static
 * helpers derive a child scope by appending one path element to a parent's path.
 */
package parity.coop;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Optional;
import org.testng.annotations.Parameters;

import utils.MdsTestUtil;

public abstract class ParityTestBase {

  protected int actualMdsPort;
  protected LdapCrud ldapCrud;
  protected V2RbacRestApi suClient;

  /**
   * Makes sure the suite is running, then builds the super user client and the ldap client.
   */
  @BeforeClass
  @Parameters({"mdsPort", "ldapPort"})
  public final void setupTestBase(
      @Optional(ParitySuite.DEFAULT_PARITY_MDS_PORT) String mdsPortStr,
      @Optional(ParitySuite.DEFAULT_PARITY_LDAP_PORT) String ldapPortStr)
      throws Exception {
    // Must come first, since both clients below assume MDS and LDAP are already listening on these
    // ports.
    ParitySuite.startIfNeeded();

    // The parameter is taken as the actual port because ParitySuite asserted at boot that MDS came
    // up on it.
    actualMdsPort = Integer.parseInt(mdsPortStr);
    suClient = V2RbacRetrofitFactory
        .build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            ParitySuite.U_BROKER_SUPER_USER
        );

    ldapCrud = new ExampleComLdapCrud(Integer.parseInt(ldapPortStr));
  }

  /**
   * Builds a new list from the parent's path and appends to that, so the parent is unchanged; for
   * example path [a] plus "b" gives [a, b], built with an empty map as the second argument.
   */
  public static Scope childScope(Scope parent, String pathElement) {
    List<String> path = new ArrayList<>(parent.path());
    path.add(pathElement);

    return new Scope(path, Collections.emptyMap());
  }

  /**
   * Same derivation as above, wrapping the resulting scope for the MDS API.
   */
  public static MdsScope childScope(MdsScope parent, String pathElement) {
    List<String> path = new ArrayList<>(parent.path());
    path.add(pathElement);

    return new MdsScope(new Scope(path, Collections.emptyMap()));
  }
}
