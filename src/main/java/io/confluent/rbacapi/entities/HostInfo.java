/*
 * A host and port pair of a registered cluster, read from and written as JSON. Equality uses both
 * fields, so host lists compare by value.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class HostInfo {

  private final String host;
  private final int port;

  /**
   * No range is checked, so a port of 0 or a negative port is kept as given.
   */
  @JsonCreator
  public HostInfo(@JsonProperty("host") String host, @JsonProperty("port") int port) {
    this.host = host;
    this.port = port;
  }

  @JsonProperty
  public String getHost() {
    return host;
  }

  @JsonProperty
  public int getPort() {
    return port;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof HostInfo)) {
      return false;
    }
    HostInfo that = (HostInfo) o;
    return port == that.port && Objects.equals(host, that.host);
  }

  @Override
  public int hashCode() {
    return Objects.hash(host, port);
  }

  @Override
  public String toString() {
    return "HostInfo{host='" + host + "', port=" + port + "}";
  }
}
