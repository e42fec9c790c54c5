/*
 * Runs submitted jobs one at a time on a single worker thread, in queue order, and hands each
 * result back through a Future. enqueue places a task by priority: HIGHEST goes to the head and
 * cancels a running task, which is put back to run again later; LOWEST goes to the tail. A task
 * equal to one already running or queued is merged into it, so one run feeds every caller's
 * Future. The queue, currentTask and the worker thread reference are only changed while holding
 * the queue lock, which both enqueue and the worker take. cancelPrecachingTasks removes every
 * LOWEST task, including one that is running.
 */
package io.repro.android.message.markup;

import io.repro.android.DebugLog;
import io.repro.android.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The generalized Object which the data access can be executed in a mutual exclusive asynchronous loop,
 * the same process can be executed multiple times, or can be canceled by higher priority processing.
 */
class TaskExecutor<V> {

    /**
     * HIGHEST jumps the queue and interrupts running work; LOWEST waits at the tail and is the
     * kind removed by cancelPrecachingTasks.
     */
    enum Priority {
        HIGHEST,
        LOWEST
    }

    /**
     * Guarded by its own monitor, which also guards thread and currentTask.
     */
    final protected LinkedList<Task<V>> queue = new LinkedList<>();
    protected Thread thread;
    /**
     * The task whose job the worker is running, or null between runs or after
     * cancelPrecachingTasks drops it.
     */
    protected Task<V> currentTask;
    private boolean stopped = false;

    /**
     * isSameAs and hashCode decide Task equality, which drives merging in enqueue; two jobs that
     * report the same content share one run and one result.
     */
    interface Job<V> {
        V run();
        void cancel();

        /**
         * This method should determine "same or not" by content, like {@link #hashCode()} does.
         */
        boolean isSameAs(Job otherJob);

        @Override
        public int hashCode();
    }

    /**
     * Crate a task with job, priority and listener, and add to queue.
     * If another tasks are running or queuing, insert sorted.
     */
    Future<V> enqueue(Job<V> job, Priority priority) {
        // The returned Future is this listener; it completes when the task that ends up holding
        // it, possibly after merging, finishes without being cancelled.
        final TaskResult<V> listener = new TaskResult<>();

        final Task<V> task = new Task<>(job, priority, listener);
        synchronized (queue) {
            Logger.debug("enqueueTask: task = " + task);
            // An equal task already running gets the new listener added, so the caller receives
            // the result of the run in progress instead of a second run.
            if (currentTask != null
                    && currentTask.equals(task)) {
                currentTask.mergeFrom(task);
                Logger.debug("enqueueTask: merged to running task = " + currentTask);
            } else if (task.priority == Priority.HIGHEST) {
                // Cancelling a running task and pushing it back first means it runs again after
                // the new task. For example, with LOWEST B running and HIGHEST A enqueued, the
                // queue becomes A then B; when B's run returns, its result is dropped because B is
                // marked cancelled.
                if (currentTask != null
                        && !currentTask.isCancelled()
                        && currentTask.cancel()) {
                    queue.offerFirst(currentTask);
                    Logger.debug("enqueueTask: cancelled running task = " + currentTask);
                }
                // An equal queued task is removed and its listeners are taken over by the new
                // task, which also keeps HIGHEST priority, so the work is not queued twice.
                if (queue.contains(task)) {
                    int i = queue.indexOf(task);
                    final Task other = queue.remove(i);
                    task.mergeFrom(other);
                    Logger.debug("enqueueTask: merged another task = " + task);
                }
                queue.offerFirst(task);
                Logger.debug("enqueueTask: added to head");
            } else if (task.priority == Priority.LOWEST) {
                // For LOWEST the queued task keeps its place and absorbs the new listener;
                // mergeFrom raises it to HIGHEST only if the incoming task is HIGHEST, which it is
                // not here.
                if (queue.contains(task)) {
                    final int index = queue.indexOf(task);
                    final Task<V> existing = queue.get(index);
                    existing.mergeFrom(task);
                    Logger.debug("enqueueTask: merged by another task = " + existing);
                } else {
                    queue.offerLast(task);
                    Logger.debug("enqueueTask: added to tail");
                }
            }

            // The worker is started lazily. Because the worker clears thread under the same lock
            // once the queue is empty, a task added later always finds thread null and starts a
            // new worker.
            if (thread == null && !isStopped()) {
                thread = new Thread(new TaskWorker(), "io.repro.android.message.data.TaskExecutor#enqueueTask");
                thread.start();
            }
        }
        return listener;
    }

    /**
     * Drops every LOWEST task, including a running one; their listeners receive no result, so
     * their Futures stay not done.
     */
    public void cancelPrecachingTasks() {
        synchronized (queue) {
            if (currentTask != null
                    && currentTask.priority == Priority.LOWEST) {
                Logger.info("TaskExecutor#cancelPrecachingTasks: Cancelled a running precaching-task. " + currentTask);
                currentTask.cancel();
                // Clearing currentTask makes the worker's post-run block take its null branch and
                // discard the finished job's result.
                currentTask = null;
            }
            final Iterator<Task<V>> iterator = queue.iterator();
            while (iterator.hasNext()) {
                final Task<V> task = iterator.next();
                if (task.priority == Priority.LOWEST) {
                    Logger.info("TaskExecutor#cancelPrecachingTasks: Cancelled a precaching-task. " + task);
                    task.cancel();
                    iterator.remove();
                }
            }
        }
    }

