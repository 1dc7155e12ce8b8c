package pojo;

/**
 * One camera record read from the input topic. It crosses keyBy, so it stays a Flink POJO: a
 * public class with a public no-argument constructor and a getter and setter for each field.
 */
public class CameraDataDto {
    private String camera;
    /**
     * The event time, in DateUtil.FORMATTER's format.
     */
    private String time;
    private Double speed;
    private Integer line;
    private String roadSectionCode;

    public String getCamera() {
        return camera;
    }

    public void setCamera(String camera) {
        this.camera = camera;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Double getSpeed() {
        return speed;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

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
}
