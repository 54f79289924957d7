/*
 * A named table exposing its column names and rows as string-keyed maps.
 */
package com.calnelor.ultraman.oqsengine.sdk.store;

import java.util.List;
import java.util.Map;

public interface TableLike {

    String name();

    String[] columns();

    List<Map<String, ?>> getStore();
}
