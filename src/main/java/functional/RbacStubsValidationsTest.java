/*
 * Starts its own stub RBAC server for the class and sends it one malformed request per test. The
 * bad inputs are a principal without its type prefix, an unknown role, an unknown resource type,
 * an unknown operation, a resource type the role may not bind, an unsupported pattern type, and
 * the root scope. Each test expects status 400, reads the error body into an ErrorResponse and
 * checks that its message contains a fixed phrase. setUpBeforeClass must run first to set
 * rbacRestApi; the tests send only rejected requests, so their order does not matter.
 */
package functional;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import functional.stubs.StubApplicationUtil;

import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.util.List;

import org.apache.kafka.common.resource.PatternType;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsJsonUtil;

public class RbacStubsValidationsTest {

  private KafkaHttpServerImpl httpServer;
  /**
   * Retrofit client built from the port the started server reports.
   */
  private V1RbacRestApi rbacRestApi;

  @BeforeClass
  public void setUpBeforeClass() throws Exception {

    httpServer = StubApplicationUtil.createStubServer();
    StubApplicationUtil.startStubServer(httpServer);
    final String actualPort = Integer.toString(httpServer.getPrimaryPort());
    // Printed so the port appears in the test output.
    System.out.println("Stub port is " + actualPort);
    rbacRestApi = V1RbacRetrofitFactory.build("http://localhost:" + actualPort);

  }

  @AfterClass
  public void tearDownAfterClass() throws Exception {
    StubApplicationUtil.tearDownStubServer(httpServer);
  }

  @Test
  public void verifyError_InvalidPrincipal_AddRoleForPrincipal() throws Throwable {

    // "Bob" lacks the type prefix that valid principals in these tests carry, as in "User:Bob", so
    // the stub is expected to reject it.
    Response response = rbacRestApi.addClusterRoleForPrincipal("Bob", "DeveloperRead",
        new MdsScope(Scope.kafkaClusterScope("StubMetadataClusterId"))).execute();

    Assert.assertNotNull(response);
    Assert.assertEquals(400, response.code());

    // On a non-2xx status retrofit leaves body() null and exposes the payload through errorBody(),
    // whose string() can be read only once. The anonymous TypeReference subclass gives the
    // deserializer the target type ErrorResponse.
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        });

    // Only a substring is checked, so other wording around the phrase does not fail the test.
    Assert.assertTrue(errorResponse.message.contains("Invalid principal"));
  }

  @Test
  public void verifyError_InvalidRole_AddRoleForPrincipal() throws Throwable {

    // The principal is valid here and only the role name "Developer" is wrong, so the error comes
    // from the role check.
    Response response = rbacRestApi.addClusterRoleForPrincipal("User:Bob", "Developer",
        new MdsScope(Scope.kafkaClusterScope("StubMetadataClusterId"))).execute();

    Assert.assertNotNull(response);
    Assert.assertEquals(400, response.code());

    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        });

    Assert.assertTrue(errorResponse.message.contains("Invalid role name"));
  }


  @Test
  public void verifyError_InvalidResourceType_AddResourceBinding() throws Throwable {

    // A PREFIXED pattern with a resource type name the server does not know; principal and role
    // are valid.
    List<ResourcePattern> rps = Lists.newArrayList(
        new ResourcePattern("InvalidResourceType", "*", PatternType.PREFIXED));
    ResourcesRequest resourcesRequest = new ResourcesRequest(
        new MdsScope(Scope.kafkaClusterScope("StubMetadataClusterId")),
        rps);
    Response response = rbacRestApi.addRoleResourcesForPrincipal("User:Bob", "DeveloperRead", resourcesRequest).execute();

    Assert.assertNotNull(response);
    Assert.assertEquals(400, response.code());

    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        });

    Assert.assertTrue(errorResponse.message.contains("Invalid resource type"));
  }

  @Test
  public void verifyError_InvalidResourceType_Authorize() throws Throwable {

    // The same unknown type through the authorize endpoint, which is expected to report the same
    // "Invalid resource type" phrase as the binding endpoint.
    Action action = new Action(Scope.kafkaClusterScope("StubMetadataClusterId"),
        new ResourceType("InvalidResourceType"), "*", new Operation("Alter"));
    AuthorizeRequest authorizeRequest = new AuthorizeRequest("User:Bob", Lists.newArrayList(action));
    Response response = rbacRestApi.authorize(authorizeRequest).execute();

    Assert.assertNotNull(response);
    Assert.assertEquals(400, response.code());

    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        });

    Assert.assertTrue(errorResponse.message.contains("Invalid resource type"));
  }

  @Test
  public void verifyError_InvalidOperation_Authorize() throws Throwable {

    // A valid Topic type with an unknown operation name, so only the operation check can fail.
    Action action = new Action(Scope.kafkaClusterScope("StubMetadataClusterId"),
        new ResourceType("Topic"), "*", new Operation("No Such Operation"));
    AuthorizeRequest authorizeRequest = new AuthorizeRequest("User:Bob", Lists.newArrayList(action));
    Response response = rbacRestApi.authorize(authorizeRequest).execute();

    Assert.assertNotNull(response);
    Assert.assertEquals(400, response.code());

    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        });

    Assert.assertTrue(errorResponse.message.contains("Invalid operation"));
  }

  @Test
  public void verifyError_InvalidRoleResourceType_AddResourceBinding() throws Throwable {

    // This type name is expected to be known, but binding it to DeveloperRead is expected to be
    // refused, which gives a different message from an unknown type.
    List<ResourcePattern> rps = Lists.newArrayList(
        new ResourcePattern("ControlCenterBrokerMetrics", "*", PatternType.PREFIXED));
    ResourcesRequest resourcesRequest = new ResourcesRequest(
        new MdsScope(Scope.kafkaClusterScope("StubMetadataClusterId")),
        rps);
    Response response = rbacRestApi.addRoleResourcesForPrincipal("User:Bob", "DeveloperRead", resourcesRequest).execute();

    Assert.assertNotNull(response);
    Assert.assertEquals(400, response.code());

    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        });

    Assert.assertTrue(errorResponse.message.contains("Invalid role resource type binding"));
  }

  @Test
  public void verifyError_InvalidPatternType_AddResourceBinding() throws Throwable {

    // Topic is a valid type and only the pattern type differs from a normal binding; MATCH is
    // expected to be rejected.
    List<ResourcePattern> rps = Lists.newArrayList(
        new ResourcePattern("Topic", "*", PatternType.MATCH));
    ResourcesRequest resourcesRequest = new ResourcesRequest(
        new MdsScope(Scope.kafkaClusterScope("StubMetadataClusterId")),
        rps);
    Response response = rbacRestApi.addRoleResourcesForPrincipal("User:Bob", "DeveloperRead", resourcesRequest).execute();

    Assert.assertNotNull(response);
    Assert.assertEquals(400, response.code());

    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        });

    Assert.assertTrue(errorResponse.message.contains("Invalid pattern type"));
  }

  @Test
  public void verifyError_InvalidClusterIds_AddRoleForPrincipal() throws Throwable {

    // ROOT_SCOPE is expected to fail the check that a scope's clusters hold one or two cluster id
    // keys, per the expected message.
    Response response = rbacRestApi.addClusterRoleForPrincipal("User:Bob", "DeveloperRead",
        new MdsScope(Scope.ROOT_SCOPE)).execute();

    Assert.assertNotNull(response);
    Assert.assertEquals(400, response.code());

    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        });

    Assert.assertTrue(errorResponse.message.contains("clusters should only contain one or two cluster id keys"));
  }

}
