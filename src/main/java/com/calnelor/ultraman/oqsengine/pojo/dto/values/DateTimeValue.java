package com.calnelor.ultraman.oqsengine.pojo.dto.values;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * A DATETIME value of a field. It is stored as epoch millis in the system default zone.
 */
public class DateTimeValue {

    private final IEntityField field;

    private final LocalDateTime value;

    public DateTimeValue(IEntityField field, LocalDateTime value) {
        this.field = field;
        this.value = value;
    }

    /**
     * The stored form: epoch millis of the value in ZoneId.systemDefault().
     */
    public long valueToLong() {
        // The result depends on the JVM's default zone: the same value gives different millis in
        // different zones. A time in a daylight-saving gap is moved forward by the gap's length. A
        // null value throws.
        return value.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
