/*
 * Checks the HTTP Response each exception mapper builds, mostly by casting the entity to
 * ErrorResponse and asserting status, message, type, errorCode and errors. Mappers are created
 * once in setUp and kept in static fields. Both Kafka mappers take a RestConfig built from
 * RestConfig.baseConfigDef(), and the execution-exception mapper also receives the
 * uncaught-exception mapper. TestNG data providers feed table rows to the Jersey, Kafka and
 * Jackson tests, while the assertions come from JUnit's Assert. Non-Kafka mappers are expected to
 * leave errorCode and errors null, whereas the Kafka mappers must set errorCode and leave status
 * null.
 */
package io.confluent.rbacapi;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonEOFException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import io.confluent.rbacapi.errormappers.KafkaApiExceptionMapper;
import io.confluent.rbacapi.errormappers.KafkaExecutionExceptionMapper;
import io.confluent.rbacapi.errormappers.Mds400ExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonParseErrorMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonProcessingErrorMapper;
import io.confluent.rbacapi.errormappers.MdsUncaughtExceptionMapper;
import io.confluent.rbacapi.errormappers.TimeoutExceptionMapper;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rest.RestConfig;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAcceptableException;
import javax.ws.rs.NotAllowedException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.NotSupportedException;
import javax.ws.rs.core.Response;

import org.apache.kafka.common.errors.ApiException;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.BrokerNotAvailableException;
import org.apache.kafka.common.errors.UnknownServerException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.junit.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.MdsJsonUtil;

public class ExceptionMappersTest {

  private static MdsUncaughtExceptionMapper mdsUncaughtExceptionMapper;
  private static TimeoutExceptionMapper timeoutExceptionMapper;
  private static Mds400ExceptionMapper mds400ExceptionMapper;
  private static MdsJacksonProcessingErrorMapper mdsJacksonProcessingErrorMapper;
  private static MdsJacksonParseErrorMapper mdsJacksonParseErrorMapper;
  private static KafkaApiExceptionMapper kafkaApiExceptionMapper;
  private static KafkaExecutionExceptionMapper kafkaExecutionExceptionMapper;


  /**
   * Each Kafka mapper gets its own RestConfig from the base definition. Only the execution mapper
   * is given mdsUncaughtExceptionMapper, the same instance that testUncaughtException checks.
   */
  @BeforeClass
  public static void setUp() {
    mdsUncaughtExceptionMapper = new MdsUncaughtExceptionMapper();
    timeoutExceptionMapper = new TimeoutExceptionMapper();
    mds400ExceptionMapper = new Mds400ExceptionMapper();
    mdsJacksonParseErrorMapper = new MdsJacksonParseErrorMapper();
    mdsJacksonProcessingErrorMapper = new MdsJacksonProcessingErrorMapper();

    kafkaApiExceptionMapper = new KafkaApiExceptionMapper(new RestConfig(RestConfig.baseConfigDef()));

    kafkaExecutionExceptionMapper = new KafkaExecutionExceptionMapper(new RestConfig(RestConfig.baseConfigDef()),
        mdsUncaughtExceptionMapper);
  }

  @Test
  public void testTimeoutException() {
    // A bare TimeoutException maps to status 500 with message exactly "Server Timeout", a server
    // error rather than a 4xx.
    Response response = timeoutExceptionMapper.toResponse(new TimeoutException());

    Assert.assertNotNull(response);
    Assert.assertEquals(500L, response.getStatus());

    ErrorResponse errorResponse = (ErrorResponse) response.getEntity();
    Assert.assertEquals(500L, errorResponse.status.intValue());
    Assert.assertEquals("Server Timeout", errorResponse.message);

    Assert.assertNull("Kafka error_code should be null", errorResponse.errorCode);
    Assert.assertNull("errors sub array should be null", errorResponse.errors);

  }


  @Test
  public void testUncaughtException() {
    // Because the message must equal "Server Error", the exception's own text "Expected Test
    // Exception" does not appear in the response.
    Response response = mdsUncaughtExceptionMapper
        .toResponse(new RuntimeException("Expected Test Exception"));

    Assert.assertNotNull(response);
    Assert.assertEquals(500L, response.getStatus());

    ErrorResponse errorResponse = (ErrorResponse) response.getEntity();
    Assert.assertEquals(500L, errorResponse.status.intValue());
    Assert.assertEquals("Server Error", errorResponse.message);

    Assert.assertNull("Kafka error_code should be null", errorResponse.errorCode);
    Assert.assertNull("errors sub array should be null", errorResponse.errors);

  }

