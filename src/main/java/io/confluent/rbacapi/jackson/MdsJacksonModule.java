package io.confluent.rbacapi.jackson;

import com.fasterxml.jackson.databind.module.SimpleModule;

import io.confluent.security.authorizer.utils.JsonMapper;

/**
 * The JSON of the MDS API's types that are not its own: Kafka principals and ACL types.
 */
public class MdsJacksonModule extends SimpleModule {

  public MdsJacksonModule() {
    super("MdsJacksonModule");
    JsonMapper.addKafkaTypes(this);
  }
}
