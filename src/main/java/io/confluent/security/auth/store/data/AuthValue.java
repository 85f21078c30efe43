package io.confluent.security.auth.store.data;

/**
 * Value of an entry in the metadata store.
 */
public abstract class AuthValue {
}
