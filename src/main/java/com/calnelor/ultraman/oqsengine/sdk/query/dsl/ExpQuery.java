package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The query built fluently: filters are appended, the other setters replace, and all of them
 * change this query and return it.
 */
public class ExpQuery implements ExpRel {

    /**
     * Not final because project replaces the whole list, while mergeOrProjects adds to a merged
     * copy's list.
     */
    private List<ExpNode> projects = new ArrayList<>();

    /**
     * Never replaced, only appended to, so filters keep their insertion order.
     */
    private final List<ExpNode> filters = new ArrayList<>();

    private ExpSort sorts;

    /**
     * Null until groupBy is called; the list is kept by reference, not copied.
     */
    private List<ExpNode> groupBy;

    private ExpRange range;

    public ExpQuery filters(ExpNode filter) {
        filters.add(filter);
        return this;
    }

    public ExpQuery filters(List<? extends ExpNode> filters) {
        this.filters.addAll(filters);
        return this;
    }

    /**
     * Replaces the projections by a copy of the given ones (null gives none).
     */
    public ExpQuery project(List<ExpNode> projects) {
        this.projects = projects == null ? new ArrayList<>() : new ArrayList<>(projects);
        return this;
    }

    public ExpQuery sort(ExpSort sorts) {
        this.sorts = sorts;
        return this;
    }

    public ExpQuery groupBy(List<ExpNode> groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    /**
     * Sets the page: index is 1-based.
     */
    public ExpQuery range(int index, int size) {
        // Neither value is checked, and since both are always set, a range built here is never
        // isAll.
        this.range = new ExpRange(index, size);
        return this;
    }

    /**
     * A copy of the rel with the given range.
     */
    static ExpQuery copyOf(ExpRel rel, ExpRange range) {
        // project copies the list and filters appends into this query's own list, while sorts and
        // groupBy are shared by reference.
        ExpQuery query = new ExpQuery()
            .project(rel.getProjects())
            .filters(rel.getFilters())
            .sort(rel.getSorts())
            .groupBy(rel.getGroupBy());
        // Assigned directly rather than through range(int, int), so a null range carries over and
        // the copy has no page.
        query.range = range;
        return query;
    }

    @Override
    public List<ExpNode> getProjects() {
        return projects;
    }

    @Override
    public List<ExpNode> getFilters() {
        return filters;
    }

    @Override
    public ExpSort getSorts() {
        return sorts;
    }

    @Override
    public List<ExpNode> getGroupBy() {
        return groupBy;
    }

    @Override
    public ExpRange getRange() {
        return range;
    }

    @Override
    public void accept(ExpVisitor<?> visitor) {
        // Visit results are discarded, so only the visitor's side effects count; projections and
        // groupBy are not visited.
        filters.forEach(filter -> filter.accept(visitor));
        if (sorts != null) {
            sorts.accept(visitor);
        }
        if (range != null) {
            range.accept(visitor);
        }
    }

    @Override
    public ExpQuery mergeAnd(ExpRel other) {
        // This query is left unchanged, and other's filters are appended after this one's.
        ExpQuery merged = copyOf(this, range);
        merged.filters(other.getFilters());
        return merged;
    }

    /**
     * A projection counts as present when the same node, or a field of the same name, is
     * already projected.
     */
    @Override
    public ExpQuery mergeOrProjects(List<ExpNode> extraProjects) {
        ExpQuery merged = copyOf(this, range);
        for (ExpNode extra : extraProjects) {
            // Identity covers non-field nodes. A field with a null name is added unless that same
            // instance is present. Because merged.projects grows inside the loop, a name repeated
            // in extraProjects is added once.
            boolean present = merged.projects.stream().anyMatch(x -> x == extra
                || (x instanceof ExpField && extra instanceof ExpField
                && ((ExpField) x).getName() != null
                && ((ExpField) x).getName().equals(((ExpField) extra).getName())));
            if (!present) {
                merged.projects.add(extra);
            }
        }
        return merged;
    }

    @Override
    public void mutateCondition(Consumer<ExpCondition> consumer) {
        filters.forEach(filter -> mutate(filter, consumer));
    }

    private static void mutate(ExpNode node, Consumer<ExpCondition> consumer) {
        // Only ExpCondition nodes are descended into; fields, values and other nodes end the walk.
        if (node instanceof ExpCondition) {
            ExpCondition condition = (ExpCondition) node;
            consumer.accept(condition);
            // the consumer may have replaced the children, so walk a snapshot of the new ones
            for (ExpNode child : new ArrayList<>(condition.getExpNodes())) {
                mutate(child, consumer);
            }
        }
    }
}
