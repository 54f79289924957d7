package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

import java.util.List;
import java.util.function.Consumer;

/**
 * A query: projections, filters (the top-level filters are ANDed), sorts, grouping and range.
 */
public interface ExpRel {

    List<ExpNode> getProjects();

    /**
     * ExpQuery returns its live list, so adding to it changes the query.
     */
    List<ExpNode> getFilters();

    /**
     * The sorts, or null.
     */
    ExpSort getSorts();

    /**
     * Null for an ExpQuery whose groupBy was never set.
     */
    List<ExpNode> getGroupBy();

    /**
     * The range, or null.
     */
    ExpRange getRange();

    /**
     * Lets the visitor visit every filter node, then the sorts and the range when set.
     */
    void accept(ExpVisitor<?> visitor);

    /**
     * A new query whose filters are this query's filters AND the other's; projections, sorts,
     * grouping and range are this query's.
     */
    ExpRel mergeAnd(ExpRel other);

    /**
     * A new query with the given projections added where not already present.
     */
    ExpRel mergeOrProjects(List<ExpNode> projects);

    /**
     * Applies the consumer to every condition of the filter trees, parents before children.
     */
    void mutateCondition(Consumer<ExpCondition> consumer);
}
