package io.confluent.rbacapi.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The object mapper of the MDS API, on the server and in its clients.
 */
public final class MdsObjectMapperProvider {

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
      .registerModule(new MdsJacksonModule());

  private MdsObjectMapperProvider() {
  }

  public static ObjectMapper getObjectMapper() {
    return OBJECT_MAPPER;
  }
}
