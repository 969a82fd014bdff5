/*
 * Converts Java epoch milliseconds to NT time by moving the epoch back to 1601 and then scaling
 * milliseconds to 100-nanosecond ticks.
 */
package com.drabedor.smb;

/**
 * NT time conversion.
 */
public class NTTime {

    // Milliseconds from 1601-01-01 to 1970-01-01
    private static final long TIME_CONVERSION = 11644473600000L;

    /**
     * Convert a Java time to an NT time value.
     *
     * @param javaMillis milliseconds since 1970-01-01
     * @return long      100 nanosecond ticks since 1601-01-01
     */
    public static long toNTTime(long javaMillis) {
        // The offset is added before scaling, so javaMillis 0 gives 11644473600000 * 10000 =
        // 116444736000000000.
        return (javaMillis + TIME_CONVERSION) * 10000L;
    }
}
