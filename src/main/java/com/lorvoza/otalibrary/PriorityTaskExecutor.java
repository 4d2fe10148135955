package com.lorvoza.otalibrary;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs tasks one at a time on a background thread; a waiting task with a higher priority runs
 * before lower ones, equal priorities in submission order.
 */
public class PriorityTaskExecutor {
    private static final PriorityTaskExecutor instance = new PriorityTaskExecutor();

    private final AtomicLong sequence = new AtomicLong();
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<Runnable>(), r -> {
                Thread t = new Thread(r, "ota-task");
                t.setDaemon(true);
                return t;
            });

    public static PriorityTaskExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable task, int priority) {
        executor.execute(new PriorityTask(task, priority, sequence.getAndIncrement()));
    }

    private static class PriorityTask implements Runnable, Comparable<PriorityTask> {
        private final Runnable task;
        private final int priority;
        private final long seq;

        PriorityTask(Runnable task, int priority, long seq) {
            this.task = task;
            this.priority = priority;
            this.seq = seq;
        }

        @Override
        public void run() {
            task.run();
        }

        @Override
        public int compareTo(PriorityTask o) {
            if (priority != o.priority) {
                return Integer.compare(o.priority, priority);
            }
            return Long.compare(seq, o.seq);
        }
    }
}
