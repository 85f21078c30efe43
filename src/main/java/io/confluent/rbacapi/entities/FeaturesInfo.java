/*
 * Holds feature flags and their descriptions as read-only maps copied into key order, so JSON
 * lists keys alphabetically, with features before legend.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The features of the MDS, on or off, and a description of each, sorted by name.
 */
@JsonPropertyOrder({"features", "legend"})
public class FeaturesInfo {

  private final Map<String, Boolean> features;
  private final Map<String, String> legend;

  @JsonCreator
  public FeaturesInfo(@JsonProperty("features") Map<String, Boolean> features,
                      @JsonProperty("legend") Map<String, String> legend) {
    // Copying into a TreeMap sorts by key and detaches the result from the caller's map; a null
    // map or a null key throws here.
    this.features = Collections.unmodifiableMap(new TreeMap<>(features));
    this.legend = Collections.unmodifiableMap(new TreeMap<>(legend));
  }

  @JsonProperty
  public Map<String, Boolean> getFeatures() {
    return features;
  }

  @JsonProperty
  public Map<String, String> getLegend() {
    return legend;
  }
}
