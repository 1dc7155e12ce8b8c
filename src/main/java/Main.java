/*
 * Builds and starts a Flink streaming job that reads camera records as JSON strings from Kafka,
 * turns each into a CameraDataDto and gives it an event time taken from its time field. Records
 * are then grouped by camera and summed up over five-minute tumbling event-time windows by
 * CameraAggFunction. Each window's result is written back to Kafka as JSON. The pipeline is only
 * declared until env.execute at the end submits it under the job name.
 */
import agg.CameraAggFunction;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.LongAdder;

import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.api.java.typeutils.runtime.kryo.JavaSerializer;
import org.apache.flink.streaming.api.datastream.SingleOutputStreamOperator;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.windowing.assigners.TumblingEventTimeWindows;
import org.apache.flink.streaming.api.windowing.time.Time;
import org.apache.flink.streaming.connectors.kafka.FlinkKafkaConsumer;
import org.apache.flink.streaming.connectors.kafka.FlinkKafkaProducer;

import pojo.CameraDataDto;

import util.ArgsUtil;
import util.DateUtil;
import util.JsonUtil;
import util.KafkaUtil;

//写一个flink程序，从kafka中读取bysd-camera-data-converted这个topic的数据，对数据按照时间进行聚合，
//对字段camera字段进行分组,把聚合之后的结果再写回到kafka的bysd-camera-five-minute-data-store这个topic
//触发的时间是每5分钟触发一次，要求：按照每个摄像头编号code，时间字段time，统计每个摄像头的平均车速，
//    flink的job名字叫做：bysd-flink-camera-five-minute-data
public class Main {
    /**
     * The source and sink topics must match KafkaUtil's arguments below. The sink name and job
     * name only label the operator and the job.
     */
    public static final String CONSUMER_TOPIC = "bysd-camera-data-converted";
    public static final String SEND_TOPIC = "bysd-camera-five-minute-data-store";
    public static final String KAFKA_SINK_NAME = "bysd-camera-five-minute-data-kafka-sink";
    public static final String FLINK_EXECUTE_NAME = "bysd-flink-camera-five-minute-data";


    /**
     * argsMap is handed to KafkaUtil, so it must hold bootstrap.servers and group.id keys, or the
     * consumer creation throws before any job is built.
     */
    public static void main(String[] args) throws Exception {
        //用户传入的一些参数
        Map<String, String> argsMap = ArgsUtil.parse(args);
        //初始化Flink环境
        final StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        // Kryo skips LongAdder's transient fields, so the window count goes through Java serialization.
        env.getConfig().registerTypeWithKryoSerializer(LongAdder.class, JavaSerializer.class);
        //从consumer就是消费者，消费kafka数据
        FlinkKafkaConsumer<String> consumer = KafkaUtil.createConsumer(CONSUMER_TOPIC, argsMap);
        //time字段和事件时间关联
        //允许事件时间乱序最大延迟是30s
        WatermarkStrategy<CameraDataDto> watermarkStrategy = WatermarkStrategy.<CameraDataDto>forBoundedOutOfOrderness(Duration.ofSeconds(30)).withTimestampAssigner((context) -> (cameraDTO, recordTimestamp) -> {
            // The time string must match DateUtil.FORMATTER, which is the same pattern
            // CameraAggFunction parses; a record that does not match makes the parse throw and
            // fails the task.
            LocalDateTime localDateTime = LocalDateTime.parse(cameraDTO.getTime(), DateUtil.FORMATTER);
            // The local time is read in the JVM's default zone, so the same string yields
            // different epoch milliseconds, and so different window boundaries, on machines set to
            // different zones.
            return localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        });
        //生产者，把flink中的数据发送到kafka
        FlinkKafkaProducer<String> producer = KafkaUtil.createProducer(SEND_TOPIC, argsMap);
        //把kafka中的Json数据转成对象，然后设置事件时间，按照时间窗口,设定5分钟的时间窗口大小
        final SingleOutputStreamOperator<String> outputStreamOperator = env.addSource(consumer).map((value) -> JsonUtil.deserialize(value, CameraDataDto.class)).assignTimestampsAndWatermarks(watermarkStrategy).keyBy(CameraDataDto::getCamera)//按照摄像头的号码分组，按照窗口执行
                .window(TumblingEventTimeWindows.of(Time.minutes(5)))//设定触发窗口大小是5分钟
                .aggregate(new CameraAggFunction()).filter(Objects::nonNull).map(JsonUtil::serialize);
        //把outputStreamOperator的数据发送到kafka ,给sink起个名字方便在UI界面识别数据从哪里流出
        outputStreamOperator.addSink(producer).name(KAFKA_SINK_NAME);
        //执行flink，并给job设置名称，便于UI界面识别
        env.execute(FLINK_EXECUTE_NAME);
    }


}
