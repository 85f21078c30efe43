/*
 * Sends JSON requests to the MDS, rotating through the configured base URLs. The constructor
 * parses the comma-separated URL list, builds the Authorization header and reads the two timeouts.
 * When a keystore or truststore is set, it also builds an SSLContext. send serializes the body
 * once, then retries across the URLs on I/O failure until the overall deadline passes. A non-2xx
 * status ends the loop at once with a RestClientException built from the error body, so only
 * network failures move on to the next URL.
 */
package io.confluent.security.auth.client.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.jackson.MdsObjectMapperProvider;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders;
import io.confluent.security.auth.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.errors.TimeoutException;

/**
 * Calls the MDS at its bootstrap URLs ({@code confluent.metadata.bootstrap.server.urls}), trying
 * the next URL when one does not answer, until {@code confluent.metadata.request.timeout.ms}.
 * Credentials come from {@link BuiltInAuthProviders}; HTTPS uses the {@code ssl.*} keystore and
 * truststore settings, unprefixed or prefixed with {@code confluent.metadata.}.
 */
public class RestClient {

  public static final String PREFIX = "confluent.metadata.";
  public static final String BOOTSTRAP_SERVER_URLS_CONFIG = PREFIX + "bootstrap.server.urls";
  public static final String REQUEST_TIMEOUT_MS_CONFIG = PREFIX + "request.timeout.ms";
  public static final String HTTP_REQUEST_TIMEOUT_MS_CONFIG = PREFIX + "http.request.timeout.ms";
  /**
   * The total budget for one send, across all URLs and retries.
   */
  private static final long DEFAULT_REQUEST_TIMEOUT_MS = 30000;
  /**
   * The cap for a single HTTP attempt; it is also used as the connect timeout.
   */
  private static final long DEFAULT_HTTP_REQUEST_TIMEOUT_MS = 10000;

  private final ObjectMapper mapper = MdsObjectMapperProvider.getObjectMapper();
  /**
   * Base URLs with at most one trailing slash removed, so that appending a path that begins with /
   * yields a single slash.
   */
  private final List<String> urls = new ArrayList<>();
  private final String authorization;
  private final long requestTimeoutMs;
  private final Duration httpRequestTimeout;
  private final HttpClient httpClient;

  public RestClient(Map<String, ?> configs) {
    Object bootstrap = configs.get(BOOTSTRAP_SERVER_URLS_CONFIG);
    if (bootstrap == null || bootstrap.toString().trim().isEmpty()) {
      throw new ConfigException(BOOTSTRAP_SERVER_URLS_CONFIG, bootstrap, "MDS URLs are required");
    }
    for (String url : bootstrap.toString().split("\\s*,\\s*")) {
      urls.add(url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
    }
    authorization = BuiltInAuthProviders.authorizationHeader(configs);
    requestTimeoutMs = millis(configs, REQUEST_TIMEOUT_MS_CONFIG, DEFAULT_REQUEST_TIMEOUT_MS);
    httpRequestTimeout = Duration.ofMillis(
        millis(configs, HTTP_REQUEST_TIMEOUT_MS_CONFIG, DEFAULT_HTTP_REQUEST_TIMEOUT_MS));
    // HTTP/1.1 is forced, and connecting may take as long as one whole request.
    HttpClient.Builder builder = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(httpRequestTimeout);
    // Without a keystore or truststore location, the client keeps the JDK default SSL context.
    if (sslValue(configs, "keystore.location") != null
        || sslValue(configs, "truststore.location") != null) {
      builder.sslContext(sslContext(configs));
    }
    httpClient = builder.build();
  }

  /**
   * Sends the body as JSON and reads the JSON response. An error status is thrown as a
   * RestClientException; when no URL answers in time, a TimeoutException.
   */
  public <T> T send(String method, String path, Object body, TypeReference<T> responseType)
      throws RestClientException {
    String json;
    try {
      json = mapper.writeValueAsString(body);
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot write the request as JSON", e);
    }
    long deadline = System.currentTimeMillis() + requestTimeoutMs;
    IOException failure = null;
    // The i == 0 test guarantees one attempt even when the request timeout is zero or negative.
    // With URLs a and b, attempt i goes to urls[i % 2], so the order is a, b, a, b, and so on
    // until the deadline.
    for (int i = 0; i == 0 || System.currentTimeMillis() < deadline; i++) {
      // Each attempt waits for the smaller of the per-request timeout and the time left, never
      // less than 1 ms, because HttpRequest rejects a zero timeout. With 30000 ms in total and
      // 10000 ms per request, an attempt started at 25000 ms gets 5000 ms.
      long remaining = Math.max(1, deadline - System.currentTimeMillis());
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(urls.get(i % urls.size())
              + path))
          .timeout(httpRequestTimeout.compareTo(Duration.ofMillis(remaining)) < 0
              ? httpRequestTimeout : Duration.ofMillis(remaining))
          .header("Content-Type", "application/json")
          .header("Accept", "application/json")
          .method(method, HttpRequest.BodyPublishers.ofString(json));
      if (authorization != null) {
        request.header("Authorization", authorization);
      }
      HttpResponse<String> response;
      try {
        response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
      } catch (IOException e) {
        // Only I/O failures are retried. The last one is kept for the timeout message, and the
        // loop moves to the next URL with no pause.
        failure = e;
        continue;
      } catch (InterruptedException e) {
        // Restores the interrupt flag before rethrowing it as Kafka's unchecked
        // InterruptException.
        Thread.currentThread().interrupt();
        throw new org.apache.kafka.common.errors.InterruptException(e);
      }
      // Integer division means any status from 200 to 299 succeeds. Every 3xx, 4xx and 5xx status
      // throws without trying another URL.
      if (response.statusCode() / 100 != 2) {
        throw error(response);
      }
      try {
        return mapper.readValue(response.body(), responseType);
      } catch (IOException e) {
        // A 2xx body that does not fit the response type is reported under the success status
        // code.
        throw new RestClientException("Cannot read the response of " + path + ": " + e,
            response.statusCode());
      }
    }
    // Reached only after at least one attempt failed with IOException and the deadline passed, so
    // failure holds the last such exception.
    throw new TimeoutException("No MDS at " + urls + " answered " + method + " " + path
        + " within " + requestTimeoutMs + " ms: " + failure);
  }

