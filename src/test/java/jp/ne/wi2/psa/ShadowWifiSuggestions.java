package jp.ne.wi2.psa;

import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Robolectric's WifiManager shadow with the platform's store of the app's network suggestions
 * (Robolectric keeps only the last batch added and ignores removals): adding a suggestion equal to
 * a stored one replaces it, removing an empty list removes them all, and a removal naming a
 * suggestion that is not stored is refused as a whole.
 */
@Implements(WifiManager.class)
public class ShadowWifiSuggestions extends ShadowWifiManager {

    private final List<WifiNetworkSuggestion> suggestions = new ArrayList<>();

    @Implementation
    @Override
    protected int addNetworkSuggestions(List<WifiNetworkSuggestion> added) {
        for (WifiNetworkSuggestion suggestion : added) {
            // Removing before adding keeps a single copy of each equal suggestion, and the newer
            // one goes to the end.
            suggestions.remove(suggestion);
            suggestions.add(suggestion);
        }
        return WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;
    }

    @Implementation
    protected int removeNetworkSuggestions(List<WifiNetworkSuggestion> removed) {
        // An empty list clears the whole store.
        if (removed.isEmpty()) {
            suggestions.clear();
            return WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;
        }
        // The list is checked before anything is removed, so a partly unknown list changes
        // nothing.
        if (!suggestions.containsAll(removed)) {
            return WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_REMOVE_INVALID;
        }
        suggestions.removeAll(removed);
        return WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;
    }

    @Implementation
    @Override
    protected List<WifiNetworkSuggestion> getNetworkSuggestions() {
        // A copy, so callers cannot alter the store.
        return new ArrayList<>(suggestions);
    }
}
