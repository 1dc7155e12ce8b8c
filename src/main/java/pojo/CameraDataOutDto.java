/*
 * Carries one camera's five-minute summary from CameraAggFunction.getResult to JsonUtil.serialize,
 * which turns it into the JSON string sent to Kafka. Every field is a boxed type, so a field left
 * unset stays null in the object rather than becoming zero.
 */
package pojo;

//        cameraCode：String类型。摄像头id。
//        avgSpeed：Double类型。平均车速，保留两位小数。
//        count：Integer类型。车辆总数。
//        tpi：Double类型。TPI参数，保留两位小数。
//        time：String类型。按DateUtil.FORMATTER格式化的时间。
//        hour：Integer类型。时间段，格式为0～23，同一个小时格式一样。
public class CameraDataOutDto {
    private String cameraCode;
    /**
     * Set to 0 when the window had no speed inside the accepted range.
     */
    private Double avgSpeed;
    /**
     * Includes records whose speed was rejected, so it can be larger than the number of speeds
     * behind avgSpeed.
     */
    private Integer count;
    private Double tpi;
    private String time;
    private Integer hour;
    /**
     * Copied unchanged from the window's first record, as is roadSectionCode.
     */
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

    public Integer getHour() {
        return hour;
    }

    public void setHour(Integer hour) {
        this.hour = hour;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    public String getCameraCode() {
        return cameraCode;
    }

    public void setCameraCode(String cameraCode) {
        this.cameraCode = cameraCode;
    }

    public Double getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(Double avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Double getTpi() {
        return tpi;
    }

    public void setTpi(Double tpi) {
        this.tpi = tpi;
    }
}
