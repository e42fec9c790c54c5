/*
 * Defines a boolean test that decides whether an event satisfies a condition attached to a message
 * target, together with abstract bases that hold each kind of condition and implement matches().
 * Concrete subclasses only set the protected fields, and the target is set afterwards through
 * setTarget. Each matches() first checks the event's identity, by name or, for profile triggers,
 * by event type, and returns false early. It then applies its own rule: the name alone, a sequence
 * equal to a count, a property compared as text or as a number, or a profile key and value. The
 * nested enums map wire strings to values and throw IllegalArgumentException on null or unknown
 * input. Serializable is inherited by every implementation, so their fields must stay
 * serializable.
 */
package io.repro.android.message.event;

import io.repro.android.AppContext;
import io.repro.android.DebugLog;
import io.repro.android.Logger;

import java.io.Serializable;
import java.util.Locale;

/**
 * Definition as an interface of the Trigger framework.
 *
 * A Trigger is a specification for some logic that can be evaluated against an {@link Event} with
 * the outcome being a boolean value. The outcome signifies that the event matches what the
 * Trigger expects, or that it did not. Check out TriggerType for a list of available features.
 */
public interface Trigger extends Serializable {
    //
    // Base implementation
    //
    enum TriggerTargetType {
        TriggerTargetTypeUnknown,
        TriggerTargetTypeInAppMessage
    }

    /**
     * Holds the target shared by all trigger kinds. Both fields stay null until setTarget is
     * called, and targetId appears in each toString output.
     */
    abstract class TriggerBase implements Trigger {
        protected TriggerTargetType targetType;
        protected String targetId;

        public void setTarget(TriggerTargetType targetType, String targetId) {
            this.targetType = targetType;
            this.targetId   = targetId;
        }
    }

    //
    // Trigger Types
    //
    enum TriggerType {
        TriggerTypeSingleEvent,
        TriggerTypeEventOccurrence,
        TriggerTypeEventProperty,
        TriggerTypeEventSetUserProfile;

        /**
         * Matching is exact and case-sensitive. For example "event_property" gives
         * TriggerTypeEventProperty, while "Event" or null throws IllegalArgumentException instead
         * of returning a default.
         */
        public static TriggerType fromString(String typeName) {
            if(typeName == null) {
                throw new IllegalArgumentException("Not a valid TriggerType: 'null'");
            }

            if(typeName.equals("event")) {
                return TriggerTypeSingleEvent;
            }

            if(typeName.equals("event_occurrence")) {
                return TriggerTypeEventOccurrence;
            }

            if(typeName.equals("event_property")) {
                return TriggerTypeEventProperty;
            }

            if(typeName.equals("set_user_profile")) {
                return TriggerTypeEventSetUserProfile;
            }

            throw new IllegalArgumentException("Not a valid TriggerType: " + typeName);
        }
    }

    //
    // Trigger implementations
    //
    //
    // A trigger that matches every event named 'trigger.name'.
    abstract class SingleEventTriggerBase extends TriggerBase {
        /**
         * The field is compared with Event.getName().
         */
        protected String eventName;

        /**
         * Ignores type, sequence and properties and compares names only. eventName must be set,
         * while an event whose name is null simply fails to match.
         */
        @Override
        public boolean matches(Event event) {
            return eventName.equals(event.getName());
        }

        @Override
        public String toString() {
            return String.format(Locale.US,
                                 "TriggerType::SingleEvent:\n" +
                                 "    id: %s\n" +
                                 "    event_name: %s",
                                 targetId, eventName);
        }
    }

    // A trigger that matches with occurrence count 'trigger.occurrence'.
    //  | this trigger shall match 'trigger.name' events according to the count with specified value op.
    abstract class EventOccurrenceTriggerBase extends TriggerBase {
        /**
         * Because only one operator exists, any string other than "equals" is rejected when the
         * definition is read, long before any event is evaluated.
         */
        public enum OccurrenceOperator {
            Equal;

            public static OccurrenceOperator fromString(String str) {
                if(str == null) {
                    throw new IllegalArgumentException("Not a valid ComparisonOperatorType: 'null'");
                }

                if(str.equals("equals")) {
                    return OccurrenceOperator.Equal;
                } else {
                    throw new IllegalArgumentException("Not a valid ComparisonOperator: " + str);
                }
            }
        }

