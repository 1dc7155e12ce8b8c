/*
 * Builds the Kafka source and sink for the job from the parsed argument map, both reading and
 * writing plain strings. The consumer needs bootstrap.servers and group.id and fails fast when
 * either is blank. The producer reads only bootstrap.servers and encodes each string as UTF-8
 * bytes.
 */
package util;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.common.serialization.SimpleStringSchema;
import org.apache.flink.streaming.connectors.kafka.FlinkKafkaConsumer;
import org.apache.flink.streaming.connectors.kafka.FlinkKafkaProducer;

public class KafkaUtil {

    /**
     * These key names are both looked up in the argument map and written into the Kafka client
     * properties, so callers must pass arguments under exactly these keys.
     */
    public static final String BOOTSTRAP_SERVERS = "bootstrap.servers";
    public static final String GROUP_ID = "group.id";
    private static final String AUTO_OFFSET_RESET = "auto.offset.reset";

    public static FlinkKafkaConsumer<String> createConsumer(String topic, Map<String, String> propertiesMap) {

        String bootstrapServersAddress = propertiesMap.get(BOOTSTRAP_SERVERS);
        // Blank covers null, empty and whitespace-only values, so a missing key fails here as
        // well.
        if (StringUtils.isBlank(bootstrapServersAddress)) {
            throw new RuntimeException("bootstrap.services empty");
        }

        String groupId = propertiesMap.get(GROUP_ID);
        if (StringUtils.isBlank(groupId)) {
            throw new RuntimeException("group.id is empty");
        }

        Properties properties = new Properties();
        properties.setProperty(BOOTSTRAP_SERVERS, bootstrapServersAddress);
        properties.setProperty(GROUP_ID, groupId);
        // Used only when the group has no committed offset for a partition, in which case reading
        // starts from that partition's oldest record.
        properties.setProperty(AUTO_OFFSET_RESET, "earliest");
        FlinkKafkaConsumer<String> consumer = new FlinkKafkaConsumer<String>(
                topic,
                new SimpleStringSchema(),
                properties
        );
        //消费者从每个分区已提交的偏移量开始消费, 没有已提交的偏移量时按auto.offset.reset处理
        consumer.setStartFromGroupOffsets();
        return consumer;
    }

    public static FlinkKafkaProducer<String> createProducer(String topic, Map<String, String> propertiesMap) {
        String bootstrapServersAddress = propertiesMap.get(BOOTSTRAP_SERVERS);
        // No check is done here, so the bootstrap address is passed on as found in the map.
        return new FlinkKafkaProducer<String>(
                bootstrapServersAddress,
                topic,
                element -> element.getBytes(StandardCharsets.UTF_8)
        );
    }
}
