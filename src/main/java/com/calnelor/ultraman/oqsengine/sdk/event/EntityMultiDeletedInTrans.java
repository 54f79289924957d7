package com.calnelor.ultraman.oqsengine.sdk.event;

import java.util.List;
import java.util.Map;

/**
 * Entities were deleted by one multi delete (in-transaction notice); data holds their last values.
 */
public class EntityMultiDeletedInTrans extends EntityMultiEvent<List<Map<String, Object>>> {

    /**
     * The list is stored as passed, not copied, so later changes to it show through getData.
     */
    public EntityMultiDeletedInTrans(String code, List<Map<String, Object>> data, Map<String, Object> context) {
        super(code, data, context);
    }
}
