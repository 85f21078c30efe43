/*
 * Verifies the WWW-Authenticate header that the metadata service returns from its token-issuing
 * endpoint under basic and token authentication. One LDAP server and one RBAC cluster set are
 * started once for the class, with a single LDAP user "mds". setUp also obtains a real token as
 * that user, so the token tests have a valid credential. Only a failed basic-auth request is
 * expected to carry the header, with the single value "none"; successful calls and a rejected
 * token must carry none.
 */
package integration.rbacapi.api.v1;

import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;
import io.confluent.tokenapi.entities.AuthenticationResponse;

import java.io.IOException;
import java.util.List;

import org.eclipse.jetty.http.HttpHeader;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

import static org.eclipse.jetty.http.HttpHeader.WWW_AUTHENTICATE;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsNull.notNullValue;

@Test(groups = "tokenTests")
public class C3ResponseHeadersTest {
  private LdapServer ldapServer;
  private RbacClusters rbacClusters;
  private int actualMdsPort;
  private String validAuthToken;

  @BeforeClass
  public void setUp() throws Throwable {
    // This one name is used for the LDAP entry, the cluster config and the token request, so all
    // three refer to the same principal.
    String mdsUser = "mds";

    // The server starts with no users, so "mds", created next, is the only account LDAP can
    // authenticate and "bogusUser" in the failure test is unknown to it.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUser(mdsUser);

    RbacClusters.Config config = KafkaConfigTool.ldapWithTokens(actualLdapPort, mdsUser);

    rbacClusters = new RbacClusters(config);
    // The MDS port is assigned at startup and looked up here; every client in this class connects
    // to it, and tearDown hands it back through releasePort.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, mdsUser);
    Response<AuthenticationResponse> call = rbacRestApi.issueToken().execute();
    // Kept for tokenAuth_expectedHeaderOnSuccess; it is issued once per class, so that test relies
    // on it still being valid when it runs.
    validAuthToken = call.body().authenticationToken();
  }

  @AfterClass
  public void tearDown() {
    // Shutdown follows setUp's order: LDAP, then the clusters, then the port reservation.
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void basicAuth_expectedHeaderOnFailure() throws IOException {
    final V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "bogusUser", "bogusPassword");

    final retrofit2.Response<AuthenticationResponse> response = rbacRestApi.issueToken().execute();
    assertThat(response.isSuccessful(), is(false));
    assertThat(response.code(), is(401));
    // OkHttp's Headers.values returns an empty list rather than null when the header is absent, so
    // the size check is what decides the case; here exactly one value is required.
    List<String> headerValues = response.headers().values(HttpHeader.WWW_AUTHENTICATE.asString());
    assertThat(headerValues, is(notNullValue()));
    assertThat(headerValues.size(), is(1));

    String headerValue = headerValues.get(0);
    assertThat(headerValue, is("none"));
  }

  @Test
  public void basicAuth_expectedHeaderOnSuccess() throws IOException {
    final V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "mds", "mds");

    final retrofit2.Response<AuthenticationResponse> response = rbacRestApi.issueToken().execute();
    assertThat(response.isSuccessful(), is(true));
    assertThat(response.code(), is(200));

    verifyNoWWWAuthenticatHeader(response);
  }

  @Test
  public void tokenAuth_expectedHeaderOnSuccess() throws IOException {
    final V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.buildWithToken(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, validAuthToken);

    final retrofit2.Response<AuthenticationResponse> response = rbacRestApi.issueToken().execute();
    assertThat(response.isSuccessful(), is(true));
    assertThat(response.code(), is(200));

    verifyNoWWWAuthenticatHeader(response);
  }

  @Test
  public void tokenAuth_expectedHeaderOnFailure() throws IOException {
    final V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.buildWithToken(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "bogusToken");

    final retrofit2.Response<AuthenticationResponse> response = rbacRestApi.issueToken().execute();
    assertThat(response.isSuccessful(), is(false));
    assertThat(response.code(), is(401));

    // A rejected bearer token still gets 401 but, unlike rejected basic credentials, must not
    // advertise a WWW-Authenticate challenge.
    verifyNoWWWAuthenticatHeader(response);
  }


  /**
   * Shared check for the three cases that must not send the header: the value list is present but
   * empty.
   */
  private static void verifyNoWWWAuthenticatHeader(final Response<AuthenticationResponse> response) {
    List<String> headerValues = response.headers().values(WWW_AUTHENTICATE.asString());
    assertThat(headerValues, is(notNullValue()));
    assertThat(headerValues.size(), is(0));
  }
}
