package com.calvodex.dataengine.commons.utils;

/**
 * Health of a service or node; sent over the wire by name.
 */
public enum HealthState {
    /**
     * DEService starts every service RED. Values are sent by name, so renaming a constant changes
     * what goes over the wire.
     */
    GREEN, RED
}
