/*
 * Every method reads System.currentTimeMillis through currentTime. The several names for "now",
 * and the several names for "time since a start", return the same values.
 */
package com.garvoza.base.utils;

/**
 * 计时工具: 时间戳和时间差均为毫秒, 同一时钟({@link System#currentTimeMillis()})
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /** 当前时间戳 */
    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static long currentTimeMillis() {
        return currentTime();
    }

    public static long now() {
        return currentTime();
    }

    public static long markTime() {
        return currentTime();
    }

    public static long startTiming() {
        return currentTime();
    }

    /** 从时间戳start到现在经过的毫秒数 */
    public static long elapsedTime(long start) {
        // This uses the wall clock, so changing the clock between start and now can make the
        // result jump or go negative. Start 1000 and now 1250 give 250.
        return currentTime() - start;
    }

    public static long timespan(long start) {
        return elapsedTime(start);
    }

    public static long timeSpan(long start) {
        return elapsedTime(start);
    }

    public static long elapsedSince(long start) {
        return elapsedTime(start);
    }
}
