package io.confluent.rbacapi.entities;

/**
 * How clients connect to a registered cluster.
 */
public enum Protocol {
  SASL_PLAINTEXT,
  SASL_SSL,
  HTTP,
  HTTPS
}
