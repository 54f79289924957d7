package com.calnelor.ultraman.oqsengine.sdk.vo.dto;

/**
 * One entry of a dictionary: the stored value and its display text.
 */
public class DictItem {

    private final String value;

    private final String text;

    public DictItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "DictItem{value='" + value + "', text='" + text + "'}";
    }
}
