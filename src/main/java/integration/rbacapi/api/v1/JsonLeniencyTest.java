/*
 * Integration test that sends JSON request bodies straight to a running metadata service over HTTP
 * and checks only the status code each one returns. setUp starts the RBAC clusters, finds the
 * service port, and grants the "mds" user AuditAdmin on the metadata cluster and UserAdmin on a
 * Kafka scope with id "K_GUID". The data provider turns each entry of a classpath fixture file
 * into one invocation of jsonLeniencyTest. All invocations share one JAX-RS client, the cluster
 * handle and the port, and tearDown closes them.
 */
package integration.rbacapi.api.v1;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

@Test(groups = "classParallelTests")
public class JsonLeniencyTest {
  /**
   * One fixture entry. Jackson builds it through the annotated constructor, so the JSON key
   * "postBody" fills the requestBody field.
   */
  public static class JsonLeniencyTestFixture {
    @JsonProperty
    public String testCaseName;
    @JsonProperty
    public String method;
    @JsonProperty
    public String path;
    @JsonProperty
    public int expectedHttpStatus;
    @JsonProperty
    public Object requestBody;

    public JsonLeniencyTestFixture(
        @JsonProperty("testCaseName") String testCaseName,
        @JsonProperty("method") String method,
        @JsonProperty("path") String path,
        @JsonProperty("expectedHttpStatus") int expectedHttpStatus,
        @JsonProperty("postBody") Object postBody
    ) {
      this.testCaseName = testCaseName;
      this.method = method;
      this.path = path;
      this.expectedHttpStatus = expectedHttpStatus;
      this.requestBody = postBody;
    }
  }

  private final Client client = ClientBuilder.newClient();
  private RbacClusters rbacClusters;
  private int actualMdsPort;
  /**
   * Basic-auth credential with username and password both "mds", the principal that setUp grants
   * roles to.
   */
  private final String mdsUserBasicAuthStr = Base64.getEncoder()
      .encodeToString("mds:mds".getBytes());

  @BeforeClass
  public void setUp() throws Throwable {
    RbacClusters.Config config = KafkaConfigTool.justHash("mds");
    this.rbacClusters = new RbacClusters(config);
    // The port is looked up after the clusters start, and tearDown releases it.
    this.actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    V1RbacRestApi brokerUserClient =
        V1RbacRetrofitFactory.build(
            DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "mds");
    {
      MdsScope actualMdsCluster = ScopeBuilder.withKafka(rbacClusters.metadataClusterId())
          .build();
      // Wrapping the grant in assertTrue makes setUp fail if the request does not succeed, so no
      // fixture runs without the role.
      assertTrue(
          brokerUserClient.addClusterRoleForPrincipal(
              "User:mds", "AuditAdmin", actualMdsCluster)
              .execute()
              .isSuccessful()
      );
    }

    {
      // This scope uses a fixed Kafka id rather than the running cluster's id.
      MdsScope testCoupledKafkaCluster = ScopeBuilder.withKafka("K_GUID").build();
      assertTrue(brokerUserClient.addClusterRoleForPrincipal("User:mds", "UserAdmin",
          testCoupledKafkaCluster).execute().isSuccessful());
    }
  }

  @AfterClass
  public void tearDown() {
    client.close();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @DataProvider
  public Iterator<Object[]> jsonLeniencyTests() {
    // Reads the fixture list from the classpath. Each element becomes an Object[] whose order must
    // match the parameters of jsonLeniencyTest, so changing one means changing the other.
    List<JsonLeniencyTestFixture> fixtures = MdsJsonUtil.joltJsonUtil.classpathToType(
        "/testfixtures/mds-json-leniency-data.json",
        new TypeReference<List<JsonLeniencyTestFixture>>() {
        }
    );

    return fixtures.stream()
        .map(
            fix ->
                new Object[]{
                    fix.testCaseName,
                    fix.method,
                    fix.path,
                    fix.expectedHttpStatus,
                    fix.requestBody
                }
        )
        .collect(Collectors.toList())
        .iterator();
  }

  @Test(dataProvider = "jsonLeniencyTests")
  public void jsonLeniencyTest(
      String testCase,
      String method,
      String path,
      int expectedHttpStatus,
      Object postBodyObj
  ) throws JsonProcessingException {

    // The body is serialized to a string first, so Entity.json sends exactly this text as the
    // request entity.
    String postBodyStr = MdsJsonUtil.toJson(postBodyObj);

    // The HTTP verb comes from the fixture and is passed to method(), so a fixture can use any
    // verb together with any path under the service.
    Response response =
        client
            .target(DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort)
            .path(path)
            .request(MediaType.APPLICATION_JSON)
            .header(HttpHeaders.AUTHORIZATION, "Basic " + mdsUserBasicAuthStr)
            .method(method, Entity.json(postBodyStr));
    assertEquals(response.getStatus(), expectedHttpStatus);
    // Closing the response frees the connection held by the shared client.
    response.close();
  }
}
