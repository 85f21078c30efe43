package integration.rbacapi.api.v1;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.rbacapi.entities.FeaturesInfo;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.testng.Assert;
import org.testng.FileAssert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;

/**
 * One hash-auth cluster is shared by all tests here, with "bob" as an ordinary authenticated user.
 */
@Test(groups = "classParallelTests")
public class FeaturesEndpointTest {

  private static final String SUPER_USER = "mds";
  private static final String TEST_USER = "bob";

  private RbacClusters rbacClusters;
  private int actualMdsPort;

  @BeforeClass
  public void beforeClass() throws Exception {
    RbacClusters.Config rbacConfig = KafkaConfigTool
        .justHash(SUPER_USER, TEST_USER);
    rbacClusters = new RbacClusters(rbacConfig);
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
  }

  @AfterClass
  public void afterClass() {
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void featuresIsNoAuth() throws Throwable {
    // first, ensure that a request for a non-public resource fails
    V1RbacRestApi noAuthApiClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort
    );
    Response<List<String>> roleNamesResponse
        = noAuthApiClient.getRoleNames().execute();
    Assert.assertFalse(roleNamesResponse.isSuccessful());
    // The 401 proves this client really is unauthenticated, so the features call that follows
    // tests public access, not an open server.
    Assert.assertEquals(roleNamesResponse.code(), 401);

    // now get the features endpoint
    Response<FeaturesInfo> featuresInfoResponse =
        noAuthApiClient.getFeaturesInfo().execute();
    FeaturesInfo featuresInfo = featuresInfoResponse.body();
    Assert.assertNotNull(featuresInfo);
    Assert.assertNotNull(featuresInfo.getFeatures());
    // A loose lower bound; the exact feature count is not pinned.
    Assert.assertTrue(featuresInfo.getFeatures().size() > 5);
  }

  @Test
  public void authedUsersCanStillSeeFeatures() throws Exception {
    // first, ensure that an authenticated request succeeds
    V1RbacRestApi authedApiClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        TEST_USER
    );
    Response<List<String>> roleNamesResponse =
        authedApiClient.getRoleNames().execute();
    Assert.assertTrue(roleNamesResponse.isSuccessful());
    Assert.assertEquals(roleNamesResponse.code(), 200);

    // prove that the features endpoint is also accessible by authed users

    // now get the features endpoint
    Response<FeaturesInfo> featuresInfoResponse =
        authedApiClient.getFeaturesInfo().execute();
    FeaturesInfo featuresInfo = featuresInfoResponse.body();
    Assert.assertNotNull(featuresInfo);
    Assert.assertNotNull(featuresInfo.getFeatures());
    Assert.assertTrue(featuresInfo.getFeatures().size() > 5);
  }

  @Test
  public void verifyFeaturesDataConventions() throws Exception {
    // create a non-authed client
    V1RbacRestApi noAuthApiClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort
    );
    Response<FeaturesInfo> featuresInfoResponse =
        noAuthApiClient.getFeaturesInfo().execute();
    FeaturesInfo featuresInfo = featuresInfoResponse.body();

    // some simple structural checks
    Assert.assertNotNull(featuresInfo);
    Assert.assertNotNull(featuresInfo.getFeatures());
    Assert.assertNotNull(featuresInfo.getLegend());

    // convention - the key names for features match the key names from legend
    Set<String> featureKeys = featuresInfo.getFeatures().keySet();
    Set<String> legendKeys = featuresInfo.getLegend().keySet();
    // Set equality ignores order; every feature needs a legend entry and no legend entry may be
    // extra.
    Assert.assertEquals(featureKeys, legendKeys, "Feature and legend keys should be the same 'set'");

    // convention - feature keys should be formatted in a particular way:
    // json-key-format: <feature_group_name>.<version_number>.enabled
    for (String key : featureKeys) {
      Assert.assertTrue(key.endsWith(".enabled"));
      String[] tokens = key.split("\\.");
      // At least four segments, e.g. "basic.auth.1.enabled" splits into basic, auth, 1 and
      // enabled. The group name itself may contain dots.
      Assert.assertTrue(tokens.length >= 4, "min key segments if 4");
      // The version is always second-to-last, e.g. "1" in the example above.
      String sencondToLastToken = tokens[tokens.length-2];
      try {
        Integer.parseInt(sencondToLastToken);
      } catch (NumberFormatException nfe) {
        FileAssert.fail("Second to last key token should be a number");
      }
    }

    // convention - all values in the feature map should be boolean; the cast fails otherwise.
    for (Object featuerVal : featuresInfo.getFeatures().values()) {
      ((Boolean) featuerVal).booleanValue();
    }
    // convention - all values in the legend map should be strings; the cast fails otherwise.
    for (Object legendVal : featuresInfo.getLegend().values()) {
      // The local exists only to force the cast; a non-string value throws ClassCastException.
      String s = (String) legendVal;
    }
  }

  @Test
  public void verifyFeaturesHumanFriendliness() throws Exception {
    // A raw JAX-RS request keeps the JSON text, so key order can be checked. Deserializing into
    // FeaturesInfo would not expose that order.
    Client client = ClientBuilder.newClient();
    javax.ws.rs.core.Response response = client.target(
        String.format("http://localhost:%s/security", actualMdsPort))
        .path("/1.0/features")
        .request("application/json")
        .get();
    String responseStr = response.readEntity(String.class);
    client.close();

    // LinkedHashMap keeps keys in the order Jackson reads them from the body.
    LinkedHashMap<String, LinkedHashMap<String, Object>> featuresData =
        MdsJsonUtil.deserializeJson(
            responseStr,
            new TypeReference<LinkedHashMap<String, LinkedHashMap<String, Object>>>() {}
        );

    Iterator<String> iter = featuresData.keySet().iterator();
    // for human friendliness, we have 2 expectations:
    // first, the maps should be sorted which just means that the "features" map should
    // appear before the "legend"
    Assert.assertEquals("features", iter.next());
    Assert.assertEquals("legend", iter.next());

    // second, assert that the features are sorted
    LinkedHashMap<String, Object> featuresMap = featuresData.get("features");
    // One copy is sorted and one is left as received; they match only if the server already sent
    // the keys sorted.
    List<String> expected = new ArrayList<>(featuresMap.keySet());
    Collections.sort(expected);
    List<String> actual = new ArrayList<>(featuresMap.keySet());
    Assert.assertEquals(expected, actual);
  }

}
