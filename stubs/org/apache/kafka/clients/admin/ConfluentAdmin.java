// Stand-in for Confluent's ConfluentAdmin: the admin client of Confluent Server, here with
// nothing beyond Kafka's Admin that the project calls.
package org.apache.kafka.clients.admin;

public interface ConfluentAdmin extends Admin {
}
