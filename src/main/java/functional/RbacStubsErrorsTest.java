/*
 * Runs functional tests against a stub HTTP server that is started once per class, and checks that
 * malformed or invalid requests get the expected HTTP status and a JSON error body.
 * setUpBeforeClass must run first because it fills the static HOST_AND_PORT and ROLE_NAMES_PATH
 * that every test uses to build its target. Each test sends a request through the shared JAX-RS
 * client and hands the response to verifyErrorResponse. That helper checks the status, the JSON
 * content type, the error type and a substring of the error message. Request bodies are written
 * with single quotes, which are swapped for double quotes before sending so the JSON needs no
 * escaping in Java strings.
 */
package functional;

import static javax.ws.rs.core.HttpHeaders.CONTENT_TYPE;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;

import functional.stubs.StubApplicationUtil;

import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.errors.ErrorResponse;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.apache.http.HttpStatus;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.MdsJsonUtil;

/**
 * The tests share one client and one server, so any test can reach state that an earlier test left
 * on the server, such as registered clusters.
 */
public class RbacStubsErrorsTest {

  /**
   * Family is a plain enum, so toString gives its constant name. This is the error type expected
   * for errors the HTTP layer produces itself (404, 405, 415) rather than request validation.
   */
  public static final String CLIENT_ERROR = Response.Status.Family.CLIENT_ERROR.toString();
  /**
   * Static and null until setUpBeforeClass assigns it. No test can build a URL before that method
   * has run.
   */
  public static String HOST_AND_PORT;
  public static String ROLE_NAMES_PATH;
  /**
   * Created when the instance is built and closed in tearDownAfterClass. Every test sends its
   * requests through this one client.
   */
  private final Client client = ClientBuilder.newClient();
  private KafkaHttpServerImpl httpServer;
  /**
   * A scope with only a kafka-cluster entry. Two tests post it as a baseline that must return 200,
   * so a later failure can be traced to the changed body alone.
   */
  final public static String validScopeStr;

  static {
    // Single quotes become double quotes, giving
    // {"clusters":{"kafka-cluster":"StubMetadataClusterId"}} once whitespace is ignored.
    validScopeStr = "{ 'clusters' : {'kafka-cluster': 'StubMetadataClusterId' } }".replace("'", "\"");
  }

  /**
   * Creates and starts the stub server before any test. The base URL is then built from the port
   * the server reports.
   */
  @BeforeClass
  public void setUpBeforeClass() throws Exception {
    httpServer = StubApplicationUtil.createStubServer();
    StubApplicationUtil.startStubServer(httpServer);
    // The port is read back from the running server rather than taken from a constant, so the URL
    // matches the port actually in use.
    String actualPort = Integer.toString(httpServer.getPrimaryPort());
    HOST_AND_PORT = "http://localhost:" + actualPort;
    ROLE_NAMES_PATH = "/security/1.0/lookup/principals/User:Bob/roleNames";
  }

  /**
   * Closes the client before tearing down the server. After this the shared client cannot be used
   * again.
   */
  @AfterClass
  public void tearDownAfterClass() throws Exception {
    client.close();
    StubApplicationUtil.tearDownStubServer(httpServer);
  }

