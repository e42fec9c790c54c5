// Stand-in for the Repro SDK (io.repro.android, not served): only the members the first-commit
// SDK files call.
package io.repro.android.message.servicelink;

/**
 * A panel whose HTML is fetched from a URL (see MarkupFetchTask).
 */
public interface HtmlPanelSource {
    /** Builds the URL the panel's markup is fetched from. */
    String buildUrl();

    /** The URL the markup fetch requests, built afresh on every call. */
    default String getHtmlUrl() {
        return buildUrl();
    }
}
