package com.calnelor.ultraman.oqsengine.sdk.service;

import com.calnelor.ultraman.oqsengine.sdk.vo.dto.DictItem;

import java.util.List;

/**
 * Dictionary look-up for ENUM fields.
 */
public interface DictService {

    /**
     * The items of a dictionary.
     *
     * @param dictId dictionary id
     * @param code   dictionary code, or null for any
     * @return the items, empty when the dictionary is unknown
     */
    List<DictItem> findDictItems(String dictId, String code);
}
