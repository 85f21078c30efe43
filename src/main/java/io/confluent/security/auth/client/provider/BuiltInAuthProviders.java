/*
 * Turns the client config into the value of an HTTP Authorization header. authorizationHeader
 * checks that the HTTP provider names BASIC and that the Basic provider names USER_INFO, then
 * Base64-encodes the user info as a Basic credential. RestClient calls it once, while it is being
 * built. An unknown provider name, or user info without a colon, stops construction with a
 * ConfigException.
 */
package io.confluent.security.auth.client.provider;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;

/**
 * The credentials a client of the MDS sends, by provider name.
 */
public final class BuiltInAuthProviders {

  public static final String HTTP_AUTH_CREDENTIALS_PROVIDER_CONFIG =
      "confluent.metadata.http.auth.credentials.provider";
  public static final String BASIC_AUTH_CREDENTIALS_PROVIDER_CONFIG =
      "confluent.metadata.basic.auth.credentials.provider";
  public static final String BASIC_AUTH_USER_INFO_CONFIG = "confluent.metadata.basic.auth.user.info";

  /** How requests are authenticated. */
  public enum HttpCredentialProviders {
    BASIC
  }

  /** Where Basic credentials come from: USER_INFO is {@code user:password} in the config. */
  public enum BasicAuthCredentialProviders {
    USER_INFO
  }

  private BuiltInAuthProviders() {
  }

  /** The Authorization header the config asks for, or null when it names no provider. */
  public static String authorizationHeader(Map<String, ?> configs) {
    Object httpProvider = configs.get(HTTP_AUTH_CREDENTIALS_PROVIDER_CONFIG);
    // An absent or empty provider means requests carry no credentials.
    if (httpProvider == null || httpProvider.toString().isEmpty()) {
      return null;
    }
    valueOf(HttpCredentialProviders.class, HTTP_AUTH_CREDENTIALS_PROVIDER_CONFIG, httpProvider);
    Object basicProvider = configs.get(BASIC_AUTH_CREDENTIALS_PROVIDER_CONFIG);
    // An unset Basic provider defaults to USER_INFO, the only constant, so it passes the check.
    valueOf(BasicAuthCredentialProviders.class, BASIC_AUTH_CREDENTIALS_PROVIDER_CONFIG,
        basicProvider == null ? BasicAuthCredentialProviders.USER_INFO : basicProvider);
    Object userInfo = configs.get(BASIC_AUTH_USER_INFO_CONFIG);
    // Only the presence of a colon is checked, so "user:" with an empty password is accepted.
    if (userInfo == null || !userInfo.toString().contains(":")) {
      throw new ConfigException(BASIC_AUTH_USER_INFO_CONFIG, null,
          "Basic credentials must be given as user:password");
    }
    // Example: user info u:p becomes "Basic dTpw".
    return "Basic " + Base64.getEncoder()
        .encodeToString(userInfo.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static <E extends Enum<E>> void valueOf(Class<E> type, String config, Object value) {
    try {
      // Enum.valueOf matches names exactly and is case-sensitive, so "basic" is rejected.
      Enum.valueOf(type, value.toString());
    } catch (IllegalArgumentException e) {
      throw new ConfigException(config, value, "Unknown credentials provider");
    }
  }
}
