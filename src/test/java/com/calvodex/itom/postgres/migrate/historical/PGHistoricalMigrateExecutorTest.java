package com.calvodex.itom.postgres.migrate.historical;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Properties;
import org.junit.Test;

/** Job 1's commands: the output that a command leaves to its pipe is read to its end, however long the command ran.
 * The command is quiet when it ends, so that its output is being read then: the JDK drops a pipe that no one reads at the exit. */
public class PGHistoricalMigrateExecutorTest {

    @Test
    public void outputAfterALongCommandIsReadWithinTheTimeout() throws Exception {
        // The shell runs about 3 s, past the 2000 given. "ready" is written 0.5 s after the shell
        // exits, by a background subshell that still holds the pipe.
        Properties result = PGHistoricalMigrateExecutor.getInstance().executeCommand(
                List.of("sh", "-c", "echo started; sleep 3; (sleep 0.5; echo ready) &"), null, null, 2000, false, null, null);
        assertEquals(0, result.get("exitCode"));
        // Both lines, joined by a newline, with no trailing one.
        assertEquals("started\nready", result.getProperty("output"));
    }
}
