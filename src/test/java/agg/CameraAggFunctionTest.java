/*
 * Checks the window aggregate function directly, without Flink, by folding records into an
 * accumulator with createAccumulator and add and reading the output with getResult. Together the
 * tests pin down counting, which speeds enter the average, bucket time, line selection, rejection
 * of a second camera, and a merge that leaves its inputs unchanged.
 */
package agg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import pojo.CameraDataAccumulator;
import pojo.CameraDataDto;
import pojo.CameraDataOutDto;

class CameraAggFunctionTest {

    private final CameraAggFunction function = new CameraAggFunction();

    private static CameraDataDto record(String camera, String time, Double speed, Integer line) {
        CameraDataDto dto = new CameraDataDto();
        dto.setCamera(camera);
        dto.setTime(time);
        dto.setSpeed(speed);
        dto.setLine(line);
        dto.setRoadSectionCode("RS-" + line);
        return dto;
    }

    /**
     * Reassigns on each step because add returns the accumulator to use next.
     */
    private CameraDataAccumulator fold(CameraDataDto... records) {
        CameraDataAccumulator accumulator = function.createAccumulator();
        for (CameraDataDto record : records) {
            accumulator = function.add(record, accumulator);
        }
        return accumulator;
    }

    @Test
    void windowCountsEveryRecordAndAveragesValidSpeeds() {
        CameraDataOutDto out = function.getResult(fold(
                record("C1", "2026-12-17 10:07:42", 60.0, 3),
                record("C1", "2026-12-17 10:06:10", 70.0, 4),
                record("C1", "2026-12-17 10:08:00", 180.0, 3),
                record("C1", "2026-12-17 10:09:59", 61.0, 3)));
        assertEquals("C1", out.getCameraCode());
        assertEquals(4, out.getCount());
        // The 180.0 record is counted but not averaged: (60 + 70 + 61) / 3 = 63.666… rounds to
        // 63.67.
        assertEquals(63.67, out.getAvgSpeed());
        assertEquals(2.04, out.getTpi());
        // 10:07:42 falls in the five-minute bucket starting at 10:05:00.
        assertEquals("2026-12-17 10:05:00", out.getTime());
        assertEquals(10, out.getHour());
        assertEquals(3, out.getLine());
        assertEquals("RS-3", out.getRoadSectionCode());
    }

    @Test
    void windowWithoutValidSpeedHasZeroAverageAndFullTpi() {
        // Neither 0.0 nor null counts as a valid speed, so the average is 0 and the index reaches
        // its cap of 10.
        CameraDataOutDto out = function.getResult(fold(
                record("C1", "2026-12-17 23:59:59", 0.0, 3),
                record("C1", "2026-12-17 23:58:00", null, 3)));
        assertEquals(2, out.getCount());
        assertEquals(0.0, out.getAvgSpeed());
        assertEquals(10.0, out.getTpi());
        assertEquals("2026-12-17 23:55:00", out.getTime());
    }

    @Test
    void secondCameraCodeThrows() {
        CameraDataAccumulator accumulator = fold(record("C1", "2026-12-17 10:07:42", 60.0, 3));
        // The accumulator already holds C1, so a C2 record must be rejected.
        assertThrows(RuntimeException.class, () -> function.add(record("C2", "2026-12-17 10:07:43", 60.0, 3), accumulator));
    }

    @Test
    void mergeSumsCountsAndJoinsSpeedsLeavingInputs() {
        CameraDataAccumulator first = fold(record("C1", "2026-12-17 10:02:00", 100.0, 3));
        CameraDataAccumulator second = fold(
                record("C1", "2026-12-17 10:03:00", 120.0, 4),
                record("C1", "2026-12-17 10:04:00", 200.0, 4));
        CameraDataAccumulator merged = function.merge(first, second);
        assertEquals(3, merged.getCountAdder().intValue());
        // The expected speeds hold 100.0 and 120.0 but not 200.0, which add already dropped; the
        // count 1 + 2 = 3 still includes it.
        assertEquals(List.of(100.0, 120.0), merged.getSpeedList());
        assertEquals(1, first.getCountAdder().intValue());
        assertEquals(List.of(100.0), first.getSpeedList());
        assertEquals(2, second.getCountAdder().intValue());
        assertEquals(List.of(120.0), second.getSpeedList());
        CameraDataOutDto out = function.getResult(merged);
        assertEquals(110.0, out.getAvgSpeed());
        assertEquals(0.0, out.getTpi());
        assertEquals("2026-12-17 10:00:00", out.getTime());
        assertEquals(3, out.getLine());
    }
}
