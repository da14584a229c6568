/*
 * Wraps a string-keyed map of setting values. The two-argument get returns the default when the
 * key is absent or maps to null, and the getAs methods cast the raw value, throwing
 * ClassCastException if it holds another type. The map passed to the second constructor is stored
 * directly, so later changes through either reference are shared.
 */
package com.calvodex.dataengine.commons.utils;

import java.util.HashMap;
import java.util.Map;

public class Settings {
    private Map<String , Object> settingsMap;

    public Settings(){
        this.settingsMap = new HashMap<>();
    }

    public Settings(Map<String , Object> settingsMap){
        this.settingsMap = settingsMap;
    }

    public void put(String key, Object value){
        this.settingsMap.put(key ,value);
    }

    public Object get(String key){
        return this.settingsMap.get(key);
    }

    public Object get(String key, Object defaultValue){
        Object retVal = get(key);
        return retVal==null ? defaultValue : retVal;
    }

    public Integer getAsInt(String key){
        return (Integer) this.settingsMap.get(key);
    }

    public String getAsString(String key){
        return (String) this.settingsMap.get(key);
    }

    public Long getAsLong(String key){
        return (Long) this.settingsMap.get(key);
    }

    public Boolean getAsBoolean(String key){
        return (Boolean) this.settingsMap.get(key);
    }
}
