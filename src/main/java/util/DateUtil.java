package util;

import java.time.format.DateTimeFormatter;

public class DateUtil {

    /**
     * Reads the input records' times and writes the bucket time, e.g. 2026-12-17 10:07:42.
     */
    public static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
}
