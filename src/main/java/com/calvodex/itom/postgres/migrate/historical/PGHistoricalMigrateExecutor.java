/*
 * Runs an external command as a child process and returns its exit code and captured output in a
 * Properties object. The shorter overloads all pass nulls into the seven-argument executeCommand.
 * That method starts the process with stderr merged into stdout and hands the stream to a
 * PGCommandOutputListener thread, which appends lines to a shared StringBuffer. It then waits for
 * the process to exit and gives the reader a bounded time to finish before reading the buffer. The
 * listener can drop or flag lines by substring and can log each line. The executor itself is a
 * lazily created singleton.
 */
package com.calvodex.itom.postgres.migrate.historical;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PGHistoricalMigrateExecutor {

    /**
     * Null until the first getInstance call creates it.
     */
    private static PGHistoricalMigrateExecutor pgHistoricalMigrateExecutor;
    /**
     * Static, but assigned in the constructor, so it is set once the singleton exists; the
     * listener threads log through it too.
     */
    private static Logger logger;

    private PGHistoricalMigrateExecutor() {
        logger = Logger.getLogger("pghistoricalmigrate");
    }

    /**
     * Singleton method to get the instance of PGHistoricalMigrateExecutor object
     * @return the PGHistoricalMigrateExecutor object
     */
    public static PGHistoricalMigrateExecutor getInstance() {
        // The first call builds the instance and later calls return that same object.
        if (pgHistoricalMigrateExecutor == null) {
            pgHistoricalMigrateExecutor = new PGHistoricalMigrateExecutor();
        }
        return pgHistoricalMigrateExecutor;
    }
    
    /**
     * Passes null for the remaining arguments, so the default 5000 ms drain timeout applies and no
     * lines are dropped or flagged; the other short overloads do the same.
     */
    protected Properties executeCommand(List<String> commandList,boolean logStream) throws Exception {
        return executeCommand(commandList, null, null, null, logStream,null,null);
    }
    protected Properties executeCommand(List<String> commandList, String execDir, boolean logStream) throws Exception {
        return executeCommand(commandList, execDir, null, null, logStream,null,null);
    }
    
    protected Properties executeCommand(List<String> commandList,String execDir, Map<String, String> envMap,boolean logStream) throws Exception {
        return executeCommand(commandList, execDir, envMap, null, logStream,null,null);
    }
    
    /**
     * The result holds "exitCode", the Integer from waitFor stored with put so it is not a String,
     * and "output", the combined lines joined by newlines and trimmed. timeoutInMillis bounds only
     * the wait for the reader after the process has exited, not the process itself. Entries in
     * errMsgList and ignoreMsgList are matched against the lower-cased line, so they must be lower
     * case to match. Exceptions from starting or waiting propagate to the caller.
     */
    protected Properties executeCommand(List<String> commandList, String execDir, Map<String, String> envMap, Integer timeoutInMillis, boolean logStream,List<String> errMsgList,List<String> ignoreMsgList) throws Exception {
        Process p = null;
        try {
            Properties toRet = new Properties();
            ProcessBuilder pb = new ProcessBuilder(commandList);
            // Merging stderr into stdout lets the single reader thread see both.
            pb.redirectErrorStream(true);
            if (execDir != null) {
                pb.directory(new File(execDir));
            }
            // envMap entries are added to the inherited environment and override it; a null or
            // empty map leaves it as is.
            if(envMap != null && !envMap.isEmpty()) {
                Map<String, String> env = pb.environment();
                env.putAll(envMap);
            }
            p = pb.start();
            // Closing stdin at once means the child reaches end of input if it tries to read.
            p.getOutputStream().close();
            StringBuffer sb = new StringBuffer();
            PGCommandOutputListener col = new PGCommandOutputListener(p, sb, commandList, logStream,errMsgList,ignoreMsgList);
            col.start();
            // waitFor blocks with no limit while the listener keeps reading output.
            toRet.put("exitCode", p.waitFor());
            // The timer starts only after the process exits. With the default of 5000 ms, the
            // reader gets about 5 seconds, checked every 10 ms, to finish the remaining output.
            Date start = new Date();
            int timeout = timeoutInMillis != null ? timeoutInMillis.intValue() : 5000;
            while (col.isAlive()) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "executeCommand() :: Exception while trying to read output for the command :: {0}", commandList);
                    logger.log(Level.SEVERE, e.getMessage(), e);
                }
                Date now = new Date();
                if (now.getTime() > start.getTime()+timeout) {
                    logger.log(Level.SEVERE, "executeCommand() :: Timed out. Thread interrupted for the command :: {0}", commandList);
                    // After an interrupt, whatever has been read so far is still returned.
                    col.interrupt();
                    break;
                }
            }
            toRet.setProperty("output", sb.toString().trim());
            return toRet;
        } finally {
            // Runs on both the success and the exception paths, so a child left running by a
            // failure while waiting is killed.
            if(p != null) {
                p.destroy();
            }
        }
    }
    
   
    /**
     * Reader thread that decodes the child's merged output as UTF-8 and appends each filtered line
     * to the shared buffer.
     */
    private class PGCommandOutputListener extends Thread {
        Process p;
        StringBuffer sb;
        List<String> commandList;
        boolean logStream;
        List<String> errMsgList;
        List<String> ignoreMsgList;
        
        public PGCommandOutputListener(Process p, StringBuffer sb, List<String> commandList, boolean logStream,List<String> errMsgList,List<String> ignoreMsgList) {
            this.p = p;
            this.sb = sb;
            this.commandList = commandList;
            this.logStream = logStream;
            this.errMsgList = errMsgList;
            this.ignoreMsgList = ignoreMsgList;
        }
        @Override
        public void run() {
            Scanner s = null;
            try {
                // The first line is appended without a prefix and later lines with "\n", so there
                // is no separator at either end. A dropped line still adds an empty entry: lines
                // A, dropped, B give "A\n\nB".
                s = new Scanner(new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8")));
                if (s.hasNextLine()) {
                    sb.append(logStream(s.nextLine()));
                }
                while (s.hasNextLine()) {
                    sb.append("\n").append(logStream(s.nextLine()));
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "run() :: Exception while trying to read output for the command :: {0}", commandList);
                logger.log(Level.SEVERE, e.getMessage(), e);
            } finally {
                try {
                    if (s != null) {
                        s.close();
                    }
                } catch (Exception e1) {
                    logger.log(Level.SEVERE, "run() :: Exception occurred while trying to close Scanner ", e1);
                }
            }
        }
        
         /**
          * Returns "" for a line containing any ignore entry, and such a line is never logged.
          * Otherwise the line is returned unchanged. When logStream is true, a line matching error
          * entries is logged at SEVERE once for each matching entry and then logged again at INFO.
          */
         private String logStream(String line) {
            boolean toIgnore = false;
            if(ignoreMsgList != null) {
                for (String ignoreMsg : ignoreMsgList) {
                    if (line.toLowerCase(Locale.ENGLISH).contains(ignoreMsg)) {
                        toIgnore = true;
                        break;
                    }
                }
                if (toIgnore) {
                    return "";
                }
            }
            
            
            if(errMsgList != null) {
                for (String errMsg : errMsgList) {
                    if (line.toLowerCase(Locale.ENGLISH).contains(errMsg)) {
                        if (logStream) {
                            logger.log(Level.SEVERE, "Error :::: {0}", line);
                        }
                    }
                }
            }
            
            if (logStream) {
                logger.log(Level.INFO, line);
            }
            return line;
        }

    }
}
