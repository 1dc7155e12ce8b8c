/*
 * Holds the running state CameraAggFunction keeps for one camera in one window: identity fields
 * copied from the first record, the five-minute slot start, every accepted speed and a count of
 * all records. The list and counter stay null until set, so it relies on createAccumulator to fill
 * them.
 */
package pojo;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

public class CameraDataAccumulator {
    private String code;
    private LocalDateTime localDateTime;
    private List<Double> speedList;
    /**
     * Counts every record added, including ones whose speed was rejected.
     */
    private LongAdder countAdder;
    private Integer line;
    private String roadSectionCode;

    public Integer getLine() {
        return line;
    }

    public void setLine(Integer line) {
        this.line = line;
    }

    public String getRoadSectionCode() {
        return roadSectionCode;
    }

    public void setRoadSectionCode(String roadSectionCode) {
        this.roadSectionCode = roadSectionCode;
    }

    public String getCode() {
        return code;
    }

    public LocalDateTime getLocalDateTime() {
        return localDateTime;
    }

    public List<Double> getSpeedList() {
        return speedList;
    }

    public LongAdder getCountAdder() {
        return countAdder;
    }

    public void setCountAdder(LongAdder countAdder) {
        this.countAdder = countAdder;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setLocalDateTime(LocalDateTime localDateTime) {
        this.localDateTime = localDateTime;
    }

    public void setSpeedList(List<Double> speedList) {
        this.speedList = speedList;
    }
}
