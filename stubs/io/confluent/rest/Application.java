// Stands in for Confluent's rest-utils Application: a REST app that registers its JAX-RS resources.
package io.confluent.rest;

import javax.ws.rs.core.Configurable;

public abstract class Application<T extends RestConfig> {

  private final T config;

  public Application(T config) {
    this.config = config;
  }

  public T getConfiguration() {
    return config;
  }

  /** Registers the app's resources, providers and features in the given (Jersey) configuration. */
  public abstract void setupResources(Configurable<?> config, T appConfig);
}