  /**
   * Each row holds a status, an expected message fragment and an exception. In
   * NotAllowedException("PANTS", new String[0]) the string is an allowed method, and in
   * NotAuthorizedException it is a challenge. The expected message for those two rows is therefore
   * the status reason phrase instead of "PANTS".
   */
  @DataProvider
  public static Object[][] jerseyExceptions() {
    return new Object[][]{
        // Status Code,           Message,                     Exception
        {Response.Status.BAD_REQUEST, "PANTS", new BadRequestException("PANTS")},
        {Response.Status.FORBIDDEN, "PANTS", new ForbiddenException("PANTS")},
        {Response.Status.NOT_ACCEPTABLE, "PANTS", new NotAcceptableException("PANTS")},
        {Response.Status.NOT_FOUND, "PANTS", new NotFoundException("PANTS")},
        {Response.Status.UNSUPPORTED_MEDIA_TYPE, "PANTS", new NotSupportedException("PANTS")},
        {Response.Status.METHOD_NOT_ALLOWED, "Method Not Allowed", new NotAllowedException("PANTS", new String[0])},
        {Response.Status.UNAUTHORIZED, "Unauthorized", new NotAuthorizedException("PANTS")},
    };
  }

  @Test(dataProvider = "jerseyExceptions")
  public void testJerseyExceptions(Response.Status expectedStatus,
                                   String expectedMessage,
                                   ClientErrorException exception) {

    // The status is checked on both the Response and the ErrorResponse entity, so the two must
    // agree; the message check only needs the fragment to be contained.
    Response response = mds400ExceptionMapper.toResponse(exception);
    Assert.assertNotNull(response);
    Assert.assertEquals(expectedStatus.getStatusCode(), response.getStatus());

    ErrorResponse errorResponse = (ErrorResponse) response.getEntity();
    Assert.assertEquals(expectedStatus.getStatusCode(), errorResponse.status.intValue());
    Assert.assertTrue(errorResponse.message.contains(expectedMessage));

    Assert.assertNull("Kafka error_code should be null", errorResponse.errorCode);
    Assert.assertNull("errors sub array should be null", errorResponse.errors);

  }



  /**
   * Each row holds an HTTP status, a Kafka error code, a message fragment and an exception. For
   * example, AuthenticationException maps to 401 with code 40101, and
   * UnknownTopicOrPartitionException maps to 404 with 40403. The first three digits of each code
   * repeat its HTTP status, so UnknownServerException is expected as 400 with 40002.
   */
  @DataProvider
  public static Object[][] kafkaApiExceptions() {
    return new Object[][]{
        // Status Code,           Error Code, Message,     Exception
        {Response.Status.UNAUTHORIZED, 40101, "PANTS", new AuthenticationException("PANTS")},
        {Response.Status.FORBIDDEN, 40301, "PANTS", new AuthorizationException("PANTS")},
        {Response.Status.SERVICE_UNAVAILABLE, 50302, "PANTS", new BrokerNotAvailableException("PANTS")},
        {Response.Status.BAD_REQUEST, 40002, "PANTS", new UnknownServerException("PANTS")},
        {Response.Status.NOT_FOUND, 40403, "PANTS", new UnknownTopicOrPartitionException("PANTS")},
    };
  }

  @Test(dataProvider = "kafkaApiExceptions")
  public void testKafkaApiExceptions(Response.Status expectedStatus,
                                     int expectedErrorCode,
                                     String expectedMessage,
                                     ApiException exception) throws IOException {

    Response response = kafkaApiExceptionMapper.toResponse(exception);
    Assert.assertNotNull(response);
    Assert.assertEquals(expectedStatus.getStatusCode(), response.getStatus());

    // The entity is not cast here; it is written as pretty JSON and read back as ErrorResponse, so
    // the assertions run on the serialised fields.
    String erorrJsonStr = MdsJsonUtil.toPrettyJson(response.getEntity());
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(erorrJsonStr,
        new TypeReference<ErrorResponse>() {});

    // TODO set status code or don't have it?
    Assert.assertNull("KafkaExceptionMapper does not set status_code, yet", errorResponse.status);
    Assert.assertTrue(errorResponse.message.contains(expectedMessage));

    // errorCode must be set, since a null there would throw NullPointerException from intValue()
    // rather than fail the comparison.
    Assert.assertEquals(expectedErrorCode, errorResponse.errorCode.intValue());
    Assert.assertNull("errors sub array should be null", errorResponse.errors);

  }

  @Test(dataProvider = "kafkaApiExceptions")
  public void testWrappedKafkaExecutionExceptions(Response.Status expectedStatus,
                                                  int expectedErrorCode,
                                                  String expectedMessage,
                                                  ApiException exception) throws IOException {

    // The Kafka exception becomes the cause of an ExecutionException whose own message is "Shoes".
    // Because this test reuses the unwrapped rows, the mapper must report the cause's status, code
    // and "PANTS" message.
    ExecutionException ee = new ExecutionException("Shoes", exception);
    Response response = kafkaExecutionExceptionMapper.toResponse(ee);
    Assert.assertNotNull(response);
    Assert.assertEquals(expectedStatus.getStatusCode(), response.getStatus());

    String errorJsonStr = MdsJsonUtil.toPrettyJson(response.getEntity());
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(errorJsonStr,
        new TypeReference<ErrorResponse>() {});

    // TODO set status code or don't have it?
    Assert.assertNull("KafkaExceptionMapper does not set status_code, yet", errorResponse.status);
    Assert.assertTrue(errorResponse.message.contains(expectedMessage));

    Assert.assertEquals(expectedErrorCode, errorResponse.errorCode.intValue());
    Assert.assertNull("errors sub array should be null", errorResponse.errors);

  }


