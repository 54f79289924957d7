package com.calnelor.ultraman.oqsengine.pojo.constants;

/**
 * Fields the system fills in; getName() is the field name in a record or body.
 */
public enum SystemField {

    /**
     * Names are the keys used in a record or body, not the constant names.
     */
    TENANT_ID("tenant_id"),

    CREATE_TIME("create_time"),

    CREATE_USER_NAME("create_user_name"),

    TENANT_CODE("tenant_code");

    private final String name;

    SystemField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
