package util;

import java.util.Map;

import org.apache.flink.api.java.utils.ParameterTool;

public class ArgsUtil {

    /**
     * Reads arguments such as --bootstrap.servers localhost:9092 --group.id camera-demo into a map
     * keyed by the names without their dashes.
     */
    public static Map<String, String> parse(String[] args) {
        return ParameterTool.fromArgs(args).toMap();
    }
}
