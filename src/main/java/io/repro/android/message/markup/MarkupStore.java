/*
 * Process-wide singleton that keeps downloaded message markup in a 10-entry LRU memory cache and
 * drives two MarkupFetchTaskExecutors, one for markup and one for SilverEgg data. prefetchMarkup
 * queues low-priority background attempts. fetchMarkupUrgent returns an up-to-date cache entry, or
 * starts one or two threads that enqueue HIGHEST jobs, waits on a CountDownLatch and joins the
 * results. Freshness compares the markup's updatedAt with the message's panel-updated date, and
 * removeStaleCache evicts older or uncomparable entries. MarkupFetchTask writes back into the same
 * cache through putCache and removeTasksFor.
 */
package io.repro.android.message.markup;

import android.util.LruCache;

import io.repro.android.DebugLog;
import io.repro.android.Logger;
import io.repro.android.message.panel.InAppMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MarkupStore {
    private static MarkupStore instance;

    // HTMLの事前ダウンロードタスクの実行キュー
    private final MarkupFetchTaskExecutor<Markup> markupExecutor = new MarkupFetchTaskExecutor<>();
    /**
     * A separate executor, so SilverEgg requests queue and preempt independently of markup
     * downloads.
     */
    private final MarkupFetchTaskExecutor<SilverEggResult> silverEggExecutor = new MarkupFetchTaskExecutor<>();
    private MemoryCache memoryCache;
    /**
     * When true, prefetchMarkup queues one attempt instead of four.
     */
    private boolean fastRetry = false;

    private MarkupStore() {
        // Capacity counts entries, since MemoryCache does not override sizeOf.
        memoryCache = new MemoryCache(10);
    }

    /**
     * synchronized ensures lazy creation happens once even when first reached from several
     * threads.
     */
    public static synchronized MarkupStore getInstance() {
        if (instance == null) {
            instance = new MarkupStore();
        }
        return instance;
    }

    private int getMaxRetryCount() {
        return fastRetry ? 1 : 4;
    }

    /**
     * Returns cached markup only if its updatedAt is not before the message's panel-updated date;
     * a missing entry, an older entry or dates that cannot be compared all give null.
     */
    private Markup getValidCachedMarkup(InAppMessage message) {
        synchronized (this) {
            Markup markup = getMemoryCachedMarkup(message);
            if (markup == null) {
                Logger.debug("MarkupStore: The message cache data could not be found. Try to download the message. (ID: " + message.getId() + ")");
                return null;
            }
            if (markup.isUpToDate(message)) {
                return markup;
            } else {
                Logger.debug("MarkupStore: A cached message was found, but it was not up to date. Try to download the message. (ID: " + message.getId() + ")");
                return null;
            }
        }
    }

    /**
     * Returns markup or null after at most about 1.1 s of waiting. With canSaveResult false the
     * cache is not read here and this method stores nothing itself, and SilverEgg panels always
     * skip the cache read.
     */
    public Markup fetchMarkupUrgent(InAppMessage message, String visitorId, String requestId, boolean canSaveResult) {
        if (canSaveResult && !SilverEggIntegration.isSilverEggPanel(message)) {
            Markup markup = getValidCachedMarkup(message);
            if (markup != null) return markup;
        }
        // One-element arrays let the worker Runnables hand results back, since anonymous classes
        // can capture only effectively final locals.
        final Markup[] results = new Markup[1];
        final CountDownLatch countDownLatch;
        Runnable markupTask;
        final SilverEggResult[] silverEggResult = new SilverEggResult[1];

        if (SilverEggIntegration.isSilverEggPanel(message)) {
            // キャッシュ済みデータがなければすぐにダウンロード・キャッシュ処理を別スレッドで実行開始
            // SilverEggまで行くと、both completedでcountdownする
            SilverEggIntegration.SilverEggParams params = SilverEggIntegration.SilverEggParams.create()
                    .withCookie(visitorId)
                    .withProdKey(requestId);
            // Count 2: the latch opens only after both the markup thread and the SilverEgg thread
            // have counted down, each after at most its own 1000 ms future wait.
            countDownLatch = new CountDownLatch(2);
            markupTask = createMarkupTask(message, canSaveResult, countDownLatch, results);
            Runnable silverEggTask = createSilverEggTask(message, params, countDownLatch , silverEggResult);
            Thread markupThread = new Thread(markupTask, "io.repro.android.message.data.fetchMarkupUrgent.call-message-api");
            Thread silverEggThread = new Thread(silverEggTask, "io.repro.android.message.data.fetchMarkupUrgent.call-silver-egg-api");
            markupThread.start();
            silverEggThread.start();
        } else {
            countDownLatch = new CountDownLatch(1);
            markupTask = createMarkupTask(message, canSaveResult, countDownLatch, results);
            Thread markupThread = new Thread(markupTask, "io.repro.android.message.data.fetchMarkupUrgent.call-message-api");
            markupThread.start();
        }

        // The boolean from await is ignored, so on timeout the method continues with whatever the
        // threads have filled in by then.
        try {
            // available timeout for MarkupTask  & SilverEggTask is 1000ms.
            countDownLatch.await(1100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
        if (results[0] == null) {
            return null;
        }
        // SilverEgg panels need both parts; a missing recommendation result discards even valid
        // markup.
        if (SilverEggIntegration.isSilverEggPanel(message) && silverEggResult[0] == null) {
            return null;
        }
        // Attaches the recommendation data to the markup object itself; for other panels this sets
        // it to null.
        results[0].silverEgg = silverEggResult[0];
        return results[0];
    }


    /**
     * Enqueues a HIGHEST job with retryCount 0 (no backoff, 1000 ms HTTP timeout), which preempts
     * a running prefetch. It waits up to 1000 ms and caches a valid result when allowed. It counts
     * the latch down after success, timeout or any caught exception.
     */
    private Runnable createMarkupTask(InAppMessage message, boolean canSaveResult, CountDownLatch countDownLatch, Markup[] results) {
        return new Runnable() {
            @Override
            public void run() {
                MarkupFetchTask task = new MarkupFetchTask(message, TaskExecutor.Priority.HIGHEST, /*retryCount*/0);
                Future<Markup> future = markupExecutor.enqueue(task, TaskExecutor.Priority.HIGHEST);
                try {
                    results[0] = future.get(1000, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    Logger.warn("MarkupStore: Fetching markup string timed out: (ID: " + message.getId() + ")", e);
                } catch (Exception e) {
                    Logger.warn("MarkupStore: An error occurred while fetching markup string: (ID: " + message.getId() + ")", e);
                }
                if (results[0] != null && results[0].isValid() && canSaveResult) {
                    memoryCache.put(message.getId(), results[0]);
                    Logger.debug("MarkupStore: Succeeded to do caching (ID: " + message.getId() + ")");
                } else {
                    if (canSaveResult) {
                        Logger.debug("MarkupStore: Failed to do caching (ID: " + message.getId() + ")");
                    }
                }
                countDownLatch.countDown();
            }
        };
    }

    /**
     * Counts down even when the panel check fails, so a latch of 2 is not left one short.
     */
    private Runnable createSilverEggTask(InAppMessage message, SilverEggIntegration.SilverEggParams params, CountDownLatch completeLatch, SilverEggResult[] results) {
        return new Runnable() {
            @Override
            public void run() {
                if (SilverEggIntegration.isSilverEggPanel(message)) {
                    String requestUrl = SilverEggIntegration.buildRecommendUrl(message, params);
                    SilverEggFetchTask task = new SilverEggFetchTask(message, requestUrl);
                    Future<SilverEggResult> future2 = silverEggExecutor.enqueue(task, TaskExecutor.Priority.HIGHEST);
                    try {
                        // available timeout is 1000ms.
                        results[0] = future2.get(1000, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException e) {
                        Logger.warn("MarkupStore: Fetching Silver Egg recommendation info timeout: (ID: " + message.getId() + ")", e);
                    } catch (Exception e) {
                        Logger.warn("MarkupStore: An error occurred while fetching Silver Egg recommendation info: (ID: " + message.getId() + ")", e);
                    }
                }
                completeLatch.countDown();
            }
        };
    }

    /**
     * Returns the entry previously stored under messageId, or null, as LruCache.put does.
     */
    public Markup putCache(String messageId, Markup markup) {
        return memoryCache.put(messageId, markup);
    }

    public void cancelPendingTasks() {
        markupExecutor.cancelPrecachingTasks();
    }

    /**
     * Queues getMaxRetryCount LOWEST jobs with retryCount from 1 to the maximum; with the default
     * of 4 they sleep 0, 3000, 10000 and 30000 ms before requesting. The first success calls
     * removeTasksFor, which removes the still-queued attempts because their retryCount differs.
     */
    public void prefetchMarkup(InAppMessage message) {
        if (!message.isHtml() || SilverEggIntegration.isSilverEggPanel(message)) {
            return;
        }
        // 取得済みならreturn
        if (getValidCachedMarkup(message) != null) {
            return;
        }
        for (int retryCount = 1; retryCount <= getMaxRetryCount(); retryCount++) {
            MarkupFetchTask task = new MarkupFetchTask(message, TaskExecutor.Priority.LOWEST, retryCount);
            markupExecutor.enqueue(task, TaskExecutor.Priority.LOWEST);
        }
    }

    /**
     * 実行中のタスクが最優先度未満の場合にキャンセルし、キューに存在していたら削除する。
     *
     * @param message メッセージ
     * @param task    execute from
     */
    public void removeTasksFor(InAppMessage message, MarkupFetchTask task) {
        markupExecutor.cancelOtherTasks(message, task);
    }

    /**
     * Works on a snapshot copy. Ids whose cached markup is at least as new as the message are
     * removed from the copy. Everything left (ids absent from messages, older entries and entries
     * whose dates failed to compare) is then evicted from the real cache.
     */
    public void removeStaleCache(List<InAppMessage> messages) {
        Map<String, Markup> cachedMessagesByMessageId = memoryCache.snapshot();
        for (InAppMessage message : messages) {
            String messageId = message.getId();
            if (cachedMessagesByMessageId.containsKey(messageId)) {
                Markup cachedMarkup = cachedMessagesByMessageId.get(messageId);
                Date cachedPanelUpdatedAtDate;
                try {
                    cachedPanelUpdatedAtDate = cachedMarkup.getUpdatedAt();
                    // Equal timestamps count as valid; a null date on either side throws and
                    // leaves the id marked for eviction.
                    if (!cachedPanelUpdatedAtDate.before(message.getPanelUpdatedDate())) {
                        // valid cache
                        cachedMessagesByMessageId.remove(messageId);
                    }
                } catch (NullPointerException e) {
                    DebugLog.log("MarkupStore: Failed to compare dates. (ID: " + messageId + ")");
                }
            }
        }

        // 有効でないキャッシュの削除
        Set<String> idsToRemove = cachedMessagesByMessageId.keySet();
        for (String messageId : idsToRemove) {
            memoryCache.removeFromCache(messageId);
        }
    }

    public void setFastRetry(boolean value) {
        this.fastRetry = value;
    }

    /**
     * 有効なキャッシュがあればそれを返し、なければAPIから取得する。
     */
    public Markup getMarkup(InAppMessage message) {
        // Passes null visitor and request ids, which are used only to build SilverEgg parameters.
        return fetchMarkupUrgent(message, null, null, true);
    }

    public void clearAll() {
        markupExecutor.clearQueue();
        silverEggExecutor.clearQueue();
    }

    /**
     * Only HTML-kind messages can have cached markup; other kinds return null without touching the
     * cache. A hit also refreshes the entry's LRU position.
     */
    public Markup getMemoryCachedMarkup(InAppMessage message) {
        if (message.getKind() != InAppMessage.Kind.HTML) {
            return null;
        }
        String messageId = message.getId();
        Logger.debug("MarkupStore: " + "Try to find cached message from the memory cache. (ID: " + message.getId() + ")");
        Markup cachedData = memoryCache.get(messageId);
        if (cachedData == null) {
            Logger.debug("MarkupStore: " + "Cached data does not exist in the memory cache. (ID: " + message.getId() + ")");
            return null;
        }
        Logger.debug("MarkupStore: " + "Cached data finding was successful. (ID: " + message.getId() + ")");
        return cachedData;
    }


    static class MemoryCache extends LruCache<String, Markup> {
        MemoryCache(int maxSize) {
            super(maxSize);
        }

        Markup removeFromCache(String messageId) {
            Markup removed = this.remove(messageId);
            if (removed != null) {
                Logger.debug("MarkupStore: Removed cached message from memory cache. (ID: " + messageId + ")");
            }
            return removed;
        }
    }

    public static class Markup {
        private final String html;
        private final MarkupResponse response;
        private final String id;
        private final String updatedAt;
        private SilverEggResult silverEgg;

        public Markup(String id, String updatedAt, MarkupResponse response, String body) {
            this.id = id;
            this.updatedAt = updatedAt;
            this.html = body;
            this.response = response;

        }

        public MarkupResponse getResponse() {
            return response;
        }

        /**
         * A null date on either side (an unparsable or null cached timestamp, or a missing panel
         * date) surfaces as NullPointerException and is reported as not up to date.
         */
        public boolean isUpToDate(InAppMessage message) {
            try {
                return !this.getUpdatedAt().before(message.getPanelUpdatedDate());
            } catch (NullPointerException e) {
                return false;
            }
        }

        /**
         * Injects the recommendation JSON by replacing a stub JavaScript function that returns
         * null; if the html lacks that exact text, it comes back unchanged.
         */
        public String getHtmlWithSilverEgg() {
            if (silverEgg == null || silverEgg.getJson() == null) {
                return html;
            }
            final String target = "function getSilverEggRecommendations() { return null; };";
            String afterHtml = String.format(Locale.US, "function getSilverEggRecommendations() { return %s; };", silverEgg.getJson());
            return html.replace(target, afterHtml);
        }

        public String getSilverEggJson() {
            if (silverEgg == null) {
                return null;
            }
            return silverEgg.getJson();
        }

        public Date getUpdatedAt() {
            // A new formatter per call because SimpleDateFormat is not thread-safe; the quoted Z
            // is a literal, so the time is read in the formatter's default time zone.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            try {
                return dateFormat.parse(this.updatedAt);
            } catch (ParseException e) {
                return null;
            }
        }

        /**
         * Requires a non-empty id and html and a non-null updatedAt string; updatedAt is not
         * parsed here, so a malformed timestamp still passes.
         */
        public boolean isValid() {
            if (id == null || id.isEmpty()) {
                return false;
            }
            if (updatedAt == null) {
                return false;
            }
            if (html == null || html.isEmpty()) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "Message ID: %s, updated_at: %s", id, updatedAt);
        }

    }
    /**
     * Holds the raw recommendation JSON text; SilverEggFetchTask creates it only after checking
     * that the text is a JSON object with a non-empty items array.
     */
    public static class SilverEggResult {
        private final String json;

        public SilverEggResult(String src) {
            this.json = src;
        }

        public String getJson() {
            return json;
        }

    }

}
