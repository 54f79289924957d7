package com.calnelor.ultraman.oqsengine.sdk.facade.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * JSON body of the message of a half successful multi operation:
 * {"failedMapList": [{"field": "reason"}, ...]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MultiResult {

    /**
     * Null until set. Unknown JSON keys are ignored, so a message with other fields still parses.
     */
    private List<Map<String, String>> failedMapList;

    public MultiResult() {
    }

    public List<Map<String, String>> getFailedMapList() {
        return failedMapList;
    }

    public void setFailedMapList(List<Map<String, String>> failedMapList) {
        this.failedMapList = failedMapList;
    }
}
