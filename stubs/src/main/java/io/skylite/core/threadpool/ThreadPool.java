/* Stand-in for the host: the node's thread pools by name (every name shares one pool here). */
package io.skylite.core.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

    public ExecutorService executor(String name) {
        return executor;
    }

    public void shutdown() {
        executor.shutdown();
    }
}
