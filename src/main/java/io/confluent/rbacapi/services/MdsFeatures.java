/*
 * Builds a map of named on/off features, each paired with a legend text, from a JSON classpath
 * resource read through Jackson, and writes it back out with features before legend. The
 * constructor requires both maps to have the same keys and copies them into sorted maps, so output
 * comes in key order. After loading, the features map stays mutable so the mark methods can set
 * entries to true; both getters return read-only views.
 */
package io.confluent.rbacapi.services;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The features of this MDS, on or off, each with a description in the legend. The baseline comes
 * from {@link #BASELINE_FEATURES_RESOURCE}; the features that depend on the configuration are
 * switched on by the mark methods.
 */
@JsonPropertyOrder({"features", "legend"})
public class MdsFeatures {

  // Looked up through the class loader, so the name is relative to the classpath root.
  public static final String BASELINE_FEATURES_RESOURCE = "mds_baseline_features.json";

  // The keys that the mark methods set to true.
  static final String BASIC_AUTH = "basic.auth.1.enabled";
  static final String TOKEN_GENERATION = "token.generation.1.enabled";
  static final String TOKEN_VALIDATION = "token.validation.1.enabled";

  // A private sorted copy of the constructor argument; only the mark methods change it.
  private final Map<String, Boolean> features;
  private final Map<String, String> legend;

  @JsonCreator
  public MdsFeatures(@JsonProperty("features") Map<String, Boolean> features,
                     @JsonProperty("legend") Map<String, String> legend) {
    // Rejects a null map and any key present in one map but not the other; for example, features
    // {a, b} with legend {a} fails, and the message lists both key sets.
    if (features == null || legend == null || !features.keySet().equals(legend.keySet())) {
      throw new IllegalArgumentException("Each feature needs a legend entry and each legend "
          + "entry a feature: features " + (features == null ? null : features.keySet())
          + ", legend " + (legend == null ? null : legend.keySet()));
    }
    this.features = new TreeMap<>(features);
    // The legend never changes after construction, so it is wrapped once here and returned as is
    // by its getter.
    this.legend = Collections.unmodifiableMap(new TreeMap<>(legend));
  }

  public static MdsFeatures loadBaselineFeatures(ObjectMapper objectMapper) {
    try (InputStream in = MdsFeatures.class.getClassLoader()
        .getResourceAsStream(BASELINE_FEATURES_RESOURCE)) {
      // getResourceAsStream returns null instead of throwing for a missing resource, so that case
      // becomes an IOException and is reported the same way as a read failure.
      if (in == null) {
        throw new IOException("Resource not found: " + BASELINE_FEATURES_RESOURCE);
      }
      return objectMapper.readValue(in, MdsFeatures.class);
    } catch (IOException e) {
      // Wraps a missing resource, a read error and a JSON mapping error alike in an unchecked
      // exception.
      throw new UncheckedIOException("Could not load the MDS features", e);
    }
  }

  @JsonProperty
  public Map<String, Boolean> getFeatures() {
    // A live view: values set later by the mark methods show through it.
    return Collections.unmodifiableMap(features);
  }

  @JsonProperty
  public Map<String, String> getLegend() {
    return legend;
  }

  public void markBasicAuthEnabled() {
    // put replaces a false value from the baseline, or adds the key if the baseline lacks it.
    features.put(BASIC_AUTH, true);
  }

  public void markTokenGenerationEnabled() {
    features.put(TOKEN_GENERATION, true);
  }

  public void markTokenValidationEnabled() {
    features.put(TOKEN_VALIDATION, true);
  }
}
