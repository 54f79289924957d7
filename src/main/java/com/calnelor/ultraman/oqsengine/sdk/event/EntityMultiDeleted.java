package com.calnelor.ultraman.oqsengine.sdk.event;

import java.util.List;
import java.util.Map;

/**
 * Entities were deleted by one multi delete (post-commit notice); data holds their last values.
 */
public class EntityMultiDeleted extends EntityMultiEvent<List<Map<String, Object>>> {

    /**
     * The list is stored as passed, not copied, so later changes to it show through getData.
     */
    public EntityMultiDeleted(String code, List<Map<String, Object>> data, Map<String, Object> context) {
        super(code, data, context);
    }
}