    protected synchronized boolean isStopped() {
        return stopped;
    }

    /**
     * Loops until the queue is empty: take the head under the lock, run its job outside the lock
     * so enqueue is not blocked, then publish the result under the lock.
     */
    class TaskWorker implements Runnable {

        @Override
        public void run() {
            do {
                final Job<V> job;
                synchronized (queue) {
                    final Task<V> head = queue.pollFirst();
                    if (head == null) {
                        thread = null;
                        return;
                    }
                    currentTask = head;
                    Logger.debug("execution start: " + currentTask);
                    // Clears the flag a HIGHEST enqueue set when it pushed this task back, so the
                    // new run is not treated as cancelled.
                    head.setCancelled(false);

                    job = head.job;
                }

                // A RuntimeException from the job becomes a null result for every listener; other
                // throwables are not caught here.
                V result;
                try {
                    result = job.run();
                } catch (RuntimeException e) {
                    Logger.info("execution failed: " + e);
                    result = null;
                }

                synchronized (queue) {
                    if (currentTask == null) {
                        Logger.debug("execution end: the running task is null");
                        continue;
                    }

                    Logger.debug("execution end: " + currentTask);
                    // Set when a HIGHEST enqueue interrupted this run; the task was already
                    // re-queued, so its listeners get their result from a later run.
                    if (currentTask.isCancelled()) {
                        Logger.debug("execution was cancelled: " + currentTask);
                    } else {
                        for (TaskResult<V> listener : currentTask.listeners) {
                            listener.setResult(result);
                        }
                    }
                    currentTask = null;
                }

            } while (true);
        }
    }

    /**
     * The class is used for task jobs management, such as managing the state.
     */
    protected static class Task<V> {

        protected Job<V> job;
        Priority priority;
        private LinkedList<TaskResult<V>> listeners = new LinkedList<>();
        private boolean cancelled = false;


        Task(Job<V> job, Priority priority, TaskResult<V> listener) {
            this.job = job;
            this.priority = priority;
            listeners.add(listener);
        }

        void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        /**
         * Always returns true after forwarding the cancel to the job and marking the task.
         */
        boolean cancel() {
            job.cancel();
            cancelled = true;
            return true;
        }

        /**
         * Moves all of other's listeners into this task and raises this task to HIGHEST if other
         * was HIGHEST; other is left with a null listener list and must not be used again.
         */
        void mergeFrom(Task<V> other) {
            if (other.priority == Priority.HIGHEST) {
                this.priority = Priority.HIGHEST;
            }
            this.listeners.addAll(other.listeners);
            other.listeners = null;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Two Tasks are equal when their jobs are the same by content; this is what queue.contains
         * and indexOf use in enqueue.
         */
        @Override
        public boolean equals(Object o) {
            if (Task.class.equals(o.getClass())) {
                return job.isSameAs(((Task<?>) o).job);
            } else {
                return super.equals(o);
            }
        }

        @Override
        public int hashCode() {
            return job.hashCode();
        }

        @Override
        public String toString() {
            return priority + "#" + job + "#" + listeners;
        }
    }

    /**
     * A one-shot Future: a latch of count 1 opens once setResult runs; cancelling through the
     * Future is not supported and always returns false.
     */
    protected static class TaskResult<V> implements Future<V> {

        private final CountDownLatch latch = new CountDownLatch(1);
        private final Object lock = new Object();
        private V result;

        TaskResult() {
        }

        /**
         * The result is written under the lock before the latch opens, so a get that wakes on the
         * latch reads the stored value.
         */
        void setResult(V result) {
            Logger.debug("setResult " + this);
            synchronized (lock) {
                this.result = result;
            }
            latch.countDown();
        }


        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            DebugLog.log("not supported");
            return false;
        }

        @Override
        public boolean isCancelled() {
            DebugLog.log("not supported");
            return false;
        }

        @Override
        public boolean isDone() {
            // True once setResult has run, whatever value it stored.
            return latch.getCount() <= 0;
        }

        @Override
        public V get() throws InterruptedException {
            Logger.debug("await before " + this);
            latch.await();
            Logger.debug("await after " + this);
            synchronized (lock) {
                return result;
            }
        }

        @Override
        public V get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
            Logger.debug("await before " + this);
            // The latch reports false when the wait runs out, which becomes a TimeoutException
            // instead of a null result.
            boolean reached = latch.await(timeout, unit);
            Logger.debug("await after " + this);
            synchronized (lock) {
                if (reached) {
                    return result;
                } else {
                    throw new TimeoutException();
                }
            }
        }
    }
}
