/*
 * Declares a deprecated conversion of an EntityUp, interpreted through the given entity class,
 * into a Record.
 */
package com.calnelor.ultraman.oqsengine.sdk.service;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.EntityUp;

@Deprecated
public interface HandleResultValueService {

    Record toRecord(IEntityClass entityClass, EntityUp entityUp);
}
