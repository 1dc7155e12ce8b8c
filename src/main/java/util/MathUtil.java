package util;

public class MathUtil {

    /**
     * The traffic performance index on a 0 to 10 scale, 0 free-flowing and 10 standstill: how far
     * the average speed falls below the standard speed, kept within 0..10.
     */
    public static double getTpi(double avgSpeed, double standardSpeed) {
        double tpi = 10 * (1 - avgSpeed / standardSpeed);
        return Math.max(0, Math.min(10, tpi));
    }
}
