/*
 * Defines typed configuration variables, each identified by a key and a scope, whose values are
 * read and written through the MappingManager singleton. Each concrete subclass supplies a default
 * value and a castValue that turns a raw stored object into its type, and may narrow isConsistent
 * to reject bad input. set writes through the manager and also persists to DemoConfigManager when
 * the active profile is a demo. The hooks onValueSet and onValueErased run the single registered
 * listener or, for NF_String, record the change through JetNF. Nested helper classes convert and
 * compare booleans, big decimals, integers, JSON arrays and strings.
 */
package fr.zalritia.core.config.variable.definition;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.demoManager.DemoConfigManager;
import fr.zalritia.core.json.parcelable.JSONArrayParcelable;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.GetterUtil;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RoverCashVariable<T> {
    private String mKey;
    private RoverCashScope mScope;
    /**
     * Runtime class of the value; the base isConsistent compares it with Boolean.class to decide
     * whether string input must be checked.
     */
    private Class<? extends T> mMeta;

    /**
     * Only one listener is held: each call to addVariableSetListener replaces the previous one.
     */
    private Runnable onVariableSet;

    public RoverCashVariable(String mKey, RoverCashScope mScope, Class<? extends T> mMeta) {
        this.mKey = mKey;
        this.mScope = mScope;
        this.mMeta = mMeta;
    }

    /**
     * The value is written to the manager first, then the demo save runs; any exception from the
     * demo check or save is printed and swallowed, so set never throws for demo persistence and
     * the manager keeps the new value.
     */
    public void set(T value) {
        MappingManager.getInstance().setVariableValue(this, value);
        try{
            if(ProfileHolder.isActiveProfileDemo()){
                DemoConfigManager.saveVariable(RoverCashProfile.getActiveProfile(), this);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns whatever the manager holds for this variable's key and scope; any conversion or
     * defaulting happens there, not here.
     */
    public final T get() {
        return MappingManager.getInstance().getVariableValue(this);
    }

    public abstract T castValue(Object o);

    public final String getKey() {
        return mKey;
    }

    public final RoverCashScope getScope() {
        return mScope;
    }

    public final Class<? extends T> getMeta() {
        return mMeta;
    }

    public T getDefaultValue() {
        return null;
    }

    public boolean isDisplayable() {
        return true;
    }

    /**
     * Only a Boolean-typed variable given a String checks content, case-insensitively: "True" and
     * "0" pass, "yes" fails. Integers, null and every other type or meta class are accepted.
     */
    public boolean isConsistent(Object o) {
        if (o != null && getMeta() == Boolean.class) {
            if (o instanceof String) {
                String oStr = o.toString().toLowerCase();
                return (oStr.equals("true") || oStr.equals("false")) || (oStr.equals("1") || oStr.equals("0"));
            } else if (o instanceof Integer) {
                return true;
            }
        }
        return true;
    }

    public void addVariableSetListener(Runnable onVariableSet) {
        this.onVariableSet = onVariableSet;
    }

    public void onValueErased(T t) {

    }

    /**
     * Subclasses that override this must call super, as NF_String does, or the registered listener
     * stops firing.
     */
    public void onValueSet(T t, Object oldObj) {
        if (onVariableSet != null) {
            onVariableSet.run();
        }
    }

    /**
     * Builds a temporary variable with the same key and meta class but the old scope, delegating
     * castValue to this one so the old value converts the same way. The old value, or the default
     * when it is null, is copied with set, so the demo save applies too. The old entry is removed
     * only after the copy; reversing the order would lose the value.
     */
    public void migrateFrom(RoverCashScope oldScope) {
        RoverCashVariable<T> oldVar = new RoverCashVariable<T>(getKey(), oldScope, getMeta()) {
            @Override
            public T castValue(Object o) {
                return RoverCashVariable.this.castValue(o);
            }
        };
        T oldValue = oldVar.get();
        set(oldValue != null ? oldValue : getDefaultValue());
        MappingManager.getInstance().removeVariable(getKey(), oldScope);
    }

    /**
     * By default a value is saved in its cast form; subclasses may override to store another
     * representation.
     */
    public Object formatForSave(Object t) {
        return castValue(t);
    }

    public boolean canBeEdit() {
        return true;
    }

    public static class _String extends RoverCashVariable<String> {
        String defautValue;

        public _String(String key) {
            this(key, RoverCashScope.ENTREPRISE);
        }

        public _String(String key, String defautValue) {
            this(key, RoverCashScope.ENTREPRISE, defautValue);
        }

        public _String(String key, RoverCashScope scope) {
            this(key, scope, "");
        }

        public _String(String key, RoverCashScope scope, String defautValue) {
            super(key, scope, String.class);
            this.defautValue = defautValue;
        }

        @Override
        public String getDefaultValue() {
            return defautValue;
        }

        @Override
        public String castValue(Object o) {
            // Null stays null; anything else becomes its String.valueOf text, so 42 becomes "42".
            return o == null ? null : String.valueOf(o);
        }
    }

    /**
     * String variable whose changes and erasures are also traced through JetNF.
     */
    public static class NF_String extends _String {

        public NF_String(String key) {
            super(key);
        }

        public NF_String(String key, String defautValue) {
            super(key, defautValue);
        }

        public NF_String(String key, RoverCashScope scope) {
            super(key, scope);
        }

        public NF_String(String key, RoverCashScope scope, String defautValue) {
            super(key, scope, defautValue);
        }

        @Override
        public void onValueSet(String t, Object oldObj) {
            // super runs first so the listener fires before tracing; the raw old object is cast to
            // String before it is passed on.
            super.onValueSet(t, oldObj);
            JetNF.tracerChangementInfosEntreprise(this, t, castValue(oldObj));
        }

        @Override
        public void onValueErased(String t) {
            // Erasure is traced with a null new value; super is not called, so no listener runs on
            // erase.
            JetNF.tracerChangementInfosEntreprise(this, t, null);
        }
    }

    public static class _Integer extends RoverCashVariable<Integer> {
        Integer defaultValue;

        public _Integer(String key) {
            this(key, RoverCashScope.ENTREPRISE);
        }

        public _Integer(String key, Integer defaultValue) {
            this(key, RoverCashScope.ENTREPRISE, defaultValue);
        }

        public _Integer(String key, RoverCashScope scope) {
            this(key, scope, 0);
        }

        public _Integer(String key, RoverCashScope scope, Integer defaultValue) {
            super(key, scope, Integer.class);
            this.defaultValue = defaultValue;
        }

        @Override
        public Integer getDefaultValue() {
            return defaultValue;
        }

        @Override
        public Integer castValue(Object o) {
            return GetterUtil.getInt(o);
        }
    }

    public static class _Long extends RoverCashVariable<Long> {
        Long defaultValue;

        public _Long(String key) {
            // Both the key-only and scope-only constructors default to -1L, unlike the 0 used by
            // _Integer and _Float.
            this(key, RoverCashScope.ENTREPRISE, -1L);
        }

        public _Long(String key, Long defaultValue) {
            this(key, RoverCashScope.ENTREPRISE, defaultValue);
        }

        public _Long(String key, RoverCashScope scope) {
            this(key, scope, -1L);
        }

        public _Long(String key, RoverCashScope scope, Long defaultValue) {
            super(key, scope, Long.class);
            this.defaultValue = defaultValue;
        }

        @Override
        public Long getDefaultValue() {
            return defaultValue;
        }

        @Override
        public Long castValue(Object o) {
            return GetterUtil.getLong(o);
        }
    }

    public static class _Float extends RoverCashVariable<Float> {
        Float defaultValue;

        public _Float(String key) {
            this(key, RoverCashScope.ENTREPRISE);
        }

        public _Float(String key, Float defaultValue) {
            this(key, RoverCashScope.ENTREPRISE, defaultValue);
        }

        public _Float(String key, RoverCashScope scope) {
            this(key, scope, 0F);
        }

        public _Float(String key, RoverCashScope scope, Float defaultValue) {
            super(key, scope, Float.class);
            this.defaultValue = defaultValue;
        }

        @Override
        public Float getDefaultValue() {
            return defaultValue;
        }

        @Override
        public Float castValue(Object o) {
            return GetterUtil.getFloat(o);
        }
    }

    public static class _JSONObject extends RoverCashVariable<JSONObject> {
        JSONObject defautValue;

        public _JSONObject(String key) {
            this(key, RoverCashScope.ENTREPRISE);
        }

        public _JSONObject(String key, JSONObject defautValue) {
            this(key, RoverCashScope.ENTREPRISE, defautValue);
        }

        public _JSONObject(String key, RoverCashScope scope) {
            // A new empty JSONObject is created on each constructor call, so different variables
            // never share one default object.
            this(key, scope, new JSONObject());
        }

        public _JSONObject(String key, RoverCashScope scope, JSONObject defautValue) {
            super(key, scope, JSONObject.class);
            this.defautValue = defautValue;
        }

        @Override
        public JSONObject getDefaultValue() {
            return defautValue;
        }

        @Override
        public JSONObject castValue(Object o) {
            return GetterUtil.getJson(o);
        }

        /**
         * Overridden to accept any input for JSON objects.
         */
        @Override
        public boolean isConsistent(Object o) {
            return true;
        }
    }

    public static class _Boolean extends RoverCashVariable<Boolean> {
        /**
         * Held as a primitive, so passing a null Boolean to the constructor below throws
         * NullPointerException on unboxing.
         */
        boolean defaultValue;

        public _Boolean(String key) {
            this(key, RoverCashScope.ENTREPRISE, false);
        }

        public _Boolean(String key, Boolean defaultValue) {
            this(key, RoverCashScope.ENTREPRISE, defaultValue);
        }

        public _Boolean(String key, RoverCashScope scope) {
            this(key, scope, false);
        }

        public _Boolean(String key, RoverCashScope scope, boolean defaultValue) {
            super(key, scope, Boolean.class);
            this.defaultValue = defaultValue;
        }

        @Override
        public Boolean getDefaultValue() {
            return defaultValue;
        }

        @Override
        public Boolean castValue(Object o) {
            // Conversion rules are those of BooleanUtils.castValue, so null becomes false, not
            // null.
            return BooleanUtils.castValue(o);
        }
    }

    /**
     * Declared abstract, so each time-interval variable is defined as a subclass, possibly
     * anonymous.
     */
    public abstract static class _TimeInterval extends RoverCashVariable<RoverCashVariableInstance.TimeInterval> {
        RoverCashVariableInstance.TimeInterval defautValue;

        public _TimeInterval(String key, RoverCashScope scope) {
            // Default is an interval of zero days.
            this(key, scope, new RoverCashVariableInstance.TimeInterval(0, RoverCashVariableInstance.TimeInterval.Unit.days));
        }

        public _TimeInterval(String key, RoverCashVariableInstance.TimeInterval defautValue) {
            this(key, RoverCashScope.ENTREPRISE, defautValue);
        }

        public _TimeInterval(String key, RoverCashScope scope, RoverCashVariableInstance.TimeInterval defautValue) {
            super(key, scope, RoverCashVariableInstance.TimeInterval.class);
            this.defautValue = defautValue;
        }

        @Override
        public RoverCashVariableInstance.TimeInterval getDefaultValue() {
            return defautValue;
        }

        /**
         * The object's text is parsed as JSON to build the interval; null input or text that fails
         * to parse falls back to the default, and a parse error is printed, not thrown.
         */
        @Override
        public RoverCashVariableInstance.TimeInterval castValue(Object o) {
            if (o != null) {
                try {
                    JSONObject jo = new JSONObject(o.toString());
                    return new RoverCashVariableInstance.TimeInterval(jo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return getDefaultValue();
        }

        @Override
        public boolean isConsistent(Object o) {
            return RoverCashVariableInstance.TimeInterval.isConsistent(o);
        }


    }

    public static class JSONArrayUtils {

        /**
         * Valid when the text parses as a JSON array; only JSONException is caught, so null input
         * throws NullPointerException from toString.
         */
        public static boolean isConsistent(Object object) {
            try {
                new JSONArrayParcelable(object.toString());
                return true;
            } catch (JSONException e) {
                return false;
            }
        }

        /**
         * Never returns null: null, a blank string or unparsable text all yield an empty array,
         * while "[1,2]" yields a two-element array.
         */
        public static JSONArray castValue(Object object) {
            if (object == null) {
                return new JSONArrayParcelable();
            } else if (object instanceof String && StringUtils.isBlank(object.toString())) {
                return new JSONArrayParcelable();
            } else {
                try {
                    return new JSONArrayParcelable(object.toString());
                } catch (JSONException e) {
                    return new JSONArrayParcelable();
                }
            }
        }
    }

    public static class _BigDecimal extends RoverCashVariable<BigDecimal> {
        BigDecimal defautValue;

        public _BigDecimal(String key) {
            this(key, RoverCashScope.ENTREPRISE);
        }

        public _BigDecimal(String key, RoverCashScope scope) {
            this(key, scope, BigDecimal.ZERO);
        }

        public _BigDecimal(String key, RoverCashScope scope, BigDecimal defautValue) {
            super(key, scope, BigDecimal.class);
            this.defautValue = defautValue;
        }

        @Override
        public BigDecimal getDefaultValue() {
            return defautValue;
        }

        @Override
        public BigDecimal castValue(Object o) {
            return GetterUtil.getBigDecimal(o);
        }

        /**
         * Accepts any text the BigDecimal constructor parses, such as "12.50" or "1E3", and
         * rejects "12,5"; null also returns false because the NullPointerException is caught.
         */
        @Override
        public boolean isConsistent(Object o) {
            try {
                new BigDecimal(o.toString());
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public static class BooleanUtils {
        /**
         * Null gives false; an Integer is true only when it equals 1, so 2 is false. Other types
         * go through lowercase text: a Long 1L becomes "1" and is true, "TRUE" is true, "yes" and
         * "0" are false.
         */
        public static Boolean castValue(Object object) {
            if (object == null) {
                return false;
            } else if (object instanceof Boolean) {
                return (Boolean) object;
            } else if (object instanceof Integer) {
                return (((Integer) object) == 1);
            } else {
                String oStr = object.toString().toLowerCase();
                // matches requires the whole string to be "1", so "10" falls through to
                // parseBoolean and is false.
                if (oStr.matches("1")) {
                    return true;
                } else {
                    return Boolean.parseBoolean(oStr);
                }
            }
        }
    }

    public static class BigDecimalUtils {
        /**
         * compareTo ignores scale, so "1.0" and 1.00 count as equal.
         */
        public static boolean equals(Object s1, Object s2) {
            BigDecimal b1 = GetterUtil.getBigDecimal(s1);
            BigDecimal b2 = GetterUtil.getBigDecimal(s2);
            return b1.compareTo(b2) == 0;
        }

        /**
         * A null side returns the other side, two nulls return null, and ties return origin.
         */
        public static BigDecimal min(BigDecimal origin, BigDecimal modif) {
            if (origin == null) return modif;
            if (modif == null) return origin;
            return origin.compareTo(modif) > 0 ? modif : origin;
        }

        /**
         * Same null and tie rules as min, picking the larger value.
         */
        public static BigDecimal max(BigDecimal origin, BigDecimal modif) {
            if (origin == null) return modif;
            if (modif == null) return origin;
            return origin.compareTo(modif) < 0 ? modif : origin;
        }

        /**
         * intValue truncates, so the integer form is used only for whole values within int range:
         * 5.00 gives "5", 2.50 gives "2.50", and 3000000000 gives "3000000000" because its int
         * conversion overflows and the comparison fails.
         */
        public static String getSimpleStr(BigDecimal value) {
            //On affiche l'instance N'IMPORTE QUEL NOMBRE (positif ou négatif, entier ou réel)
            BigDecimal intValue = new BigDecimal(value.intValue());
            if (intValue.compareTo(value) == 0) {
                return String.valueOf(value.intValue());
            } else {
                return value.toPlainString();
            }
        }
    }

    public static class IntegerUtils {

        /**
         * Null maps to -1 here instead of being passed to GetterUtil.
         */
        public static Integer castValue(Object object) {
            if (object == null) {
                return -1;
            } else {
                return GetterUtil.getInt(object);
            }
        }

        /**
         * True for an optional leading minus followed only by ASCII digits: "-12" passes, while
         * "", "-" and "+5" fail. There is no range check, so "99999999999" passes though it
         * exceeds int.
         */
        public static boolean isInteger(String str) {
            if (str == null) {
                return false;
            }
            int length = str.length();
            if (length == 0) {
                return false;
            }
            int i = 0;
            if (str.charAt(0) == '-') {
                if (length == 1) {
                    return false;
                }
                i = 1;
            }
            for (; i < length; i++) {
                char c = str.charAt(i);
                if (c < '0' || c > '9') {
                    return false;
                }
            }
            return true;
        }
    }

    public static class StringArrayUtils {
        /**
         * StringUtils.equals is null-safe, so a null str matches a null element; a null array
         * throws NullPointerException in the loop.
         */
        public static boolean isInArray(String str, String[] otherArray) {
            for (String other : otherArray) {
                if (StringUtils.equals(str, other)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Joins the items' text with " , ", so ("a", 1) gives "a , 1".
         */
        public static String toString(Object... items) {
            return StringUtils.join(items, " , ");
        }

        /**
         * Decodes as UTF-8; the platform default charset is used only if UTF-8 is reported
         * unsupported.
         */
        public static String bytesToString(byte[] bytes) {
            try {
                return new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
            }
            return new String(bytes);
        }
    }
}