  /**
   * Posts a visibility request that names only a kafka-cluster. The other cluster kinds are
   * optional and must come back as empty lists.
   */
  @Test
  public void verify_SupportForOptionalClusterVisiblityRequestParams() throws Throwable {
    String visibilityRequest = "[ {'kafka-cluster': 'KID'} ]".replace("'", "\"");
    Response response = client.target(HOST_AND_PORT).path("security/1.0/lookup/principals/User:Bob/visibility")
        .request(APPLICATION_JSON).post(Entity.json(visibilityRequest));
    // The body is read as a string only after the status check. A response entity can be read
    // once, so that string is reused for both the contains check and deserialisation.
    Assert.assertEquals(response.getStatus(), HttpStatus.SC_OK);

    String responseStr = response.readEntity(String.class);
    assertTrue(responseStr.contains("KID"));

    // An anonymous TypeReference subclass keeps the generic List<VisibilityResponse> type for
    // deserialisation.
    List<VisibilityResponse> vrs = MdsJsonUtil.deserializeJson(responseStr, new TypeReference<List<VisibilityResponse>>() {
    });
    Assert.assertNotNull(vrs);
    // Exactly one entry is expected, matching the single map in the request array.
    Assert.assertEquals(1, vrs.size());

    VisibilityResponse vr = vrs.get(0);
    Assert.assertEquals("KID", vr.kafkaCluster.id);
    // For the stub, KID is echoed back but marked not visible.
    Assert.assertFalse(vr.kafkaCluster.visible);
    Assert.assertTrue(vr.connectClusters.isEmpty());
    Assert.assertTrue(vr.schemaRegistryClusters.isEmpty());
    Assert.assertTrue(vr.ksqlClusters.isEmpty());
  }

  /**
   * Posts to a path that has no resource. A 404 whose error type is CLIENT_ERROR shows that even
   * routing failures are returned as JSON ErrorResponse bodies.
   */
  @Test
  public void verifyError_NonExistentEndpoint() throws Throwable {
    String body = "[ {'pants': 'shoes'} ]".replace("'", "\"");
    Response response = client.target(HOST_AND_PORT).path("security/1.0/pants")
        .request(APPLICATION_JSON).post(Entity.json(body));
    verifyErrorResponse(response, HttpStatus.SC_NOT_FOUND, CLIENT_ERROR, "Not Found");
  }

  /**
   * The roleNames path takes POST in the other tests, so a GET on it is expected to give 405 with
   * a JSON body.
   */
  @Test
  public void testA_405_Exception() throws Throwable {
    Response response = client.target(HOST_AND_PORT).path(ROLE_NAMES_PATH).request(APPLICATION_JSON).get();
    verifyErrorResponse(response, HttpStatus.SC_METHOD_NOT_ALLOWED, CLIENT_ERROR, "Method Not Allowed");
  }

  /**
   * The first post is a control: the same path with a valid scope returns 200, so the later 400
   * comes only from the body.
   */
  @Test
  public void verifyError_JsonProcessingException() throws Throwable {
    // The brace after 'clusters' is missing. The parser fails near the kafka-cluster token, so
    // that name is expected in the message.
    String inValidScope = "{ 'clusters' :   'kafka-cluster': 'StubMetadataClusterId' }";
    inValidScope = inValidScope.replace("'", "\"");

    Response response;
    response = client.target(HOST_AND_PORT).path(ROLE_NAMES_PATH).request(APPLICATION_JSON).post(Entity.json(validScopeStr));
    assertEquals(response.getStatus(), HttpStatus.SC_OK);

    response = client.target(HOST_AND_PORT).path(ROLE_NAMES_PATH).request(APPLICATION_JSON).post(Entity.json(inValidScope));
    verifyErrorResponse(response, HttpStatus.SC_BAD_REQUEST, "JSON PROCESSING ERROR", "kafka-cluster");
  }

  /**
   * A comma is missing between the path array and 'clusters'. The expected error type is JSON
   * PARSING ERROR, with the parser's "Unexpected character" text.
   */
  @Test
  public void verifyError_JsonParseException() throws Throwable {
    String inValidScope = "{ 'path' : [ 'a', 'b' ] 'clusters' : { 'kafka-cluster': 'StubMetadataClusterId' } }";
    inValidScope = inValidScope.replace("'", "\"");

    Response response = client.target(HOST_AND_PORT).path(ROLE_NAMES_PATH).request(APPLICATION_JSON).post(Entity.json(inValidScope));
    verifyErrorResponse(response, HttpStatus.SC_BAD_REQUEST, "JSON PARSING ERROR", "Unexpected character");
  }

