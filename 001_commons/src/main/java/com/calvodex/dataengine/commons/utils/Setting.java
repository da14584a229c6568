/*
 * Describes one named setting with a default value and holds a value assigned at run time, in one
 * of two modes fixed at construction: a plain field that can be overwritten, or a Lucene SetOnce
 * that takes a single assignment. The static factories pick the value type and the mode. value()
 * and isSet() read whichever store the mode selects, while get(Settings) ignores both stores and
 * looks the key up in a Settings map, falling back to the default.
 */
package com.calvodex.dataengine.commons.utils;

import com.calvodex.dataengine.commons.connector.ConnectorType;

import java.nio.file.Path;

import org.apache.lucene.util.SetOnce;

public class Setting<T> {
    private String key;
    private T value = null;
    /**
     * Read and written only when isSetOnce is true. Lucene's SetOnce.set throws
     * AlreadySetException on a second call.
     */
    private SetOnce<T> setOnceValue = new SetOnce();

    private T defaultValue;
    private boolean isSetOnce = false;


    private Setting(String key, T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    private Setting(String key, T defaultValue, boolean setOnce){
        this.key = key;
        this.defaultValue = defaultValue;
        this.isSetOnce = setOnce;

    }

    public String getKey() {
        return key;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public void set(T value) {
        if (isSetOnce) {
            this.setOnceValue.set(value);
        } else {
            this.value = value;
        }
    }


    /**
     * Returns null until set is called. The default is not substituted here; only get(Settings)
     * falls back to it.
     */
    public T value() {
        if (isSetOnce) {
            return this.setOnceValue.get();
        } else {
            return value;
        }
    }

    public boolean isSet() {
        if (isSetOnce) {
            // A null assignment counts as unset in either mode.
            return setOnceValue.get() != null;
        } else {
            return value != null;
        }
    }


    public static Setting<Integer> intSetting(String key, int defaultValue) {
        return new Setting<Integer>(key, defaultValue);
    }

    public static Setting<Long> longSetting(String key, long defaultValue) {
        return new Setting<>(key, defaultValue);
    }

    public static Setting<Boolean> boolSetting(String key, boolean defaultValue) {
        return new Setting<>(key, defaultValue);
    }

    public static Setting<String> stringSetting(String key, String defaultValue) {
        return new Setting<>(key, defaultValue);
    }

    public static Setting<Path> pathSetting(String key, Path defaultValue) {
        return new Setting<>(key, defaultValue);
    }

    public static Setting<ConnectorType> connectorTypeSetting(String key, ConnectorType defaultValue) {
        return new Setting<>(key, defaultValue);
    }

    public static Setting<Integer> intSetOnceSetting(String key, int defaultValue) {
        return new Setting<Integer>(key, defaultValue, true);
    }

    public static Setting<Long> longSetOnceSetting(String key, long defaultValue) {
        return new Setting<Long>(key, defaultValue, true);
    }

    public static Setting<Boolean> boolSetOnceSetting(String key, boolean defaultValue) {
        return new Setting<Boolean>(key, defaultValue, true);
    }

    public static Setting<String> stringSetOnceSetting(String key, String defaultValue) {
        return new Setting<String>(key, defaultValue, true);
    }

    public static Setting<Path> pathSetOnceSetting(String key, Path defaultValue) {
        return new Setting<Path>(key, defaultValue);
    }

    public static Setting<ConnectorType> connectorTypeSetOnceSetting(String key, ConnectorType defaultValue) {
        return new Setting<ConnectorType>(key, defaultValue, true);
    }

    /**
     * The cast is unchecked, so a stored object of another type, such as a String under an
     * intSetting key, is not caught here and fails with ClassCastException where the caller uses
     * it as T.
     */
    public T get(Settings settings){
        return (T) settings.get(getKey(), getDefaultValue());
    }
}