        protected String eventName;
        /**
         * The count is held as a long, so the event's int sequence is widened for the comparison
         * at the end of matches().
         */
        protected long occurrence;
        protected OccurrenceOperator comparator;

        @Override
        public boolean matches(Event event) {
            boolean sameName = eventName.equals(event.getName());
            if(!sameName) { return false; }

            Locale locale = Locale.US;
            // The event's sequence serves as the running count for its name. The trigger fires
            // only when the two are equal, so with occurrence 3 only the event carrying sequence 3
            // matches, and sequences 2 and 4 do not.
            int eventNum = event.getSequence();

            // This is logged before the operator check, so it appears for every event with the
            // right name, whether it matches or not.
            Logger.verbose(String.format(locale, "Advance Trigger state (occurrence) from %d -> %d with limit %d. Event: %s",
                                    eventNum-1, eventNum, occurrence, eventName));

            // A comparator that was never set also reaches this check and yields false.
            if(comparator != OccurrenceOperator.Equal) {
                return false;
            }

            return (eventNum == occurrence);
        }

        @Override
        public String toString() {
            return String.format(Locale.US,
                                 "TriggerType::EventOccurrence:\n" +
                                 "    id: %s\n" +
                                 "    event_name: %s\n" +
                                 "    occurrence: %d\n" +
                                 "    cmp_op: %s",
                                 targetId, eventName, occurrence, comparator.name());
        }
    }

    // A trigger that matches events named 'trigger.name' whose property 'trigger.key' compares
    // to 'trigger.value'. The property is looked up in the event's properties first, then in its extras.
    //
    //   Type of comparison:
    //      A)   String comparison (equal, not equal, contains).
    //      B)   Numeric comparison (more/less than or equal, and equal/not equal for numbers).
    abstract class EventPropertyTriggerBase extends TriggerBase {
        public enum PropertyOperator {
            Equal,
            NotEqual,
            MoreThanOrEqual,
            LessThanOrEqual,
            Contains,
            ;

            /**
             * Works like the other parsers, by exact comparison with the wire string;
             * "less_than_or_equal", for example, gives LessThanOrEqual.
             */
            public static PropertyOperator fromString(String str) {
                if(str == null) {
                    throw new IllegalArgumentException("Not a valid ComparisonOperatorType: 'null'");
                }

                if(str.equals("equals")) {
                    return PropertyOperator.Equal;
                } else if(str.equals("does_not_equal")) {
                    return PropertyOperator.NotEqual;
                } else if(str.equals("more_than_or_equal")) {
                    return PropertyOperator.MoreThanOrEqual;
                } else if(str.equals("less_than_or_equal")) {
                    return PropertyOperator.LessThanOrEqual;
                } else if(str.equals("contains")) {
                    return PropertyOperator.Contains;
                }

                throw new IllegalArgumentException("Not a valid ComparisonOperator: " + str);
            }
        }


        // storage
        protected String eventName;
        protected String propertyName;
        /**
         * Kept as the raw text from the definition and converted to a number only when matches()
         * picks a numeric comparison.
         */
        protected String propertyValue;
        protected PropertyOperator comparator;


        /**
         * Converts both sides to Double and returns false when either one fails
         * AppContext.isValidDouble, so a trigger value that cannot be read as a number never
         * matches numerically. Example: if the sides convert to 12.0 and 10.0 under
         * MoreThanOrEqual, compareTo gives 1 and the result is true.
         */
        private boolean compareAsDouble(Object lhs) {
            Double lhsNum = AppContext.toDouble(lhs);
            Double rhsNum = AppContext.toDouble(propertyValue);

            if(!AppContext.isValidDouble(lhsNum) || !AppContext.isValidDouble(rhsNum)) {
                Logger.debug(String.format(Locale.US,
                        "event property value or trigger value were not converted to valid Double for TriggerEventProperty, event property: %s, trigger value: %s",
                        lhs, propertyValue));
                return false;
            }

            // else, continue testing the value
            Logger.debug(String.format(Locale.US,
                    "Compare as DOUBLE type %.3f with %.3f via operator %s",
                    lhsNum, rhsNum, comparator.name()));

            // Double.compareTo gives a result whose sign is what matters, and it orders -0.0 below
            // 0.0, so Equal between those two values is false even though == would say they are
            // equal.
            int cmpResult = lhsNum.compareTo(rhsNum);

            // Contains has no numeric meaning, so it falls out of the switch and gives false.
            switch (comparator) {
                case Equal:
                    return (cmpResult == 0);

                case NotEqual:
                    return (cmpResult != 0);

                case LessThanOrEqual:
                    return (cmpResult <= 0);

                case MoreThanOrEqual:
                    return (cmpResult >= 0);
            }

            return false;
        }


