/*
 * Builds a Trigger from a message's trigger definition. parseTrigger reads "type" into a
 * TriggerType, passes the "condition" object to createTrigger, then binds the result to the given
 * message id as an in-app message target. Each nested class reads its fields from the condition in
 * its constructor, so a missing field surfaces as JSONException and an unsupported value as
 * IllegalArgumentException. Both propagate to the caller, and no trigger is returned in either
 * case.
 */
package io.repro.android.message.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates triggers from their JSON definitions.
 */
final public class TriggerFactory {
    private static Trigger.TriggerBase createTrigger(Trigger.TriggerType triggerType, JSONObject condition) throws JSONException {
        switch (triggerType) {
            case TriggerTypeSingleEvent:
                return new SingleEventTrigger(condition);
            case TriggerTypeEventOccurrence:
                // only the 'session' evaluation type is supported
                String evaluationType = condition.getString("evaluation_type");
                if(evaluationType.equals("session")) {
                    return new EventOccurrenceTrigger(condition);
                } else {
                    // The value is read a second time only to build the message; a trigger
                    // definition with, say, evaluation_type "lifetime" is rejected here.
                    throw new IllegalArgumentException("EventOccurrence Trigger sub-type not supported. 'evaluation_type' == " + condition.getString("evaluation_type"));
                }
            case TriggerTypeEventProperty:
                return new EventPropertyTrigger(condition);
            case TriggerTypeEventSetUserProfile:
                return new SetUserProfileTrigger(condition);
            // Cannot be reached with the four current TriggerType values, but it turns any type
            // added later without a case into an exception rather than a null return.
            default:
                throw new IllegalArgumentException("Trigger type not supported: " + triggerType.toString());
        }
    }

    public static Trigger parseTrigger(String messageId, JSONObject json) throws JSONException {
        Trigger.TriggerType triggerType = Trigger.TriggerType.fromString(json.getString("type"));
        JSONObject condition = json.getJSONObject("condition");

        Trigger.TriggerBase triggerBase = createTrigger(triggerType, condition);
        // The target is applied after construction because the constructors take only the
        // condition. Every trigger parsed here is tied to an in-app message.
        triggerBase.setTarget(Trigger.TriggerTargetType.TriggerTargetTypeInAppMessage, messageId);

        return triggerBase;
    }

    public static class SetUserProfileTrigger extends Trigger.SetUserProfileTriggerBase {
        public SetUserProfileTrigger(JSONObject main) throws JSONException {
            profileName = main.getString("user_profile_name");
            profileValue = main.getString("user_profile_value");
        }
    }

    public static class EventOccurrenceTrigger extends Trigger.EventOccurrenceTriggerBase {
        public EventOccurrenceTrigger(JSONObject main) throws JSONException {
            eventName = main.getString("event_name");
            occurrence = main.getLong("occurrence");

            // Values below 2, such as 1, throw before evaluation_comparator is read, so 2 is the
            // lowest count a parsed trigger can hold.
            if(occurrence < 2) {
                throw new IllegalArgumentException("TriggerEventOccurrence::occurrence should never be below 2. Was: " + occurrence);
            }
            comparator = OccurrenceOperator.fromString(main.getString("evaluation_comparator"));
        }
    }

    public static class EventPropertyTrigger extends Trigger.EventPropertyTriggerBase {
        public EventPropertyTrigger(JSONObject main) throws JSONException {
            eventName = main.getString("event_name");
            propertyName = main.getString("property_name");
            // Read as a string even for numeric operators; conversion to a number happens only
            // when an event is matched.
            propertyValue = main.getString("property_value");
            comparator = PropertyOperator.fromString(main.getString("evaluation_comparator"));
        }
    }

    public static class SingleEventTrigger extends Trigger.SingleEventTriggerBase {
        public SingleEventTrigger(JSONObject main) throws JSONException {
            eventName = main.getString("event_name");
        }
    }
}
