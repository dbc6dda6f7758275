/*
 * Stand-in for the integration server's API: the server journal, written to standard error.
 */
package com.wm.util;

public class JournalLogger {

    public static void log(int level, int facility, int severity, String message)
    {
        System.err.println("[journal " + level + "." + facility + "." + severity + "] " + message);
    }
}
