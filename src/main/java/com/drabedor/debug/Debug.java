/*
 * Prints one debug message as a line on standard error, apart from normal program output.
 */
package com.drabedor.debug;

/**
 * Debug output.
 */
public class Debug {

    /**
     * Print a debug message.
     *
     * @param msg message to print
     */
    public static void println(String msg) {
        System.err.println(msg);
    }
}
