/*
 * Lists the repository types, each with a text label and a default range field and time field;
 * both current types use TIME_GENERATED for both.
 */
package com.calvodex.dataengine.commons.datarepository;

public enum DRType {
    
    GENERIC("generic") {
        @Override
        public String getDefaultRangeField() {
            return "TIME_GENERATED";
        }

        @Override
        public String getDefaultTimeField() {
            return "TIME_GENERATED";
        }
    },
    AUDIT_LOG("audit-log") {
        @Override
        public String getDefaultRangeField() {
            return "TIME_GENERATED";
        }

        @Override
        public String getDefaultTimeField() {
            return "TIME_GENERATED";
        }
    };

    private String typeText;

    DRType(String typeText) {
        this.typeText = typeText;
    }

    public abstract String getDefaultRangeField();
    public abstract String getDefaultTimeField();

    /**
     * Returns the label rather than the constant name, so get(type.toString()) gives back the same
     * type.
     */
    public String toString() {
        return this.typeText;
    }

    /**
     * Matches the label ignoring case, e.g. "Audit-Log" gives AUDIT_LOG; unknown text or null
     * gives null.
     */
    public static DRType get(String typeText) {
        for (DRType drType : DRType.values()) {
            if (drType.typeText.equalsIgnoreCase(typeText)) {
                return drType;
            }
        }
        return null;
    }
}
