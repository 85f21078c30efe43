package io.confluent.rbacapi.retrofit.v1;

import io.confluent.rbacapi.jackson.MdsObjectMapperProvider;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Clients of the MDS REST API 1.0, without credentials, with Basic credentials or with a token.
 */
public final class V1RbacRetrofitFactory {

  private V1RbacRetrofitFactory() {
  }

  public static V1RbacRestApi build(String baseUrl) {
    return build(baseUrl, null);
  }

  public static V1RbacRestApi build(String host, int port) {
    return build(host + ":" + port);
  }

  /**
   * The one string serves as both user and password: "admin" yields the credentials "admin:admin".
   */
  public static V1RbacRestApi build(String host, int port, String userAndPassword) {
    return build(host, port, userAndPassword, userAndPassword);
  }

  public static V1RbacRestApi build(String host, int port, String user, String password) {
    return build(host + ":" + port, basicAuthorization(user, password));
  }

  public static V1RbacRestApi buildWithToken(String host, int port, String token) {
    return build(host + ":" + port, "Bearer " + token);
  }

  private static V1RbacRestApi build(String baseUrl, String authorization) {
    return retrofit(baseUrl, authorization).create(V1RbacRestApi.class);
  }

  /**
   * The Authorization header value of Basic credentials.
   */
  public static String basicAuthorization(String user, String password) {
    // Basic credentials are the Base64 of the UTF-8 bytes of "user:password"; for user "a" and
    // password "b" this gives "Basic YTpi".
    return "Basic " + Base64.getEncoder()
        .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * A Retrofit for the MDS at the base URL that sends the given Authorization header, if any.
   */
  public static Retrofit retrofit(String baseUrl, String authorization) {
    OkHttpClient.Builder client = new OkHttpClient.Builder();
    // A null authorization means no interceptor is added, so requests go out without an
    // Authorization header.
    if (authorization != null) {
      // The interceptor sets the header on every request, replacing any Authorization value
      // already on it.
      client.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
          .header("Authorization", authorization).build()));
    }
    // Retrofit tries converters in the order added, so plain string bodies go through the scalars
    // converter before Jackson sees them.
    return new Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client.build())
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(JacksonConverterFactory.create(MdsObjectMapperProvider.getObjectMapper()))
        .build();
  }
}