        /**
         * Numbers become text through String.valueOf, so Integer 42 reads as "42" but Double 42.0
         * reads as "42.0". That difference decides the outcome of Equal and Contains against the
         * trigger value.
         */
        private boolean compareAsString(Object lhs) {
            String eventPropertyString;
            if (lhs instanceof String) {
                eventPropertyString = (String) lhs;
            } else if(lhs instanceof Number) {
                eventPropertyString = String.valueOf(lhs);
            } else {
                DebugLog.log("Event Property Value must be either String or Number class. It was: " + lhs);
                return false;
            }

            Logger.debug(String.format(Locale.US,
                    "Compare as STRING type %s with %s via operator %s",
                    eventPropertyString, propertyValue, comparator.name()));

            // The two ordering operators are not handled as text and give false here.
            switch(comparator) {
                case Equal:
                    return eventPropertyString.equals(propertyValue);
                case NotEqual:
                    return !(eventPropertyString.equals(propertyValue));
                case Contains:
                    return (eventPropertyString.contains(propertyValue));
            }

            return false;
        }


        @Override
        public boolean matches(Event event) {
            // Picks the comparison from the runtime class of the value and the operator. Text is
            // compared as text except for the ordering operators, and numbers are compared
            // numerically except for Contains.
            boolean sameName = eventName.equals(event.getName());

            if(sameName == false) {
                // This event is not for the Trigger
                return false;
            }

            // else, continue testing the value

            Object eventPropertyValue = event.getProperties().get(propertyName);

            // Extras are read only when the properties map has no value for the key, so a property
            // with the same name wins over an extra. getProperties() must not be null here.
            if(eventPropertyValue == null && event.getExtras() != null) {
                // fall back to the event's extras
                eventPropertyValue = event.getExtras().get(propertyName);
            }

            // A key that is missing from both maps, or mapped to null, counts as differing from
            // the trigger value. So NotEqual is true and every other operator gives false.
            if(eventPropertyValue == null) {
                // event's property is not set.
                // So only 'NotEqual' will be true.
                return (comparator == PropertyOperator.NotEqual);
            }


            // Ordering on text values goes through numbers. For example, "9" LessThanOrEqual "10"
            // holds numerically, although "9" sorts after "10" as text.
            if(eventPropertyValue instanceof String) {
                 // numeric comparison only for MoreThanOrEqual and LessThanOrEqual
                 if(comparator != PropertyOperator.MoreThanOrEqual && comparator != PropertyOperator.LessThanOrEqual) {
                     return compareAsString(eventPropertyValue);
                 } else {
                     return compareAsDouble(eventPropertyValue);
                 }

            } else if(eventPropertyValue instanceof Number) {
                // string comparison only for Contains
                if(comparator == PropertyOperator.Contains) {
                    // Contains on a number searches its String.valueOf form, so Integer 1234
                    // contains "23".
                    return compareAsString(eventPropertyValue);
                } else {
                    // Equal and NotEqual on numbers are decided by the numeric comparison as well,
                    // so the result depends on the converted values and not on how they are
                    // written.
                    return compareAsDouble(eventPropertyValue);
                }
            }

            // Values of any other class, such as Boolean or a nested map, end here and never
            // match, even under NotEqual.
            Logger.error(String.format(Locale.US,
                                       "Event property values must be either String or Number subclass. Was: %s",
                                       eventPropertyValue.getClass().getSimpleName()));
            return false;
        }

