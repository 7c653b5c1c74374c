/*
 * Runs the Python server script from stubs/ as a child process for the tests. The Process is kept
 * in a static field, so start must come before stop or signal.
 */
package com.nokia.scbe.droid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Starts the stand-in server of stubs/ on this machine for the tests and the example, and stops it.
 */
public class StandInServer {
    private static Process process;

    public static void start() throws IOException {
        // Merging stderr into stdout means a startup error line can appear in the exception
        // message.
        process = new ProcessBuilder("python3", "stubs/scbe_server.py").redirectErrorStream(true).start();
        // Blocks until the script prints its first line. It returns null if the script exits
        // without output.
        String firstLine = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (firstLine == null || !firstLine.startsWith("SCBE stand-in listening")) {
            process.destroy();
            throw new IOException("The stand-in server did not start: " + firstLine);
        }
    }

    public static void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /**
     * Sends a signal to the server: STOP leaves connections accepted but unanswered, CONT resumes.
     */
    static void signal(String name) throws Exception {
        // Sends the signal by pid through the system kill command.
        new ProcessBuilder("kill", "-" + name, String.valueOf(process.pid())).start().waitFor();
    }
}
