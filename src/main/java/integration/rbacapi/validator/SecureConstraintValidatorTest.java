package integration.rbacapi.validator;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;

@Test(groups = "classParallelTests")
public class SecureConstraintValidatorTest {

  public static String HOST_AND_PORT;
  private final Client client = ClientBuilder.newClient();

  private static final String BROKER_USER = "kafka";

  private static LdapServer ldapServer;
  private static LdapCrud ldapCrud;
  private static RbacClusters rbacClusters;
  private static int actualMdsPort;
  private static MdsScope kafkaClusterScope;
  private static String authHeaderValue;

  private static String clusterId;
  public static final String USER_ADMINISTRATOR  = "administrator";

  @BeforeClass
  public void setUpBeforeClass() throws Exception {
    ldapServer = LdapServer.defaultServerNoUsers().start();

    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);

    RbacClusters.Config config = KafkaConfigTool.justLDAPv1v2(actualLdapPort, BROKER_USER);

    rbacClusters = new RbacClusters(config);



    clusterId = rbacClusters.kafkaClusterId();
    kafkaClusterScope = new MdsScope(Scope.kafkaClusterScope(clusterId));
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    List<String> usernames = Arrays.asList(USER_ADMINISTRATOR);
    ldapCrud.createUsers(usernames);

    //Grant UserAdmin to the administrator user
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", kafkaClusterScope.scope(), Collections.emptySet());

    authHeaderValue = MdsTestUtil.basicAuthHeader(USER_ADMINISTRATOR);

