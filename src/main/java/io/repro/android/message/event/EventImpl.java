/*
 * Holds one event's data and turns it into JSON. Instances come only from the nested Builder,
 * whose build() fills a missing timestamp with the current time and a missing properties map with
 * an empty one, so getProperties() on a built event is not null. toJson() always writes the name
 * and timestamp, and adds properties, extras and metadata only when they are present.
 */
package io.repro.android.message.event;

import io.repro.android.AppContext;
import io.repro.android.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One trackable event which can be formatted into JSON objects.
 */
public class EventImpl implements Event {
    private int sequence;
    private EventType type;
    private String name;
    private String timestamp;
    private Map<String, Object> properties;
    private Map<String, Object> extras;
    /**
     * Only reaches the outside through toJson(), under the "metadata" key, because no getter
     * returns it.
     */
    private JSONObject metadata;

    /**
     * Private so that every instance goes through Builder, and therefore through the defaults
     * applied in build().
     */
    private EventImpl() {
    }

    /**
     * Copies each entry into a new JSON object, writing null values as JSONObject.NULL so that the
     * key is kept instead of being removed by put. A single JSONException abandons the whole
     * conversion and returns null, and toJson() then leaves out properties entirely.
     */
    private static JSONObject toJsonObject(Map<String, Object> properties) {
        JSONObject json = new JSONObject();
        for(Map.Entry<String, Object> entry : properties.entrySet()) {
            Object value = entry.getValue();
            try {
                json.put(entry.getKey(), value == null ? JSONObject.NULL : value);
            } catch (JSONException e) {
                Logger.error("Event: Failed to convert Map to JSON object.");
                return null;
            }
        }
        return json;
    }

    /**
     * Uses the same builder path, so sequence stays at the int default of 0 and properties becomes
     * an empty map.
     */
    public static Event createAppForegroundEvent() {
        return new EventImpl.Builder()
                .setName("___repro___app_launch_and_web_session_start")
                .setType(EventType.EventTypeInternalAppCameToForeground)
                .setTimestamp(new Date())
                .build();
    }

    /**
     * Returns the type of the event.
     */
    @Override
    public EventType getType() {
        return type;
    }

    /**
     * Returns the name of the event.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the sequence number of the event.
     */
    @Override
    public int getSequence() {
        return sequence;
    }

    /**
     * Returns the creation timestamp of the event in string format.
     */
    @Override
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Returns whole event data in JSON format.
     */
    @Override
    public JSONObject toJson() {
        // A plain map is filled first and wrapped once at the end, so optional keys are simply
        // absent. For example, a built event with no extras and no metadata gives only name,
        // tracked_at and an empty properties object.
        Map<String, Object> data = new HashMap<>();

        data.put("name", name);
        data.put("tracked_at", timestamp);

        if(properties != null) {
            JSONObject json = toJsonObject(properties);
            if (json != null) {
                data.put("properties", json);
            }
        }

        // Extras are added only when non-empty, but properties are added even when empty, so the
        // empty map supplied by build() still produces a properties object.
        if(extras != null && extras.size() > 0) {
            data.put("extras", extras);
        }

        if(metadata != null) {
            data.put("metadata", metadata);
        }

        return new JSONObject(data);
    }

    /**
     * Returns the properties in event data.
     */
    @Override
    public Map<String, Object> getProperties() {
        // Returns the stored map itself rather than a copy, so changes by the caller alter this
        // event and its later toJson() output.
        return properties;
    }

    /**
     * Returns the extras in event data.
     */
    @Override
    public Map<String, Object> getExtras() {
        return extras;
    }

    /**
     * Returns a debug string representation of the event.
     */
    @Override
    public String toString() {
        return String.format(Locale.US,
                             "Type: '%s', Name: '%s', Timestamp: '%s', Properties: %s",
                             type.name(),
                             name,
                             timestamp,
                             properties.toString());
    }

    /**
     * A builder to create an {@link EventImpl} object.
     */
    public static class Builder {
        /**
         * Setters write straight into this single instance and build() hands it back, so calling a
         * setter after build() changes the event already returned.
         */
        private EventImpl trackableEvent;

        public Builder() {
            trackableEvent = new EventImpl();
        }

        public Builder setSequence(int sequence) {
            trackableEvent.sequence = sequence;
            return this;
        }

        public Builder setType(EventType type) {
            trackableEvent.type = type;
            return this;
        }

        public Builder setName(String name) {
            trackableEvent.name = name;
            return this;
        }

        public Builder setTimestamp(Date timestamp) {
            // Only the formatted string is kept, and that same string is what getTimestamp() and
            // the tracked_at key report.
            trackableEvent.timestamp = AppContext.formatDate(timestamp);
            return this;
        }

        public Builder setProperties(Map<String, Object> properties) {
            trackableEvent.properties = properties;
            return this;
        }

        public Builder setExtras(Map<String, Object> extras) {
            trackableEvent.extras = extras;
            return this;
        }

        public Builder setMetadata(JSONObject metadata) {
            trackableEvent.metadata = metadata;
            return this;
        }

        public EventImpl build() {
            // Both defaults are applied here, so property lookups in the trigger matchers can call
            // getProperties() on any built event without a null check.
            if(trackableEvent.timestamp == null) {
                trackableEvent.timestamp = AppContext.formatDate(new Date());
            }

            if(trackableEvent.properties == null) {
                trackableEvent.properties = new HashMap<>();
            }

            return trackableEvent;
        }
    }
}