        @Override
        public String toString() {
            return String.format(Locale.US,
                                 "TriggerType::EventProperty:\n" +
                                 "    id: %s\n" +
                                 "    event_name: %s\n" +
                                 "    property_name: %s\n" +
                                 "    property_value: %s\n" +
                                 "   cmp_op: %s",
                                 targetId, eventName, propertyName, propertyValue, comparator.name());
        }
    }

    // A trigger that matches a set-user-profile event for the given profile key and value.
    abstract class SetUserProfileTriggerBase extends TriggerBase {
        protected String profileName;
        protected String profileValue;

        @Override
        public boolean matches(Event event) {
            // Only set-user-profile events are considered. Their properties must carry "key",
            // "type" and "value", and the key must equal profileName before the value is looked
            // at.
            if(event.getType() != Event.EventType.EventTypeInternalSetUserProfile) {
                return false;
            }

            Object key = event.getProperties().get("key");
            Object type = event.getProperties().get("type");
            Object value = event.getProperties().get("value");

            if(key == null || type == null || value == null) {
                DebugLog.log("SetUserProfile event properties must contain keys: 'key', 'type' and 'value'. But was: " + event.getProperties());
                return false;
            }

            if(!(key instanceof String)) {
                DebugLog.log("SetUserProfileEvent'key must be String. But was: " + key);
                return false;
            }

            String name = (String) key;
            if(!profileName.equals(name)) {
                return false;
            }

            if(!(type instanceof String)) {
                DebugLog.log("SetUserProfileEvent'property must be String. But was: " + type);
                return false;
            }


            // The "type" property chooses the comparison: "string" compares text exactly, "int"
            // and "decimal" compare numerically, and any other type falls through to the final
            // branch.
            String triggerPropertyString  = ((String) type) ;

            // When the type is "string" but the value is not a String, neither branch below
            // applies and the call returns false through the final branch.
            if(triggerPropertyString.equals("string") && value instanceof String) {
                boolean theTriggerMatch = profileValue.equals(value);
                String testResults = "Will compare: " +
                                     String.format(Locale.US, "%s == %s", value, profileValue) +
                                     " Results: " +
                                     ((theTriggerMatch == false)?("FALSE"):("TRUE"));

                Logger.debug(testResults);

                return theTriggerMatch;

            } else if(triggerPropertyString.equals("int") || triggerPropertyString.equals("decimal")) {
                // both case are treated the same way
                Double lhsNum = AppContext.toDouble(value);
                Double rhsNum = AppContext.toDouble(profileValue);

                if(!AppContext.isValidDouble(lhsNum) || !AppContext.isValidDouble(rhsNum)) {
                    Logger.debug(String.format(Locale.US,
                            "SetUserProfile event property value or trigger value were not converted to valid Double, event property: %s, trigger value: %s",
                            value, profileValue));
                    return false;
                }

                // Equality is decided by compareTo on the converted values, so two values that
                // convert to the same Double match whatever their original boxed class or
                // spelling.
                boolean theTriggerMatch = lhsNum.compareTo(rhsNum) == 0;
                String testResults = "Will compare: " +
                                     String.format(Locale.US, "%s == %s", value, profileValue) +
                                     " Results: " +
                                     ((theTriggerMatch == false)?"FALSE":"TRUE");

                Logger.debug(testResults);

                return theTriggerMatch;
            } else {
                // The warning reports both classes before returning false for an unsupported
                // combination of type and value.
                Logger.warn(String.format(Locale.US, "Failed to compare '%s'::(%s) == '%s'::(%s) (PropType was: '%s')",
                        profileValue,   profileValue.getClass().getSimpleName(),
                        value, value.getClass().getSimpleName(),
                        type));
                // unsupported property type or value type
                return false;
            }
        }

        @Override
        public String toString() {
            // Shows the profile key and value in place of an event name, since this trigger does
            // not compare event names.
            return String.format(Locale.US,
                                 "TriggerType::SetUserProfile:\n" +
                                 "    id: %s\n" +
                                 "    key: %s\n" +
                                 "    value: %s",
                                 targetId, profileName, profileValue);
        }
    }

    //
    // Interface methods that will get called
    //
    boolean matches(Event event);
}
