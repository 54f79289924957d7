package com.calnelor.ultraman.oqsengine.sdk.event;

import java.util.List;
import java.util.Map;

/**
 * Entities were created by one multi create (post-commit notice); data holds their values.
 */
public class EntityMultiCreated extends EntityMultiEvent<List<Map<String, Object>>> {

    /**
     * The list is stored as passed, not copied, so later changes to it show through getData.
     */
    public EntityMultiCreated(String code, List<Map<String, Object>> data, Map<String, Object> context) {
        super(code, data, context);
    }
}
