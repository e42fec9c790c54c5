/*
 * Declares the read-only view of a tracked event that triggers and the event file writer work
 * from: its type, name, sequence number, formatted timestamp, JSON form and two maps of values.
 * EventType separates standard and custom events from the internally generated ones.
 */
package io.repro.android.message.event;

import java.util.Map;

import org.json.JSONObject;

/**
 * Interface definition for an event.
 */

public interface Event {
    EventType getType();
    String getName();
    int getSequence();
    String getTimestamp();
    JSONObject toJson();
    Map<String, Object> getProperties();
    Map<String, Object> getExtras();

    enum EventType {
        EventTypeUnknown,
        EventTypeStandard,
        EventTypeCustom,
        // Internal Events
        EventTypeInternalFirstLaunch,
        EventTypeInternalAppCameToForeground,
        EventTypeInternalSetUserProfile,
        EventTypeInternalRemoteConfigActivated,
        EventTypeInternalMoveToForeground,
        EventTypeInternalMoveToBackground,
        EventTypeInternalShowInAppMessage,
        EventTypeInternalClickInAppMessageButton,
        EventTypeInternalOpenPushNotification
    }
}
