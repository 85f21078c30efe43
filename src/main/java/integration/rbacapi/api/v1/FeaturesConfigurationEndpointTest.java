/*
 * Checks that the features endpoint, fetched without credentials, reports the basic-auth,
 * token-generation and token-validation flags that match each cluster configuration. One LDAP
 * server holding the MDS user serves the whole class. Each data-provider row starts its own
 * cluster, waits until an authenticated role-names call succeeds, then compares the three flags.
 * The cluster is shut down and its port released after every row.
 */
package integration.rbacapi.api.v1;

import io.confluent.rbacapi.entities.FeaturesInfo;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.ConnectException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

@Test(groups = "tokenTests")
public class FeaturesConfigurationEndpointTest {

  private static final String MDS_USER = "mds";
  private RbacClusters rbacClusters;
  private LdapServer ldapServer;
  private int actualLdapPort;
  private int actualMdsPort;

  /**
   * The LDAP-based rows of the data provider read actualLdapPort, so this setup has to run before
   * those configurations are built.
   */
  @BeforeClass
  public void beforeClass() {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    this.actualLdapPort = ldapServer.actualPort();
    final LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUser(MDS_USER);
  }

  @AfterMethod
  public void tearDown() {
    // Skips cleanup when no row has yet created a cluster, which avoids a NullPointerException
    // here.
    if (rbacClusters != null) {
      rbacClusters.shutdown();
      MdsTestUtil.releasePort(actualMdsPort);
    }
  }

  @AfterClass
  public void afterClass() {
    ldapServer.stop();
  }

  @DataProvider
  public Object[][] configsAndExpectedFeatures() {
    // Each row gives a label, the expected basic-auth, token-generation and token-validation flags
    // in that order, and the cluster config. For example, "ldapWithTokens" expects all three true
    // and "justHash" expects only basic auth.
    return new Object[][]{{
        "noAuth",
        false,
        false,
        false,
        KafkaConfigTool.noAuth()
    }, {
        "justLdap",
        true,
        false,
        false,
        KafkaConfigTool.justLDAPv1(actualLdapPort, MDS_USER)
    }, {
        "justHash",
        true,
        false,
        false,
        KafkaConfigTool.justHash(MDS_USER)
    }, {
        "ldapWithTokens",
        true,
        true,
        true,
        KafkaConfigTool.ldapWithTokens(actualLdapPort, MDS_USER)
    }, {
        "hashWithTokens",
        true,
        true,
        true,
        KafkaConfigTool.hashWithTokens(MDS_USER, Collections.singletonList(MDS_USER))
    }};
  }

  @Test(dataProvider = "configsAndExpectedFeatures")
  public void verifyConfigFeatures(
      String testName,
      Boolean basicAuth,
      Boolean tokenGen,
      Boolean tokenValidation,
      RbacClusters.Config rbacConfig
  ) throws Throwable {
    rbacClusters = new RbacClusters(rbacConfig);
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // we will query some authenticated/authorized endpoint to confirm things are up.
    // In the case where we've configured no auth, then this user is just ignored.
    V1RbacRestApi superUserApiClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort, MDS_USER, MDS_USER
    );
    // Polls for up to 30 seconds while ignoring ConnectException as the server comes up; under
    // noAuth the credentials are ignored and the call still succeeds.
    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> superUserApiClient.getRoleNames().execute().isSuccessful());

    // create a non-authenticated client
    V1RbacRestApi noAuthApiClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort
    );
    // The client carries no credentials, so a body here also shows the endpoint answers
    // unauthenticated callers.
    retrofit2.Response<FeaturesInfo> featuresInfoResponse =
        noAuthApiClient.getFeaturesInfo().execute();
    FeaturesInfo featuresInfo = featuresInfoResponse.body();

    // some simple structural checks
    Assert.assertNotNull(featuresInfo.getFeatures());

    // A missing key yields null, which fails the comparison against the expected Boolean.
    Assert.assertEquals(basicAuth, featuresInfo.getFeatures().get("basic.auth.1.enabled"));
    Assert.assertEquals(tokenGen, featuresInfo.getFeatures().get("token.generation.1.enabled"));
    Assert.assertEquals(tokenValidation, featuresInfo.getFeatures().get("token.validation.1.enabled"));
  }

}
