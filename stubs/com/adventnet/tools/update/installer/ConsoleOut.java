/* Stand-in for the update manager's console output (host program, not rebuilt): prints to standard output. */
package com.adventnet.tools.update.installer;

public class ConsoleOut {

    public static void println(String message) {
        System.out.println(message);
    }
}
