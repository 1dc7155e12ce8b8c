/*
 * Runs the streaming job end to end against a real broker and checks its argument handling. The
 * job test writes five JSON records into the input topic, starts Main on a background thread with
 * a RocksDB-backed environment, then reads the output topic until it finds this run's two results
 * or two minutes pass. Results are told apart from earlier runs' results by a random suffix on the
 * camera codes. The context environment must be installed before Main starts and reset afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.DeploymentOptions;
import org.apache.flink.configuration.StateBackendOptions;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

import pojo.CameraDataOutDto;

import util.DateUtil;
import util.JsonUtil;

/**
 * The stream job test needs the broker that stubs/kafka/start runs on localhost:9092.
 */
class MainTest {

    private static final String BROKER = "localhost:9092";

    @Test
    void missingBrokerOrGroupStopsTheJob() {
        // The expected messages are compared character for character, so they must stay in step
        // with the text Main throws.
        RuntimeException noBroker = assertThrows(RuntimeException.class, () -> Main.main(new String[]{"--group.id", "g"}));
        assertEquals("bootstrap.services empty", noBroker.getMessage());
        RuntimeException noGroup = assertThrows(RuntimeException.class, () -> Main.main(new String[]{"--bootstrap.servers", BROKER}));
        assertEquals("group.id is empty", noGroup.getMessage());
    }

    @Test
    void streamJobWritesOneResultPerCameraAndWindow() throws Exception {
        // Suffixing each camera code and the group id with this value keeps this run's records,
        // results and consumer offsets apart from those of earlier runs.
        String run = UUID.randomUUID().toString();
        Properties properties = new Properties();
        properties.setProperty("bootstrap.servers", BROKER);
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(properties, new StringSerializer(), new StringSerializer());
             KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties, new StringDeserializer(), new StringDeserializer())) {
            // Earlier runs' records stay in the input topic and move the watermark, so each run takes
            // a window after theirs, chosen by how many records the topic holds.
            TopicPartition input = new TopicPartition(Main.CONSUMER_TOPIC, 0);
            long held = consumer.endOffsets(List.of(input)).get(input);
            // Each run adds five records, so ten minutes per held record always lands after
            // earlier runs' windows. The offset is a multiple of five minutes, so the window
            // starts on a five-minute boundary and the expected bucket time is exactly this value.
            LocalDateTime window = LocalDateTime.of(2030, 1, 1, 0, 0).plusMinutes(10 * held);
            send(producer, "A-" + run, window.plusMinutes(1), "60.0", 3);
            send(producer, "A-" + run, window.plusMinutes(2), "70.5", 3);
            // The job still counts this record but leaves it out of the average: the expected
            // count is 3 and the expected average is (60 + 70.5) / 2 = 65.25.
            send(producer, "A-" + run, window.plusMinutes(3), "200.0", 3);
            send(producer, "B-" + run, window.plusMinutes(4), "40.0", 5);
            // Moves the event time 30 s past the window's end, so the window closes.
            send(producer, "C-" + run, window.plusMinutes(6), "50.0", 5);

            // Keeps the window state in RocksDB, as a cluster with a disk-backed state backend does,
            // so every accumulator is serialized and read back.
            Configuration configuration = new Configuration();
            configuration.set(StateBackendOptions.STATE_BACKEND, "rocksdb");
            configuration.set(DeploymentOptions.TARGET, "local");
            configuration.set(DeploymentOptions.ATTACHED, true);
            // Must run before Main.main, which picks up the context environment when it is called.
            RocksDbEnvironment.use(configuration);
            // Main blocks in an attached local execution of an unbounded stream, so it runs here;
            // as a daemon it does not keep the JVM alive after the test.
            Thread job = new Thread(() -> {
                try {
                    Main.main(new String[]{"--bootstrap.servers", BROKER, "--group.id", "test-" + run});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            job.setDaemon(true);
            job.start();

            TopicPartition output = new TopicPartition(Main.SEND_TOPIC, 0);
            consumer.assign(List.of(output));
            // The job may write results before the consumer is assigned, so reading starts at
            // offset zero and foreign results are filtered out by suffix.
            consumer.seekToBeginning(List.of(output));
            Map<String, CameraDataOutDto> results = new HashMap<>();
            long deadline = System.currentTimeMillis() + 120_000;
            // Only A's and B's window closes; C's window never receives a later record, so two
            // results are all this loop waits for.
            while (results.size() < 2 && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
                    CameraDataOutDto out = JsonUtil.deserialize(record.value(), CameraDataOutDto.class);
                    if (out.getCameraCode().endsWith(run)) {
                        results.put(out.getCameraCode(), out);
                    }
                }
            }
            // Runs before the assertions, so a failing assertion does not leave this environment
            // in place for other tests.
            RocksDbEnvironment.reset();
            assertEquals(2, results.size());
            String time = DateUtil.FORMATTER.format(window);
            assertResult(results.get("A-" + run), 3, 65.25, 1.84, time, window.getHour(), 3);
            assertResult(results.get("B-" + run), 1, 40.0, 5.0, time, window.getHour(), 5);
        }
    }

    /**
     * Hands Main's getExecutionEnvironment an environment with the given configuration.
     */
    private static final class RocksDbEnvironment extends StreamExecutionEnvironment {
        static void use(Configuration configuration) {
            // The factory ignores its argument and returns a fresh environment with the given
            // configuration on every call.
            initializeContextEnvironment(ignored -> new StreamExecutionEnvironment(configuration));
        }

        static void reset() {
            resetContextEnvironment();
        }
    }

    private static void send(KafkaProducer<String, String> producer, String camera, LocalDateTime time, String speed, int line) throws Exception {
        // The plate key is not a CameraDataDto field, so this also checks that parsing tolerates
        // unknown keys.
        String json = "{\"camera\":\"" + camera + "\",\"time\":\"" + DateUtil.FORMATTER.format(time) + "\",\"speed\":" + speed
                + ",\"line\":" + line + ",\"roadSectionCode\":\"RS-" + line + "\",\"plate\":\"ignored\"}";
        // Waiting on get makes each record acknowledged before the next is sent and before the job
        // starts.
        producer.send(new ProducerRecord<>(Main.CONSUMER_TOPIC, json)).get();
    }

    private static void assertResult(CameraDataOutDto out, int count, double avgSpeed, double tpi, String time, int hour, int line) {
        assertEquals(count, out.getCount());
        // Exact double comparison, so the job must round its averages and indices to the expected
        // two decimals.
        assertEquals(avgSpeed, out.getAvgSpeed());
        assertEquals(tpi, out.getTpi());
        assertEquals(time, out.getTime());
        assertEquals(hour, out.getHour());
        assertEquals(line, out.getLine());
        assertEquals("RS-" + line, out.getRoadSectionCode());
    }
}