  /**
   * Each row holds the test name, a substring the error message must contain, and an authorize
   * request body with single quotes. Rows cover a missing userPrincipal, a scope whose only
   * cluster key is unknown ('pants'), and a body with no actions.
   */
  @DataProvider
  public static Object[][] invalidAuthorizeRequests() {
    return new Object[][]{
        {"Auth Request - Missing userPrincipal", "No userPrincipal defined",
         "{ 'actions': [ {\n" +
         "      'scope': { 'clusters': { 'kafka-cluster': 'K_GUID' } },\n" +
         "      'resourceName': 'clicksTopic1',\n" +
         "      'resourceType': 'Topic',\n" +
         "      'operation': 'Read'\n" +
         "} ] }"
        }
       ,
        {"Auth Request - Bad Scope", "Invalid Scope",
         "{ 'userPrincipal': 'User:mds',\n" +
         "  'actions': [ {\n" +
         "      'scope': { 'clusters': { 'pants': 'K_GUID' } },\n" +
         "      'resourceName': 'clicksTopic1',\n" +
         "      'resourceType': 'Topic',\n" +
         "      'operation': 'Read'\n" +
         "} ] }"
        }
       ,
        {"Auth Request - No Actions", "No actions defined",
         "{ 'userPrincipal': 'User:mds'}"
        }
    };
  }

  /**
   * The first parameter only labels the row in test reports and is not used in the body.
   */
  @Test(dataProvider = "invalidAuthorizeRequests")
  public void verifyAuthorizeRequests
      (String testName, String expectedInErrorMessage, String authReqest)
      throws Throwable {

    // Converts the row's single quotes to double quotes so the body is valid JSON before the PUT.
    authReqest = authReqest.replace("'", "\"");

    Response response = client.target(HOST_AND_PORT).path("/security/1.0/authorize")
        .request(APPLICATION_JSON).put(Entity.json(authReqest));
    verifyErrorResponse(response, HttpStatus.SC_BAD_REQUEST, "INVALID REQUEST DATA", expectedInErrorMessage);
  }


  /**
   * Scopes that parse as JSON but must fail validation. Rows cover a scope with a path, an unknown
   * cluster key next to a valid one, an empty and a whitespace-only cluster id (both reported as
   * "blank"), and three cluster keys at once ("cluster id keys"). The same rows feed three tests,
   * so each endpoint must reject them with the same INVALID REQUEST DATA type.
   */
  @DataProvider
  public static Object[][] getInvalidScopes() {
    return new Object[][]{
        {"Scope has a Path", "path",
         "{ 'path' : [ 'a', 'b' ], 'clusters' : { 'kafka-cluster': 'aaa' } }"
        }
       ,
        {"Scope has invalid cluster key", "invalid cluster key",
         "{ 'clusters' : { 'pants-cluster' : 'pants', 'kafka-cluster': 'aaa' } }"
        }
       ,
        {"Scope has empty string cluster value", "blank",
         "{ 'clusters' : { 'kafka-cluster': '' } }"
        }
       ,
        {"Scope has blank cluster value", "blank",
         "{ 'clusters' : { 'kafka-cluster': '  ' } }"
        }
       ,
        {"Scope has too many Clusters", "cluster id keys",
         "{ 'clusters' : { 'kafka-cluster': 'aaa', 'connect-cluster' : 'bbb', 'schema-registry-cluster' : 'ccc' } }"
        }
    };
  }

  /**
   * Posts the invalid scope as the whole roleNames body.
   */
  @Test(dataProvider = "getInvalidScopes")
  public void verifyError_InvalidScope_RoleNames(String testName, String expectedInErrorMessage, String inValidScope) throws Throwable {
    inValidScope = inValidScope.replace("'", "\"");

    Response response = client.target(HOST_AND_PORT).path(ROLE_NAMES_PATH).request(APPLICATION_JSON).post(Entity.json(inValidScope));
    verifyErrorResponse(response, HttpStatus.SC_BAD_REQUEST, "INVALID REQUEST DATA", expectedInErrorMessage);
  }


