/*
 * Sums up one camera's records inside one Flink window: add fills a CameraDataAccumulator record
 * by record, merge joins two partial accumulators, and getResult turns the final state into a
 * CameraDataOutDto. The accumulator holds the camera identity, a five-minute slot start, all
 * accepted speeds and a count of every record. The output has the average of accepted speeds
 * rounded to two decimals, the record count, the slot time and hour, and a TPI value from
 * MathUtil. add and merge depend on createAccumulator having set the counter and speed list.
 */
package agg;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.concurrent.atomic.LongAdder;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.common.functions.AggregateFunction;

import pojo.CameraDataAccumulator;
import pojo.CameraDataDto;
import pojo.CameraDataOutDto;

import util.DateUtil;
import util.MathUtil;

public class CameraAggFunction implements AggregateFunction<CameraDataDto, CameraDataAccumulator, CameraDataOutDto> {

    @Override
    public CameraDataAccumulator createAccumulator() {
        // A fresh counter and list are set here so that add, merge and getResult can use them
        // without null checks.
        CameraDataAccumulator accumulator = new CameraDataAccumulator();
        accumulator.setCountAdder(new LongAdder());
        accumulator.setSpeedList(new ArrayList<>(1000));
        return accumulator;
    }


    @Override
    public CameraDataAccumulator add(CameraDataDto cameraDTO, CameraDataAccumulator cameraAccumulator) {
        String cameraCode = cameraDTO.getCamera();
        String code = cameraAccumulator.getCode();
        // The first record fixes the camera code, line and road section, and later records keep
        // them unchanged.
        if (StringUtils.isBlank(code)) {
            cameraAccumulator.setCode(cameraCode);
            cameraAccumulator.setLine(cameraDTO.getLine());
            cameraAccumulator.setRoadSectionCode(cameraDTO.getRoadSectionCode());
        } else if (!code.equals(cameraCode)) {
            // Because the stream is keyed by camera, a different code here means records of two
            // cameras reached one accumulator, and the window fails.
            throw new RuntimeException("cameraDataAccumulator code not equals cameraCode");
        }
        LocalDateTime localDateTime = LocalDateTime.parse(cameraDTO.getTime(), DateUtil.FORMATTER);
        //每5分钟进行合并
        int minute = localDateTime.getMinute();
        // Rounds the minute down to its five-minute slot, for example minute 37 gives 35 and
        // minute 4 gives 0.
        int formatFiveMinute = (minute / 5) * 5;
        // Seconds and nanoseconds are dropped, and each record overwrites the slot, so the stored
        // value comes from the last record added.
        cameraAccumulator.setLocalDateTime(LocalDateTime.of(localDateTime.toLocalDate(), LocalTime.of(localDateTime.getHour(), formatFiveMinute, 0)));
        Double speed = cameraDTO.getSpeed();
        // Only finite speeds strictly between 0 and 180 are kept, so 0, 180, NaN and null are all
        // left out of the average.
        if (Objects.nonNull(speed) && !Double.isNaN(speed) && !Double.isInfinite(speed) && Double.compare(speed, 0) > 0 && Double.compare(speed, 180) < 0) {
            cameraAccumulator.getSpeedList().add(speed);
        }

        // Every record is counted, even one whose speed was rejected: three records with speeds
        // 60, 200 and 70 give count 3 but average only 60 and 70.
        cameraAccumulator.getCountAdder().add(1);
        return cameraAccumulator;
    }

    @Override
    public CameraDataOutDto getResult(CameraDataAccumulator cameraDataAccumulator) {
        CameraDataOutDto cameraDataOutDto = new CameraDataOutDto();
        // Averages the accepted speeds, for example 60.0, 70.0 and 75.0 give 68.333..., which is
        // then rounded half-up to 68.33.
        OptionalDouble average = cameraDataAccumulator.getSpeedList().stream().mapToDouble(d -> d).average();
        cameraDataOutDto.setCameraCode(cameraDataAccumulator.getCode());
        if (average.isPresent()) {
            cameraDataOutDto.setAvgSpeed(BigDecimal.valueOf(average.getAsDouble()).setScale(2, RoundingMode.HALF_UP).doubleValue());
        } else {
            // A window with no accepted speed reports an average of 0 rather than leaving the
            // field null.
            cameraDataOutDto.setAvgSpeed(0D);
        }
        // The long sum is narrowed to int for the output count.
        cameraDataOutDto.setCount(cameraDataAccumulator.getCountAdder().intValue());
        LocalDateTime localDateTime = cameraDataAccumulator.getLocalDateTime();
        cameraDataOutDto.setTime(DateUtil.FORMATTER.format(localDateTime));
        cameraDataOutDto.setHour(localDateTime.getHour());
        cameraDataOutDto.setLine(cameraDataAccumulator.getLine());
        cameraDataOutDto.setRoadSectionCode(cameraDataAccumulator.getRoadSectionCode());
        // The TPI is computed from the already rounded average and the constant 80, then rounded
        // half-up to two decimals itself.
        double tpi = MathUtil.getTpi(cameraDataOutDto.getAvgSpeed(), 80);
        cameraDataOutDto.setTpi(BigDecimal.valueOf(tpi).setScale(2, RoundingMode.HALF_UP).doubleValue());
        return cameraDataOutDto;
    }

    @Override
    public CameraDataAccumulator merge(CameraDataAccumulator accumulator, CameraDataAccumulator otherAccumulator) {
        // The result takes code, slot time, line and road section from the first accumulator only,
        // sums both counts and appends the first list's speeds before the second's.
        CameraDataAccumulator mergedAccumulator = createAccumulator();
        mergedAccumulator.setCode(accumulator.getCode());
        mergedAccumulator.setLocalDateTime(accumulator.getLocalDateTime());
        mergedAccumulator.setLine(accumulator.getLine());
        mergedAccumulator.setRoadSectionCode(accumulator.getRoadSectionCode());
        mergedAccumulator.getCountAdder().add(accumulator.getCountAdder().longValue() + otherAccumulator.getCountAdder().longValue());
        mergedAccumulator.getSpeedList().addAll(accumulator.getSpeedList());
        mergedAccumulator.getSpeedList().addAll(otherAccumulator.getSpeedList());
        return mergedAccumulator;
    }
}
