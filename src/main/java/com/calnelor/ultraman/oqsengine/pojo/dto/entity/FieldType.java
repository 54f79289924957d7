package com.calnelor.ultraman.oqsengine.pojo.dto.entity;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Field types. getType() is the code the engine uses on the wire; every value travels as a string.
 */
public enum FieldType {

    BOOLEAN("Boolean", Boolean.class) {
        @Override
        public boolean canParseFrom(String value) {
            // Only true or false in any letter case is accepted. "1" or "yes" is rejected, and
            // null gives false.
            return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
        }
    },

    ENUM("Enum", String.class),

    LONG("Long", Long.class) {
        @Override
        public boolean canParseFrom(String value) {
            try {
                // Values outside the long range, decimals and null all fail.
                Long.parseLong(value);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
    },

    /**
     * Stored as epoch millis; ISO LocalDateTime text is accepted too.
     */
    DATETIME("DateTime", Long.class) {
        @Override
        public boolean canParseFrom(String value) {
            // Epoch millis are tried first. Otherwise the text must parse as an ISO local
            // date-time.
            try {
                Long.parseLong(value);
                return true;
            } catch (Exception ex) {
                try {
                    LocalDateTime.parse(value);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }
    },

    STRING("String", String.class),

    DECIMAL("Decimal", BigDecimal.class) {
        @Override
        public boolean canParseFrom(String value) {
            try {
                // Accepts forms such as "12.50" or "1E3". Null fails.
                new BigDecimal(value);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
    },

    STRINGS("Strings", String.class);

    private final String type;

    private final Class<?> javaType;

    FieldType(String type, Class<?> javaType) {
        this.type = type;
        this.javaType = javaType;
    }

    /**
     * The wire code of the type.
     */
    public String getType() {
        return type;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /**
     * Whether the text is a valid value of this type; text types accept any text.
     */
    public boolean canParseFrom(String value) {
        // Null is rejected. Any other text passes.
        return value != null;
    }

    /**
     * The type of a wire code (letter case ignored); an unknown code gives STRING.
     */
    public static FieldType fromRawType(String rawType) {
        for (FieldType fieldType : values()) {
            if (fieldType.type.equalsIgnoreCase(rawType)) {
                return fieldType;
            }
        }
        // Null also falls through to STRING, since equalsIgnoreCase(null) is false.
        return STRING;
    }
}
