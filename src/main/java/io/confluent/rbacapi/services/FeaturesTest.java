/*
 * Tests, with TestNG, that the feature maps exposed by MdsFeatures and FeaturesInfo reject
 * modification, that a config whose features and legend name the same keys deserializes, and that
 * a key present in only one of the two maps makes deserialization fail. The mismatch cases come
 * from a data provider, and the failure is expected as a Jackson ValueInstantiationException whose
 * cause is an IllegalArgumentException raised while building MdsFeatures.
 */
package io.confluent.rbacapi.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.exc.ValueInstantiationException;

import io.confluent.rbacapi.entities.FeaturesInfo;
import io.confluent.rbacapi.jackson.MdsObjectMapperProvider;

import java.util.HashMap;

import org.testng.Assert;
import org.testng.FileAssert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.MdsJsonUtil;

public class FeaturesTest {

  @Test(expectedExceptions = UnsupportedOperationException.class)
  public void mdsFeaturesAreUnmodifiable() {
    MdsFeatures mdsFeatures = MdsFeatures.loadBaselineFeatures(MdsObjectMapperProvider.getObjectMapper());
    // Passes only if the map returned by getFeatures throws on put; the key used does not matter.
    mdsFeatures.getFeatures().put("pants", true);
  }
  
  @Test(expectedExceptions = UnsupportedOperationException.class)
  public void mdsLegendIsUnmodifiable() {
    MdsFeatures mdsFeatures = MdsFeatures.loadBaselineFeatures(MdsObjectMapperProvider.getObjectMapper());
    mdsFeatures.getLegend().put("pants", "shoes");
  }

  @Test(expectedExceptions = UnsupportedOperationException.class)
  public void featuresInfoIsUnmodifiable() {
    // The test requires that even maps built from fresh mutable HashMaps come back read-only, so
    // the getter must not hand out the passed-in map unwrapped.
    FeaturesInfo featuresInfo = new FeaturesInfo(new HashMap<>(), new HashMap<>());
    featuresInfo.getFeatures().put("pants", true);
  }

  @Test(expectedExceptions = UnsupportedOperationException.class)
  public void featuresInfoLegendIsUnmodifiable() {
    FeaturesInfo featuresInfo = new FeaturesInfo(new HashMap<>(), new HashMap<>());
    featuresInfo.getLegend().put("pants", "shoes");
  }
  
  @Test
  public void testMinimalViableConfig() throws Exception {
    // Each of the three feature keys has a matching legend key, which is the pairing the mismatch
    // cases break; the text uses single quotes rather than standard JSON double quotes.
    final String minimalViableConfig =
        "{ 'features': {  'basic.auth.1.enabled' : false,  'token.generation.1.enabled' : false,"
            + "  'token.validation.1.enabled' : false},"
            + "'legend': {  'basic.auth.1.enabled' : 'Config controlled feature - description',"
            + "  'token.generation.1.enabled' : 'Config controlled feature - description',"
            + "  'token.validation.1.enabled' : 'tokensConfig controlled feature - description'} }";

    // The test passes as long as deserialization throws nothing; the resulting object is not
    // inspected.
    MdsFeatures mdsFeatures =
        MdsJsonUtil.deserializeJavason(minimalViableConfig,new TypeReference<MdsFeatures>() {});
   }

  @DataProvider
  public static Object[][] mismatchedFeaturesAndLegend() {
    // Each row is a case name and a config; the first adds a feature key with no legend entry, the
    // second a legend key with no feature.
    final Object[][] testCases = new Object[][] {
        {"extra key in feature",
          "{ 'features': {  'pants.1.enabled' : false,  'basic.auth.1.enabled' : false," 
          + "  'token.generation.1.enabled' : false,"
          + "  'token.validation.1.enabled' : false},"
          + "'legend': {  'basic.auth.1.enabled' : 'Config controlled feature - description',"
          + "  'token.generation.1.enabled' : 'Config controlled feature - description',"
          + "  'token.validation.1.enabled' : 'tokensConfig controlled feature - description'} }"
      },
      {"extra key in legend",
          "{ 'features': {  'basic.auth.1.enabled' : false,"
          + "  'token.generation.1.enabled' : false,"
          + "  'token.validation.1.enabled' : false},"
          + "'legend': {  'pants.1.enabled' : 'text',"
          + "  'basic.auth.1.enabled' : 'Config controlled feature - description',"
          + "  'token.generation.1.enabled' : 'Config controlled feature - description',"
          + "  'token.validation.1.enabled' : 'Config controlled feature - description'} }"
      }
    };
    return testCases;
  }

  @Test(dataProvider = "mismatchedFeaturesAndLegend")
  public void testMismatchBetweenFeaturesAndLegend(String testName, String config) throws Exception {
    try {
      MdsFeatures mdsFeatures =
          MdsJsonUtil.deserializeJavason(config, new TypeReference<MdsFeatures>() {});
      // Reached only if deserialization succeeds; the AssertionError it throws is not a
      // ValueInstantiationException, so it escapes the catch and fails the test.
      FileAssert.fail();
    } catch (ValueInstantiationException vie) {
      // Jackson wraps an exception thrown while constructing the object, so the cause is checked
      // to confirm the failure is an IllegalArgumentException rather than some other instantiation
      // error.
      Assert.assertTrue(vie.getCause() instanceof IllegalArgumentException);
    }
  }
}
