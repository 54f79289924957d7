/*
 * Creates one customer and updates it twice, which gives three versions. The test then checks that
 * the changelog list is ordered newest first with 1-based pages, that the count per id agrees, and
 * that replaying a version rebuilds the values held at that version. The versions read from the
 * list are reused as replay targets, so the listing must work before replay can be checked.
 */
package com.calnelor.ultraman.oqsengine.sdk.read;

import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.ChangelogResponse;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacadeImpl;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.ResultStatus;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.IEntityClassGroup;

import io.vavr.control.Either;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Change log list and count, replay of a version.
 */
class ChangelogTest {

    /** Breaks when listing, paging or counting the changes of an entity, or replaying a version, fails. */
    @Test
    void listsCountsAndReplaysChanges() {
        EntityFacadeImpl facade = bean(EntityFacadeImpl.class);
        // The same context map is passed to the create, both updates and getReader.
        Map<String, Object> ctx = new HashMap<>();
        long id = join(facade.create(CUSTOMER, body("name", "v1", "tag", tag()), ctx)).get();
        join(facade.updateById(CUSTOMER, id, body("name", "v2"), ctx)).get();
        join(facade.updateById(CUSTOMER, id, body("name", "v3"), ctx)).get();

        // Page 1 with size 10 holds all three changes at once.
        List<ChangelogResponse> all = join(facade.getChangelogList(id, CUSTOMER.id(), true, 1, 10)).get();
        List<Long> versions = all.stream().map(ChangelogResponse::getVersion).collect(Collectors.toList());
        assertEquals(3, versions.size());
        // Versions must strictly decrease: index 0 is the "v3" update and index 2 is the create.
        assertTrue(versions.get(0) > versions.get(1) && versions.get(1) > versions.get(2));
        // Page 2 with size 2 skips the two newest changes and leaves only the oldest version.
        assertEquals(Arrays.asList(versions.get(2)), join(facade.getChangelogList(id, CUSTOMER.id(), true, 2, 2)).get()
            .stream().map(ChangelogResponse::getVersion).collect(Collectors.toList()));
        // getCountMap is keyed by entity id, so the count for this id is 3, one per write.
        assertEquals(3L, join(facade.getChangelogCount(CUSTOMER.id(), Collections.singletonList(id))).get().getCountMap().get(id));

        IEntityClassGroup group = facade.getReader(CUSTOMER, ctx);
        // versions.get(2) is the create, so replaying it gives "v1"; versions.get(1) is the first
        // update and gives "v2".
        assertEquals("v1", join(facade.replay(id, group, versions.get(2), true)).get().get("name").get());
        assertEquals("v2", join(facade.replay(id, group, versions.get(1), true)).get().get("name").get());
        // A version 100 past the newest matches no change, so replay returns a Left with NOT_FOUND
        // instead of throwing.
        Either<ResultStatus, Record> missing = join(facade.replay(id, group, versions.get(0) + 100, true));
        assertEquals(ResultStatus.OriginStatus.NOT_FOUND, missing.getLeft().getOriginCause());
    }
}
