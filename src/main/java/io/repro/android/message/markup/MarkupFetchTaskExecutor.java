/*
 * Adds the queue policy used for markup and SilverEgg downloads on top of TaskExecutor. HIGHEST
 * jobs interrupt the running task and go to the head of the queue, other jobs go to the tail, and
 * a worker thread is started lazily. queue, currentTask and thread are read and changed only
 * inside synchronized (queue), which serialises these methods with each other. cancelOtherTasks
 * prunes work made obsolete once one fetch for a message succeeds, and clearQueue drops everything
 * pending.
 */
package io.repro.android.message.markup;

import io.repro.android.Logger;
import io.repro.android.message.panel.InAppMessage;

import java.util.Iterator;
import java.util.concurrent.Future;

class MarkupFetchTaskExecutor<V> extends TaskExecutor<V> {
    /**
     * Returns the TaskResult as a Future the caller waits on with a timeout; enqueue(a, LOWEST),
     * enqueue(b, LOWEST), enqueue(c, HIGHEST) leaves the queue ordered c, a, b.
     */
    Future<V> enqueue(Job<V> job, Priority priority) {
        TaskResult<V> result = new TaskResult<>();
        Task<V> task = new Task<>(job, priority, result);
        synchronized (queue) {
            Logger.debug("MarkupFetchTaskExecutor#enqueueTask: task = " + task);
            if (task.priority == Priority.HIGHEST) {
                if (currentTask != null) {
                    // すでに実行しているタスクがあれば、終了を待たずにInterruptする
                    currentTask.cancel();
                    // The interrupt also breaks MarkupFetchTask's backoff Thread.sleep, which its
                    // run treats as cancellation.
                    thread.interrupt();
                    Logger.debug("MarkupFetchTaskExecutor#enqueueTask: cancelled running task = " + currentTask);
                }
                // 最優先度のタスクは先頭に挿入
                queue.offerFirst(task);
                Logger.debug("MarkupFetchTaskExecutor#enqueueTask: added to head");
            } else {
                queue.offerLast(task);
                Logger.debug("MarkupFetchTaskExecutor#enqueueTask: added to tail");
            }
            // A worker is created only when none exists and the executor is not stopped; otherwise
            // the task is queued without starting a thread here.
            if (thread == null && !isStopped()) {
                thread = new Thread(new TaskWorker(), "io.repro.android.message.data.MarkupFetchTaskExecutor#enqueueTask");
                thread.start();
            }
        }
        return result;
    }

    /**
     * 引数で示されたメッセージのダウンロードタスクを最優先度で実行する必要があるため、以下のタスクはキャンセル
     * - キュー内待ちタスク（ダウンロード対象が引数と同じで、内容が異なるもの）
     * - 実行中の最優先度未満のタスク（ダウンロード対象が引数と同じで、内容が異なるもの）
     *
     * @param message メッセージ
     * @param task    execute from
     */
    void cancelOtherTasks(InAppMessage message, MarkupFetchTask task) {
        // Only a running task of LOWEST priority is cancelled, so a concurrent HIGHEST fetch for
        // the same id keeps going; queued tasks are removed whatever their priority.
        synchronized (queue) {
            if (currentTask != null && currentTask.job instanceof MarkupFetchTask) {
                MarkupFetchTask markupFetchTask = (MarkupFetchTask) currentTask.job;
                if (markupFetchTask.getMessage().getId().equals(message.getId())
                        && currentTask.priority == Priority.LOWEST
                        && !markupFetchTask.isSameAs(task)) {
                    currentTask.cancel();
                }
            }
            // Iterator.remove lets entries be deleted while walking the deque without a
            // ConcurrentModificationException.
            Iterator<Task<V>> iterator = queue.iterator();
            while (iterator.hasNext()) {
                Task<V> t = iterator.next();
                if (t.job instanceof MarkupFetchTask) {
                    MarkupFetchTask markupFetchTask = (MarkupFetchTask) t.job;
                    if (markupFetchTask.getMessage().getId().equals(message.getId())
                            // 引数のtaskと同じタスクはスキップ
                            && !markupFetchTask.isSameAs(task))
                        iterator.remove();

                }
            }
        }
    }

    /**
     * 実行中のタスクは即キャンセルし、キューから今後実行予定のタスクは削除する。
     */
    void clearQueue() {
        // Unlike enqueue, the worker thread is not interrupted here.
        synchronized (queue) {
            if (currentTask != null)
                currentTask.cancel();
            queue.clear();
        }
        Logger.debug("MarkupFetchTaskExecutor: Cleared fetching queue.");
    }
}
