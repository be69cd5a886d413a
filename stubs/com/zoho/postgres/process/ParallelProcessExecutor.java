/* Replacement for the PostgreSQL migration framework's worker pool: tasks run on a fixed thread pool,
   and waiting for them rethrows the first task failure. */
package com.zoho.postgres.process;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ParallelProcessExecutor {

    private static final Logger LOGGER = Logger.getLogger(ParallelProcessExecutor.class.getName());

    private final ExecutorService pool;
    private final List<Future<?>> futures = new ArrayList<>();

    public ParallelProcessExecutor(int workers) {
        pool = Executors.newFixedThreadPool(workers);
    }

    public synchronized void submitTaskForWorker(Callable<?> task) {
        futures.add(pool.submit(task));
    }

    /* Waits for every submitted task, then rethrows the first failure (in submission order). */
    public void waitForTaskCompletion() throws Exception {
        Throwable first = null;
        List<Future<?>> submitted;
        synchronized (this) {
            submitted = new ArrayList<>(futures);
        }
        for (Future<?> future : submitted) {
            try {
                future.get();
            } catch (ExecutionException e) {
                if (first == null) {
                    first = e.getCause();
                }
            }
        }
        if (first instanceof Exception) {
            throw (Exception) first;
        } else if (first != null) {
            throw new ExecutionException("Task failed", first);
        }
    }

    public void waitForWorkerPoolShutdown() {
        pool.shutdown();
        try {
            while (!pool.awaitTermination(1, TimeUnit.MINUTES)) {
                LOGGER.log(Level.INFO, "Waiting for the worker pool to finish its tasks");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void close() {
        pool.shutdownNow();
    }
}
