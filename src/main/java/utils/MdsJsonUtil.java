package utils;

import com.bazaarvoice.jolt.JsonUtil;
import com.bazaarvoice.jolt.JsonUtilImpl;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import io.confluent.rbacapi.jackson.MdsObjectMapperProvider;

import java.io.IOException;

public class MdsJsonUtil {

  /**
   * One shared mapper; the Jolt util and the pretty writer are built from it, so all output uses
   * the same MDS settings.
   */
  private static final ObjectMapper om = MdsObjectMapperProvider.getObjectMapper();
  private static final ObjectWriter prettyPrintWriter = om.writerWithDefaultPrettyPrinter();
  public static final JsonUtil joltJsonUtil = new JsonUtilImpl(om);

  /**
   * json is semantically indicate to a specific structure of data
   * @param input json text
   * @param typeReference <code>
   *                      new TypeReference<Map<String, List<String>>>() {}</code>
   * @param <T> Type to parse into
   * @return the objects desired to continue working with
   */
  public static <T> T deserializeJson(String input, TypeReference<T> typeReference) throws IOException {
    return om.readValue(input, typeReference);
  }

  /**
   * javascon: allows json - type structures to use single-quotes instead of double-quotes
   * cleaner format and thus easy to read for and keep track of
   *
   * WARNING: This is meant for CONSTANTS ONLY
   *   Do not enable for cases where string/char data formats are not known
   *   or the determination will breakdown when hit something like "Sunday's Billing Report"
   *
   * @param input <code>
   *              '{"one":['uno', 'ichi'], "two":['dos', 'ni']}</code>
   * @param typeReference <code>
   *                      new TypeReference<Map<String, List<String>>>() {}</code>
   * @param <T> Type to parse into
   * @return the objects desired to continue working with
   */
  public static <T> T deserializeJavason(String input, TypeReference<T> typeReference) throws IOException {
    // Every single quote becomes a double quote, e.g. {'a':'b'} becomes {"a":"b"}; input already
    // using double quotes is unchanged. getBytes uses the platform default charset.
    return om.readValue(input.replace("'", "\"").getBytes(), typeReference);
  }

  /**
   * Explicit conversion of an object to an single-line json string
   * @param o the object to convert
   * @return json string
   */
  public static String toJson(Object o) throws JsonProcessingException {
    return om.writeValueAsString(o);
  }

  /**
   * Explicit conversion of an object to an multi-line formatted json string
   * @param o the object to convert
   * @return multiline json string
   */
  public static String toPrettyJson(Object o) throws JsonProcessingException {
    return prettyPrintWriter.writeValueAsString(o);
  }
}
