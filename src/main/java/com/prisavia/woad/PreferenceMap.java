package com.prisavia.woad;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Handles SharedPreferences and Bundles. Converts everything to and from String values.
 */
public class PreferenceMap extends HashMap<String, String> {
    /**
     * Load a boolean from the preferences.
     * @param preferences  preferences source to load from
     * @param name  name of the value to load
     * @param def  default value if not found in the preferences
     */
    public void loadBoolean(SharedPreferences preferences, String name, Boolean def) {
        // The map holds only text; true is stored as "true". def is unboxed, so a null default
        // throws NullPointerException.
        put(name, Boolean.toString(preferences.getBoolean(name, def)));
    }

    /**
     * Load an integer from the preferences.
     * @param preferences  preferences source to load from
     * @param name  name of the value to load
     * @param def  default value if not found in the preferences
     */
    public void loadInt(SharedPreferences preferences, String name, Integer def) {
        // Stored as decimal text; 42 becomes "42". A null def throws NullPointerException on
        // unboxing.
        put(name, Integer.toString(preferences.getInt(name, def)));
    }

    /**
     * Load a long value from the preferences.
     * @param preferences  preferences source to load from
     * @param name  name of the value to load
     * @param def  default value if not found in the preferences
     */
    public void loadLong(SharedPreferences preferences, String name, Long def) {
        // Stored as decimal text. A null def throws NullPointerException on unboxing.
        put(name, Long.toString(preferences.getLong(name, def)));
    }

    /**
     * Load a string from the preferences.
     * @param preferences  preferences source to load from
     * @param name  name of the value to load
     * @param def  default value if not found in the preferences
     */
    public void loadString(SharedPreferences preferences, String name, String def) {
        // A null from the preferences falls back to def, so a null def stores null under name.
        String value = preferences.getString(name, def);
        if (value != null)
            put(name, value);
        else
            put(name, def);
    }

    /**
     * Cloning is not supported; always throws.
     */
    @Override
    public final PreferenceMap clone() {
        // Overridden so HashMap's shallow clone is never used; every call throws AssertionError.
        throw new AssertionError();
    }

    /**
     * Populate from a Bundle.
     *
     * @param bundle  the object to load from
     */
    public void fromBundle(Bundle bundle) {
        // Keys already in the map but absent from the bundle are kept. A bundle value that is not
        // a String comes back null from getString, and null is stored.
        for (String key : bundle.keySet())
            put(key, bundle.getString(key));
    }

    /**
     * Write to a Bundle.
     *
     * @param bundle  the object to save to
     */
    public void toBundle(Bundle bundle) {
        // Every entry is written as a string and replaces any bundle value with the same key.
        for (Entry<String, String> entry : this.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Get a boolean value from the map. If not found, return 'def' (the default value).
     * Stored as a String value.
     * @param name  name of the value to read
     * @param def  value to use if name is not in the map
     * @return value stored in the map, or 'def' if not found
     */
    public Boolean getBoolean(String name, Boolean def) {
        // Any text other than "true" (case ignored) parses as false; for example, "yes" gives
        // false, not def.
        String value = this.get(name);
        if (value != null)
            return Boolean.parseBoolean(value);
        else
            return def;
    }

    /**
     * Write a boolean value from the map to the editor.
     * @param editor  SharedPreferences editor to put the value in
     * @param name  name of the value to use as the lookup key
     * @param def  value to use if 'name' isn't defined in the map
     */
    public void putBoolean(SharedPreferences.Editor editor, String name, Boolean def) {
        String value = this.get(name);
        // def is unboxed when the key is missing, so a null def throws NullPointerException.
        editor.putBoolean(name, (value != null) ? Boolean.parseBoolean(value) : def);
    }
    /**
     * Get a byte value from the map. If not found, return 'def' (the default value).
     * Stored as a String value.
     * @param name  name of the value to read
     * @param def  value to use if name is not in the map
     * @return value stored in the map, or 'def' if not found
     */
    public byte getByte(String name, byte def) {
        // Non-numeric or out-of-range text returns def instead of throwing; "200" is above 127 and
        // gives def.
        String value = this.get(name);
        if (value != null) {
            try {
                return Byte.parseByte(value);
            } catch (NumberFormatException nfe) {
                return def;
            }
        }
        else
            return def;
    }

    /**
     * Get an integer value from the map. If not found, return 'def' (the default value).
     * Stored as a String value.
     * @param name  name of the value to read
     * @param def  value to use if name is not in the map
     * @return value stored in the map, or 'def' if not found
     */
    public int getInt(String name, int def) {
        // Non-numeric text or a value outside the int range returns def instead of throwing.
        String value = this.get(name);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                return def;
            }
        }
        else
            return def;
    }

    /**
     * Write an integer value from the map to the editor.
     * @param editor  SharedPreferences editor to put the value in
     * @param name  name of the value to use as the lookup key
     * @param def  value to use if name is not found in the map
     */
    public void putInt(SharedPreferences.Editor editor, String name, Integer def) {
        String value = this.get(name);
        // Unlike getInt, unparseable text throws NumberFormatException here. A missing key with a
        // null def throws NullPointerException.
        editor.putInt(name, (value != null) ? Integer.parseInt(value) : def);
    }

    /**
     * Write a long value from the map to the editor.
     * @param editor  SharedPreferences editor to put the value in
     * @param name  name of the value to use as the lookup key
     * @param def  value to use if name is not found in the map
     */
    public void putLong(SharedPreferences.Editor editor, String name, Long def) {
        String value = this.get(name);
        // Unparseable text throws NumberFormatException. A missing key with a null def throws
        // NullPointerException.
        editor.putLong(name, (value != null) ? Long.parseLong(value) : def);
    }

    /**
     * Get a String value from the map. If not found, return 'def' (the default value).
     * @param name  name of the value to read
     * @param def  value to use if name is not in the map
     * @return value stored in the map, or 'def' if not found
     */
    public String getString(String name, String def) {
        // An entry stored as null also returns def.
        String value = this.get(name);
        if (value == null)
            return def;
        else
            return value;
    }

    /**
     * Write a String value from the map to the editor.
     * @param editor  SharedPreferences editor to put the value in
     * @param name  name of the value to use as the lookup key in the map
     * @param def  value to use if name is not found in the map
     */
    public void putString(SharedPreferences.Editor editor, String name, String def) {
        String value = this.get(name);
        // An entry stored as null is written as def.
        editor.putString(name, (value != null) ? value : def);
    }
}
