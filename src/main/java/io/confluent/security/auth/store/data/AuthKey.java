package io.confluent.security.auth.store.data;

/**
 * Key of an entry in the metadata store.
 */
public abstract class AuthKey {
}