  /**
   * Embeds the invalid scope as the scope of the single action in an authorize request. The quote
   * swap runs after concatenation, so the scope's quotes are converted too.
   */
  @Test(dataProvider = "getInvalidScopes")
  public void verifyError_InvalidScope_AuthorizeCall(String testName, String expectedInErrorMessage, String inValidScope) throws Throwable {
    String authorizeJavason =
        "{'userPrincipal': 'User:Bob', 'actions' : [ {'scope' : " + inValidScope
        + "," +
        "'resourceName':'Topic-Clicks','resourceType':'Topic','operation': 'TopicRead'} ]}";

    authorizeJavason = authorizeJavason.replace("'", "\"");

    Response response = client.target(HOST_AND_PORT).path("/security/1.0/authorize")
        .request(APPLICATION_JSON).put(Entity.json(authorizeJavason));
    verifyErrorResponse(response, HttpStatus.SC_BAD_REQUEST, "INVALID REQUEST DATA", expectedInErrorMessage);

  }

  /**
   * Embeds the invalid scope in a role binding request that has one literal Topic pattern, and
   * posts it to the bindings path for DeveloperRead.
   */
  @Test(dataProvider = "getInvalidScopes")
  public void verifyError_InvalidScope_AddResourceBinding(String testName, String expectedInErrorMessage, String inValidScope) throws Throwable {

    String resourceRequestJavason =
        "{'scope' : " + inValidScope
        + "," +
        "'resourcePatterns' : [{   'name':'Topic-Clicks',  'resourceType':'Topic',  'patternType': 'LITERAL'}] }";

    resourceRequestJavason = resourceRequestJavason.replace("'", "\"");

    Response response = client.target(HOST_AND_PORT)
        .path("/security/1.0/principals/User:Bob/roles/DeveloperRead/bindings")
        .request(APPLICATION_JSON).post(Entity.json(resourceRequestJavason));
    verifyErrorResponse(response, HttpStatus.SC_BAD_REQUEST, "INVALID REQUEST DATA", expectedInErrorMessage);

  }

  /**
   * Posts an empty body to the role endpoint. The message shows that a scope needs either a
   * 'clusters' map or a 'clusterName'.
   */
  @Test
  public void verifyError_InvalidScope_AddRoleForPrincipal() throws Throwable {

    Response response = client.target(HOST_AND_PORT)
        .path("/security/1.0/principals/User:Bob/roles/DeveloperRead/")
        .request(APPLICATION_JSON).post(Entity.json(""));
    verifyErrorResponse(response, HttpStatus.SC_BAD_REQUEST, "INVALID REQUEST DATA",
                        "Invalid Scope : either 'clusters' map or 'clusterName' should be included in the request body");
  }

  /**
   * The JSON post with the same scope is the 200 control. The XML post differs only in media type,
   * so the 415 is due to that alone.
   */
  @Test
  public void verifyError_415_InvalidContentTypeException() throws Throwable {

    Response response = client.target(HOST_AND_PORT).path(ROLE_NAMES_PATH).request(APPLICATION_JSON).post(Entity.json(validScopeStr));
    assertEquals(response.getStatus(), HttpStatus.SC_OK);

    String xmlScope = "<clusters><kafka-cluster>StubMetadataClusterId</kafka-cluster></clusters> ";
    //same scope, but posted as xml instead of json
    response = client.target(HOST_AND_PORT).path(ROLE_NAMES_PATH).request().post(Entity.xml(xmlScope));
    verifyErrorResponse(response, HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE, CLIENT_ERROR, "Unsupported Media Type");
  }

