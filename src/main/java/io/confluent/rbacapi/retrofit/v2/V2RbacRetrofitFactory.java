/*
 * Builds v2alpha1 clients by reusing the Retrofit setup of the API 1.0 factory for the address
 * "host:port". An Authorization header value is passed along to it: null for no credentials, Basic
 * credentials, or a Bearer token.
 */
package io.confluent.rbacapi.retrofit.v2;

import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;

/**
 * Clients of the MDS REST API v2alpha1, without credentials, with Basic credentials or with a
 * token.
 */
public final class V2RbacRetrofitFactory {

  private V2RbacRetrofitFactory() {
  }

  public static V2RbacRestApi build(String host, int port) {
    // Null authorization means requests carry no credentials.
    return create(host, port, null);
  }

  public static V2RbacRestApi build(String host, int port, String userAndPassword) {
    // The single string is used as both the user name and the password.
    return build(host, port, userAndPassword, userAndPassword);
  }

  public static V2RbacRestApi build(String host, int port, String user, String password) {
    return create(host, port, V1RbacRetrofitFactory.basicAuthorization(user, password));
  }

  public static V2RbacRestApi buildWithToken(String host, int port, String token) {
    // The token is sent as given, after the Bearer scheme and one space.
    return create(host, port, "Bearer " + token);
  }

  private static V2RbacRestApi create(String host, int port, String authorization) {
    // The v1 factory's Retrofit builder is used, so both API versions share its setup; only the
    // interface created differs.
    return V1RbacRetrofitFactory.retrofit(host + ":" + port, authorization)
        .create(V2RbacRestApi.class);
  }
}