  /**
   * Lets a data-provider row carry a deferred action, so the Jackson exception is thrown inside
   * the test's try block rather than while the provider builds its rows.
   */
  public interface JacksonThrower {
    void throwException() throws IOException;
  }

  /**
   * Each row holds a message fragment, the expected exception class name and a thrower. The second
   * row expects UnrecognizedPropertyException for 'PANTS' in Scope, so deserializeJavason must
   * accept single-quoted names. Of the three inputs, the first has a key with no colon, the second
   * an unknown property and the third lacks the closing brace.
   */
  @DataProvider
  public static Object[][] jacksonProcessingExceptions() {
    return new Object[][]{
        // Message,  Canonical Class Name, Exception
        {"PANTS", JsonParseException.class.getCanonicalName(),
         new JacksonThrower() {
           @Override
           public void throwException() throws IOException {
             MdsJsonUtil.deserializeJavason("{ 'PANTS' }", new TypeReference<Map>() {});
           }

         }},
        {"PANTS", UnrecognizedPropertyException.class.getCanonicalName(),
         new JacksonThrower() {
           @Override
           public void throwException() throws IOException {
             MdsJsonUtil.deserializeJavason("{ 'PANTS' : 'SHOES' }", new TypeReference<Scope>() {});
           }

         }},
        {"PANTS", JsonEOFException.class.getCanonicalName(),
         new JacksonThrower() {
           @Override
           public void throwException() throws IOException {
             MdsJsonUtil.deserializeJavason("{ 'PANTS' : 'SHOES'", new TypeReference<Scope>() {});
           }
         }},

        // TODO instantiate Conflict Exception
    };
  }

  @Test(dataProvider = "jacksonProcessingExceptions")
  public void testJacksonProcessingExceptions(String expectedMessage,
                                                  String expectedCanonicalClassName,
                                                  JacksonThrower jacksonThrower) {
    try {
      jacksonThrower.throwException();
    } catch (JsonProcessingException jpe) {
      // The class name is checked first, so each row proves which JsonProcessingException subtype
      // reached the mapper.
      Assert.assertEquals(expectedCanonicalClassName, jpe.getClass().getCanonicalName());

      // All three subtypes pass through the same processing mapper, which answers 400 with type
      // "JSON PROCESSING ERROR".
      Response response = mdsJacksonProcessingErrorMapper.toResponse(jpe);
      Assert.assertNotNull(response);
      Assert.assertEquals(400L, response.getStatus());

      ErrorResponse errorResponse = (ErrorResponse) response.getEntity();
      Assert.assertEquals(400L, errorResponse.status.intValue());
      Assert.assertTrue(errorResponse.message.contains(expectedMessage));
      Assert.assertEquals("JSON PROCESSING ERROR", errorResponse.type);

      Assert.assertNull("Kafka error_code should be null", errorResponse.errorCode);
      Assert.assertNull("errors sub array should be null", errorResponse.errors);
    } catch (IOException io1) {
      // JsonProcessingException is caught first, so only an IOException outside the Jackson
      // hierarchy reaches this branch.
      Assert.fail("Should not actually catch an IOException");
    }
  }

  // Jackson Parse Exception
  @Test
  public void testJacksonParseExceptions() {

    try {
      // The missing comma after the 'path' array makes the parser stop at 'clusters'. That yields
      // a JsonParseException whose message contains "Unexpected character".
      MdsJsonUtil.deserializeJavason("{ 'path' : [ 'a', 'b' ] 'clusters' : { 'kafka-cluster': 'aaa' } }", new TypeReference<Scope>() {});
    } catch (JsonParseException jpe) {
      Assert.assertEquals(JsonParseException.class.getCanonicalName(), jpe.getClass().getCanonicalName());

      // Unlike the processing mapper, the parse mapper labels the error "JSON PARSING ERROR",
      // still with status 400.
      Response response = mdsJacksonParseErrorMapper.toResponse(jpe);
      Assert.assertNotNull(response);
      Assert.assertEquals(400L, response.getStatus());

      ErrorResponse errorResponse = (ErrorResponse) response.getEntity();
      Assert.assertEquals(400L, errorResponse.status.intValue());
      Assert.assertTrue(errorResponse.message.contains("Unexpected character"));
      Assert.assertEquals("JSON PARSING ERROR", errorResponse.type);

      Assert.assertNull("Kafka error_code should be null", errorResponse.errorCode);
      Assert.assertNull("errors sub array should be null", errorResponse.errors);
    } catch (IOException io1) {
      Assert.fail("Should not actually catch an IOException");
    }
  }

}
