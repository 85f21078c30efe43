/*
 * Checks that the metadata service returns the same role names through its v1 and v2 REST APIs.
 * The class setup starts RBAC clusters with no authentication, setting the metadata broker's API
 * flavor to CP_TRANSITIONAL. It looks up the port the service actually bound, and waits until a v1
 * role-name request succeeds. The single test fetches roles from both API versions and compares
 * the names in order. Teardown shuts the clusters down and releases the port.
 */
package integration.rbacapi.api;

import io.confluent.rbacapi.jackson.V1Role;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.rbac.Role;
import io.confluent.security.test.utils.RbacClusters;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.awaitility.Awaitility;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

@Test(groups = "classParallelTests")
public class MultiVersionTest {

  private static RbacClusters rbacClusters;
  private static int actualMdsPort;

  @BeforeClass
  public static void setUp() throws Exception {
    RbacClusters.Config config = KafkaConfigTool.noAuth();
    config.overrideMetadataBrokerConfig("confluent.metadata.server.api.flavor",
        "CP_TRANSITIONAL");
    rbacClusters = new RbacClusters(config);
    // The port is looked up after the clusters start; setUp passes it to both Retrofit clients and
    // teardown releases it.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    V1RbacRestApi
        rbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort);
    // Wait until the MDS answers before the tests run.
    // Connection errors are ignored; gives up after 30 seconds.
    Awaitility.given().ignoreException(ConnectException.class)
           .await().atMost(30, TimeUnit.SECONDS)
           .until(() -> rbacRestApi.getRoleNames().execute().isSuccessful());
  }

  @AfterClass
  public static void teardownClass() {
    rbacClusters.shutdown();
    // Releasing only after shutdown keeps the port reserved for as long as the service may still
    // use it.
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void testV1andV2Responses() throws IOException {
    V1RbacRestApi v1rbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort);
    Response<List<V1Role>> response1 = v1rbacRestApi.getRoles().execute();
    Assert.assertNotNull(response1);
    // The code is an int, which is widened to long to match 200L.
    Assert.assertEquals(200L, response1.code());
    V2RbacRestApi v2rbacRestApi = V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort);
    Response<List<Role>> response2 = v2rbacRestApi.getRoles().execute();
    Assert.assertNotNull(response2);
    Assert.assertEquals(200L, response2.code());
    // List equality also checks order, so the test passes only when both versions list the same
    // names in the same sequence.
    Assert.assertEquals(response1.body().stream().map(V1Role::name).collect(Collectors.toList()),
        response2.body().stream().map(Role::name).collect(Collectors.toList()));
  }
}
