/*
 * One result for each action, in the order the actions were given.
 */
package io.confluent.security.authorizer;

public enum AuthorizeResult {
  ALLOWED,
  DENIED
}