  /**
   * Each row holds the request body, the expected status, the error type and a message substring.
   * Bodies that fail to deserialise (bad token, empty or unknown protocol value, hosts as a string
   * or missing) expect JSON PROCESSING ERROR. Bodies that deserialise but break a rule expect
   * INVALID REQUEST DATA. Examples are host '.localhost', port 90050 (above 65535, the largest TCP
   * port), a name of more than 80 single-byte digits, an empty name, no kafka-cluster key, wrong
   * protocols, no hosts, duplicate hosts, an empty body, and duplicate names or scopes within one
   * list. The last two rows expect 409 because they clash with the 'lugano' cluster that the test
   * method registers first.
   */
  @DataProvider
  public Object[][] invalidClusterRegistryData() {
    return new Object[][]{
        {
            "[ {'invalid': json]", HttpStatus.SC_BAD_REQUEST, "JSON PROCESSING ERROR",
            "Unrecognized token 'json'"
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': '.localhost', 'port': 9005 } ],  'protocol': 'SASL_PLAINTEXT'}]"
            , HttpStatus.SC_BAD_REQUEST, "INVALID REQUEST DATA", "Invalid ClusterInfo => Invalid HostInfo: Invalid host .localhost"
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 90050 } ],  'protocol': 'SASL_PLAINTEXT'}]"
            , HttpStatus.SC_BAD_REQUEST, "INVALID REQUEST DATA", "Invalid ClusterInfo => Invalid HostInfo: Invalid port 90050"
        },
        {
            "[{ 'clusterName': '#@!$%!@#%!',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  'protocol': 'SASL_PLAINTEXT'}]"
            , HttpStatus.SC_BAD_REQUEST, "INVALID REQUEST DATA",
            "Invalid ClusterInfo: Cluster name should contain only Unicode Letters, Numbers, Marker or .,&_+|[]/- special characters."
        },
        {
            "[{ 'clusterName': '0123456789012345678901234567890123456789012345678901234567890123456789012345678901',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  'protocol': 'SASL_PLAINTEXT'}]"
            , HttpStatus.SC_BAD_REQUEST, "INVALID REQUEST DATA",
            "Invalid ClusterInfo: Cluster name should not be longer than 80 bytes."
        },
        {
            "[{ 'clusterName': '',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  'protocol': 'SASL_PLAINTEXT'}]"
            , HttpStatus.SC_BAD_REQUEST, "INVALID REQUEST DATA",
            "Invalid ClusterInfo: Cluster name should not be empty."
        },
        //bad scope message
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'NOT-kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  'protocol': 'SASL_PLAINTEXT'}]",
            HttpStatus.SC_BAD_REQUEST, "INVALID REQUEST DATA",
            "Invalid ClusterInfo => Invalid Scope : kafka-cluster should always be defined"
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 } ]}]"
            , HttpStatus.SC_BAD_REQUEST, "INVALID REQUEST DATA",
            "Invalid ClusterInfo: Protocol can not be empty."
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  'protocol': ''}]"
            , HttpStatus.SC_BAD_REQUEST, "JSON PROCESSING ERROR",
            "Cannot deserialize"
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  'protocol': 'I_AM_A_TEA_POT'}]"
            , HttpStatus.SC_BAD_REQUEST, "JSON PROCESSING ERROR",
            "Cannot deserialize"
        },
        //test case for protocols
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  'protocol': 'HTTPS'}]"
            , HttpStatus.SC_BAD_REQUEST, "INVALID REQUEST DATA",
            "Invalid ClusterInfo: Protocol for kafka-cluster must be either SASL_PLAINTEXT or SASL_SSL."
        },
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano', 'connect-cluster': 'connect1' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  'protocol': 'SASL_PLAINTEXT'}]"
            , HttpStatus.SC_BAD_REQUEST, "INVALID REQUEST DATA",
            "Invalid ClusterInfo: Protocol for non kafka clusters must be either HTTP or HTTPS."
        },
        //bad hosts
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ ],  'protocol': 'SASL_PLAINTEXT'}]",
            HttpStatus.SC_BAD_REQUEST, "INVALID REQUEST DATA",
            "Invalid ClusterInfo: Cluster should have at least one host."
        },
        //hosts is a string instead of a list
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': '',  'protocol': 'SASL_PLAINTEXT'}]",
            HttpStatus.SC_BAD_REQUEST, "JSON PROCESSING ERROR",
            "Cannot construct"
        },
        //hosts missing
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'protocol': 'SASL_PLAINTEXT'}]",
            HttpStatus.SC_BAD_REQUEST, "JSON PROCESSING ERROR",
            "Cannot construct"
        },
        //duplicate host entry
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 }, { 'host': 'localhost', 'port': 9005 } ],  'protocol': 'SASL_PLAINTEXT'}]",
            HttpStatus.SC_BAD_REQUEST, "INVALID REQUEST DATA",
            "Invalid ClusterInfo: Duplicate host entry HostInfo{host='localhost', port=9005}"
        },

        //empty request body
        {
            "", HttpStatus.SC_BAD_REQUEST, "INVALID REQUEST DATA",
            "ClusterInfo List should be included in the request body"
        },

        //dupe name
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 }],  'protocol': 'SASL_PLAINTEXT'}, { 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkamilano' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  'protocol': 'SASL_PLAINTEXT'} ]",
            HttpStatus.SC_BAD_REQUEST, "INVALID REQUEST DATA",
            "Duplicate cluster name lugano"
        },

        // dupe scope
        {
            "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 }],  'protocol': 'SASL_PLAINTEXT'}, { 'clusterName': 'milano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  'protocol': 'SASL_PLAINTEXT'} ]",
            HttpStatus.SC_BAD_REQUEST, "INVALID REQUEST DATA",
            "Duplicate cluster scope Scope(path='[]', clusters='{kafka-cluster=kafkalugano}')"
        },
        //dupe scope different clusterName
        {
            "[{ 'clusterName': 'milano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 }],  'protocol': 'SASL_PLAINTEXT'}]",
            HttpStatus.SC_CONFLICT, "CLUSTER REGISTRY CONFLICT",
            "Scope Scope(path='[]', clusters='{kafka-cluster=kafkalugano}') is " +
            "already registered with name lugano. Please unregister cluster name lugano and try again."
        },
        //cluster name already exists
        {"[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkamilano' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 }],  'protocol': 'SASL_PLAINTEXT'}]",
         HttpStatus.SC_CONFLICT, "CLUSTER REGISTRY CONFLICT",
         "Cluster with name lugano already exists with a different scope. Please register with a different name " +
         "OR unregister the other cluster"
        }

    };
  }

  /**
   * Registers a known 'lugano' cluster before each row and expects 204. The conflict rows depend
   * on that registration, and the same list must be accepted again on every iteration.
   */
  @Test(dataProvider = "invalidClusterRegistryData")
  public void verifyError_ClusterRegistry_UsefulErrorMessages(String input,
                                                              int expectedStatus,
                                                              String expectedErrorType,
                                                              String expectedMessage
  ) throws Exception {
    //put in an initial cluster info list
    String initialClusterInfoList = "[{ 'clusterName': 'lugano',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  'protocol': 'SASL_PLAINTEXT'}]".replace("'", "\"");

    // Posting to the registry must succeed with 204 and no body. Any other status stops the row
    // before the case under test runs.
    Response response = client.target(HOST_AND_PORT).path("/security/1.0/registry/clusters")
        .request(APPLICATION_JSON).post(Entity.json(initialClusterInfoList));
    assertEquals(response.getStatus(), HttpStatus.SC_NO_CONTENT);

    //now use the test clusterInfo data
    String clusterInfoList = input.replace("'", "\"");
    // Sends the row's body only after its single quotes are converted. An empty input stays empty
    // and tests the missing-body message.
    response = client.target(HOST_AND_PORT).path("/security/1.0/registry/clusters")
        .request(APPLICATION_JSON).post(Entity.json(clusterInfoList));

    verifyErrorResponse(response, expectedStatus, expectedErrorType, expectedMessage);
  }

  /**
   * Registers a cluster named 'NetworkPartition' and expects a 500 with type CLUSTER REGISTRY
   * UPDATE and "Error updating" in the message.
   */
  @Test
  public void verifyError_ClusterRegistry_TimeoutUpdating() throws Exception {
    String clusterInfo = "[{ 'clusterName': 'NetworkPartition',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  'protocol': 'SASL_PLAINTEXT'}]".replace("'", "\"");
    Response response = client.target(HOST_AND_PORT).path("/security/1.0/registry/clusters")
        .request(APPLICATION_JSON).post(Entity.json(clusterInfo));
    verifyErrorResponse(response, HttpStatus.SC_INTERNAL_SERVER_ERROR, "CLUSTER REGISTRY UPDATE",
                        "Error updating");
  }

  /**
   * Test that the JSON parse fails when a value is an unexpected type
   */
  @Test
  public void verifyError_ClusterRegistry_wrongDataType() throws Exception {
    // The port is the string 'pants', while the host's port field is read as an int.
    // Deserialisation fails with Jackson's "Cannot deserialize value of type `int`" text.
    String clusterInfo = "[{ 'clusterName': 'myCluster',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 'pants' } ],  'protocol': 'SASL_PLAINTEXT'}]".replace("'", "\"");
    Response response = client.target(HOST_AND_PORT).path("/security/1.0/registry/clusters")
        .request(APPLICATION_JSON).post(Entity.json(clusterInfo));
    verifyErrorResponse(response, HttpStatus.SC_BAD_REQUEST, "JSON PROCESSING ERROR",
                        "Cannot deserialize value of type `int` from String \"pants\"");
  }

  /**
   * Same shape as the update case, but the name 'ReconfigureThreadDied' is expected to give a 500
   * whose message contains "Error verifying".
   */
  @Test
  public void verifyError_ClusterRegistry_TimeoutVerifying() throws Exception {
    String clusterInfo = "[{ 'clusterName': 'ReconfigureThreadDied',  'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } },  'hosts': [ { 'host': 'localhost', 'port': 9005 } ],  'protocol': 'SASL_PLAINTEXT'}]".replace("'", "\"");
    Response response = client.target(HOST_AND_PORT).path("/security/1.0/registry/clusters")
        .request(APPLICATION_JSON).post(Entity.json(clusterInfo));
    verifyErrorResponse(response, HttpStatus.SC_INTERNAL_SERVER_ERROR, "CLUSTER REGISTRY UPDATE",
                        "Error verifying");
  }

  /**
   * Checks the status before reading the body. The Content-Type header must equal application/json
   * exactly, so a value with a charset parameter would fail. The body is read once as a string and
   * mapped to ErrorResponse. The type must match exactly, while the message only has to contain
   * the expected substring. The assertion text includes the actual message so a failure shows what
   * the server sent.
   */
  private static void verifyErrorResponse(Response response,
                                          int expectedErrorCode,
                                          String expectedErrorType,
                                          String expectedInErrorMessage) throws IOException {
    Assert.assertEquals(response.getStatus(), expectedErrorCode);
    String returnedContentType = response.getHeaderString(CONTENT_TYPE);
    Assert.assertEquals(returnedContentType, APPLICATION_JSON);
    String responseStr = response.readEntity(String.class);
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(responseStr, new TypeReference<ErrorResponse>() {
    });

    assertEquals(errorResponse.type, expectedErrorType);
    assertTrue(errorResponse.message.contains(expectedInErrorMessage), "ERROR MESSAGE was : " + errorResponse.message);

  }


}