  /**
   * Prefers the error_code and message fields of a JSON body, while a non-JSON body keeps the HTTP
   * status and the raw text. Example: status 403 with {"error_code":40301,"message":"denied"}
   * yields code 40301 and message "denied". The null checks cover a parser that returns no tree
   * for an empty body.
   */
  private RestClientException error(HttpResponse<String> response) {
    int errorCode = response.statusCode();
    String message = response.body();
    try {
      JsonNode body = mapper.readTree(response.body());
      if (body != null && body.hasNonNull("error_code")) {
        errorCode = body.get("error_code").asInt();
      }
      if (body != null && body.hasNonNull("message")) {
        message = body.get("message").asText();
      }
    } catch (IOException e) {
      // not a JSON error body: keep the text
    }
    return new RestClientException(message, errorCode);
  }

  private static long millis(Map<String, ?> configs, String name, long defaultValue) {
    Object value = configs.get(name);
    // A missing value takes the default; text that is not a whole number throws
    // NumberFormatException.
    return value == null ? defaultValue : Long.parseLong(value.toString().trim());
  }

  /**
   * The unprefixed ssl.* key wins over confluent.metadata.ssl.*, and an empty value counts as
   * unset.
   */
  private static String sslValue(Map<String, ?> configs, String name) {
    Object value = configs.get("ssl." + name);
    if (value == null) {
      value = configs.get(PREFIX + "ssl." + name);
    }
    return value == null || value.toString().isEmpty() ? null : value.toString();
  }

  /**
   * A missing keystore or truststore leaves that side null, so SSLContext.init uses the JDK
   * default for it.
   */
  private static SSLContext sslContext(Map<String, ?> configs) {
    try {
      KeyManagerFactory keyManagers = null;
      String keystore = sslValue(configs, "keystore.location");
      if (keystore != null) {
        String password = sslValue(configs, "keystore.password");
        String keyPassword = sslValue(configs, "key.password");
        keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key password falls back to the keystore password when it is not set.
        keyManagers.init(keyStore(keystore, sslValue(configs, "keystore.type"), password),
            (keyPassword != null ? keyPassword : password).toCharArray());
      }
      TrustManagerFactory trustManagers = null;
      String truststore = sslValue(configs, "truststore.location");
      if (truststore != null) {
        trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keyStore(truststore, sslValue(configs, "truststore.type"),
            sslValue(configs, "truststore.password")));
      }
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keyManagers == null ? null : keyManagers.getKeyManagers(),
          trustManagers == null ? null : trustManagers.getTrustManagers(), null);
      return context;
    } catch (GeneralSecurityException | IOException e) {
      // Bad files, passwords or store types surface as a ConfigException while the client is being
      // built.
      throw new ConfigException("Invalid SSL settings of the MDS client: " + e);
    }
  }

  private static KeyStore keyStore(String path, String type, String password)
      throws GeneralSecurityException, IOException {
    // The store type defaults to JKS. A null password loads the store without checking its
    // integrity.
    KeyStore store = KeyStore.getInstance(type == null ? "JKS" : type);
    try (InputStream in = Files.newInputStream(Paths.get(path))) {
      store.load(in, password == null ? null : password.toCharArray());
    }
    return store;
  }
}