    HOST_AND_PORT = "http://localhost:" + actualMdsPort;
  }

  @AfterClass
  public void tearDownAfterClass() throws Exception {
    client.close();
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  private static void verifyErrorResponse(Response response, String expectedInErrorMessage,
                                          String evaluatedErrorMessage) throws IOException {
    Assert.assertEquals(response.getStatus(), 400);
    String returnedContentType = response.getHeaderString("Content-Type");
    Assert.assertEquals(returnedContentType, "application/json");
    String responseStr = response.readEntity(String.class);
    ErrorResponse errorResponse =
        MdsJsonUtil.deserializeJson(responseStr, new TypeReference<ErrorResponse>() {
        });

    // assert that the error message contains the unevaluated EL expression as sent
    // and not the string representation of the evaluated expression
    org.testng.Assert.assertEquals(errorResponse.type, "INVALID REQUEST DATA");
    org.testng.Assert.assertTrue(errorResponse.message.equals(expectedInErrorMessage),
        "ERROR MESSAGE was : " + errorResponse.message);
    org.testng.Assert.assertFalse(errorResponse.message.contains(evaluatedErrorMessage),
        "ERROR MESSAGE was : " + errorResponse.message);
  }

  @DataProvider
  public static Iterator<Object[]> getELInjectionAuthorizeData() {
    String[] paths = new String[] {"/security/1.0/authorize",
        "/security/v2alpha1/authorize"};

    List<Object[]> list = new ArrayList<>();

    for (String path:paths) {
      Object[][] dataObj = {
          {path, "'Topic'", "'${999+1}'", "Invalid operation : ${999+1}", "Invalid operation : 1000"},
          {path, "'Topic'", "'#{999+1}'", "Invalid operation : #{999+1}", "Invalid operation : 1000"},
          {path, "'Topic'",
              "'hello${\\\"tustur\\\".toString().replace(\\\"u\\\", \\\"e\\\")}'",
              "Invalid operation : hello${\"tustur\".toString().replace(\"u\", \"e\")}",
              "Invalid operation : hellotester"},
          {path, "'${999+1}'", "'Write'", "Invalid resource type : ${999+1}", "Invalid resource type : 1000"},
          {path, "'${true.toString().toUpperCase()}'", "'Write'",
              "Invalid resource type : ${true.toString().toUpperCase()}",
              "Invalid resource type : TRUE"}
      };

      for (Object[] data : dataObj) {
        list.add(data);
      }
    }

    return list.iterator();
  }

  @Test(dataProvider = "getELInjectionAuthorizeData")
  public void constraintViolation_ValidationUtil_Authorize(String path, String resourceType,
                                                           String operation, String expectedMessage,
                                                           String interpolatedMessage)
      throws Throwable {

    String authorizeJavason =
        "{'userPrincipal': 'User:administrator', 'actions' : [ {'scope' : { 'clusters' : { 'kafka-cluster': '"
            + clusterId + "' } },"
            + "'resourceName':'Topic-Clicks','resourceType':" + resourceType + ",'operation':" + operation
            + "} ]}";

    authorizeJavason = authorizeJavason.replace("'", "\"");

    Response response = client.target(HOST_AND_PORT).path(path)
                            .request(APPLICATION_JSON).header("Authorization", authHeaderValue)
                            .put(Entity.json(authorizeJavason));

    verifyErrorResponse(response, expectedMessage, interpolatedMessage);
  }

  @DataProvider
  public static Iterator<Object[]> getELInjectionAddResourceBinding() {
    String[] paths = new String[] {"/security/1.0/principals/User:administrator/roles/DeveloperRead/bindings",
        "/security/v2alpha1/principals/User:administrator/roles/DeveloperRead/bindings"};

    List<Object[]> list = new ArrayList<>();

    for (String path:paths) {
      Object[][] dataObj = {
          {path, "'${999+1}'", "Invalid resource type : ${999+1}", "Invalid resource type : 1000"},
          {path, "'${true.toString().toUpperCase()}'",
              "Invalid resource type : ${true.toString().toUpperCase()}",
              "Invalid resource type : TRUE"}
      };

      for (Object[] data : dataObj) {
        list.add(data);
      }
    }

    return list.iterator();
  }

  @Test(dataProvider = "getELInjectionAddResourceBinding")
  public void constraintViolation_ValidationUtil_AddResourceBinding(String path, String resourceType,
                                                                    String expectedMessage,
                                                                    String interpolatedMessage)
      throws Throwable {

    String scope = "{ 'clusters' : { 'kafka-cluster': '" + clusterId + "' } }";
    String scopeStr = "{'scope' : " + scope + "," + "'resourcePatterns' : "
        + "[{   'name':'Topic-Clicks','resourceType':" + resourceType + ",  'patternType': 'LITERAL'}] }";

    // This also checks that the error message contains the unevaluated EL string and not the
    //evaluated one
    scopeStr = scopeStr.replace("'", "\"");
    Response response = client.target(HOST_AND_PORT).path(path)
                            .request(APPLICATION_JSON).header("Authorization", authHeaderValue)
                            .post(Entity.json(scopeStr));

    org.junit.Assert.assertNotNull(response);

    verifyErrorResponse(response, expectedMessage, interpolatedMessage);
  }

  @DataProvider
  public Object[][] getELInjectionClusterRegistryData() {
    return new Object[][] {
        {"[{ 'clusterName': 'lugano', " + " 'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } }, "
            + " 'hosts': [ { 'host': '${999+1}', 'port': 9005 } ], "
            + " 'protocol': 'SASL_PLAINTEXT'"
            + "}]", "Invalid ClusterInfo List => Invalid ClusterInfo => Invalid HostInfo: Invalid host ${999+1}",
            "Invalid HostInfo: Invalid host 1000"},
        {"[{ 'clusterName': 'lugano', " + " 'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } }, "
            + " 'hosts': [ { 'host': '${true.toString().toUpperCase()}', 'port': 9005 } ], "
            + " 'protocol': 'SASL_PLAINTEXT'"
            + "}]", "Invalid ClusterInfo List => Invalid ClusterInfo => Invalid HostInfo: Invalid "
            + "host ${true.toString().toUpperCase()}",
            "Invalid HostInfo: Invalid host TRUE"},
        {"[{ 'clusterName': '${999+1}', " + " 'scope': { 'clusters': { 'kafka-cluster': 'kafkalugano' } }, "
            + " 'hosts': [ { 'host': 'localhost', 'port': 9005 } ], " + " 'protocol': 'SASL_PLAINTEXT'"
            + "}]", "Invalid ClusterInfo List => Invalid ClusterInfo: Cluster name should contain only "
            + "Unicode Letters, Numbers, Marker or .,&_+|[]/- special characters.", "1000"}
    };

  }

  @Test(dataProvider = "getELInjectionClusterRegistryData")
  public void constraintViolation_ValidationUtil_ClusterRegistry(String input,
                                                                 String expectedMessage,
                                                                 String interpolatedMessage)
      throws Exception {
    String clusterInfoList = input.replace("'", "\"");
    Response response = client.target(HOST_AND_PORT).path("/security/1.0/registry/clusters")
                            .request(APPLICATION_JSON).header("Authorization", authHeaderValue)
                            .post(Entity.json(clusterInfoList));

    verifyErrorResponse(response, expectedMessage, interpolatedMessage);
  }

  @DataProvider
  public static Object[][] getELInjectionAddResourceBindingPath() {
    return new Object[][] {
        // invalid role name
        {"/security/1.0/principals/User:Bob/roles/Pants%3A%24%7B999%2B1%7D/bindings",
            "Invalid role name : Pants:${999+1}", "Invalid role name : Pants:1000"},
        // invalid principal
        {"/security/1.0/principals/Pants%3A%24%7B999%2B1%7D/roles/DeveloperRead/bindings",
            "Invalid principal : Pants:${999+1}", "Invalid principal : Pants:1000"},
        {"/security/1.0/principals/%24%7Btrue.toString%28%29.toUpperCase%28%29%7D/roles/DeveloperRead/bindings",
            "Invalid principal : ${true.toString().toUpperCase()}",
            "Invalid principal : TRUE"},
        {"/security/1.0/principals/%23%7Btrue.toString%28%29.toUpperCase%28%29%7D/roles/DeveloperRead/bindings",
            "Invalid principal : #{true.toString().toUpperCase()}",
            "Invalid principal : TRUE"},
        // invalid role name
        {"/security/v2alpha1/principals/User:Bob/roles/Pants%3A%24%7B999%2B1%7D/bindings",
            "Invalid role name : Pants:${999+1}", "Invalid role name : Pants:1000"},
        // invalid principal
        {"/security/v2alpha1/principals/Pants%3A%24%7B999%2B1%7D/roles/DeveloperRead/bindings",
            "Invalid principal : Pants:${999+1}", "Invalid principal : Pants:1000"},
        {"/security/v2alpha1/principals/%24%7Btrue.toString%28%29.toUpperCase%28%29%7D/roles/DeveloperRead/bindings",
            "Invalid principal : ${true.toString().toUpperCase()}",
            "Invalid principal : TRUE"},
        {"/security/v2alpha1/principals/%23%7Btrue.toString%28%29.toUpperCase%28%29%7D/roles/DeveloperRead/bindings",
            "Invalid principal : #{true.toString().toUpperCase()}",
            "Invalid principal : TRUE"}};
  }

  @Test(dataProvider = "getELInjectionAddResourceBindingPath")
  public void constraintViolation_ResourceAnnotation_AddResourceBinding(String path,
                                                                        String expectedMessage,
                                                                        String interpolatedMessage)
      throws Throwable {

    String scope = "{ 'clusters' : { 'kafka-cluster': '" + clusterId + "' } }";
    String scopeStr = "{'scope' : " + scope + "," + "'resourcePatterns' : "
        + "[{   'name':'Topic-Clicks',  'resourceType':'Topic',  'patternType': 'LITERAL'}] }";

    // This also checks that the error message contains the unevaluated EL string and not the
    //evaluated one
    scopeStr = scopeStr.replace("'", "\"");
    Response response = client.target(HOST_AND_PORT).path(path)
                            .request(APPLICATION_JSON).header("Authorization", authHeaderValue)
                            .post(Entity.json(scopeStr));

    org.junit.Assert.assertNotNull(response);
    verifyErrorResponse(response, expectedMessage, interpolatedMessage);
  }

  @DataProvider
  public static Object[][] getELInjectionLookup() {
    return new Object[][] {
        {"/security/1.0/lookup/principals/Pants%3A%24%7B999%2B1%7D/visibility",
            "Invalid principal : Pants:${999+1}", "Invalid principal : Pants:1000"},
        {"/security/1.0/lookup/principals/%24%7Btrue.toString%28%29.toUpperCase%28%29%7D/visibility",
            "Invalid principal : ${true.toString().toUpperCase()}",
            "Invalid principal : TRUE"}};
  }

  @Test(dataProvider = "getELInjectionLookup")
  public void constraintViolation_ResourceAnnotation_Lookup(String path,
                                                            String expectedMessage,
                                                            String interpolatedMessage)
      throws Throwable {

    String visibilityRequest = "[ {'kafka-cluster': 'KID'} ]".replace("'", "\"");

    Response response = client.target(HOST_AND_PORT).path(path)
                            .request(APPLICATION_JSON).header("Authorization", authHeaderValue)
                            .post(Entity.json(visibilityRequest));

    org.junit.Assert.assertNotNull(response);
    verifyErrorResponse(response, expectedMessage, interpolatedMessage);
  }
}
