package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

/**
 * Visitor over the nodes of a query expression tree.
 *
 * @param <T> result of a visit
 */
public interface ExpVisitor<T> {

    /**
     * One overload per node type; each node's accept picks the matching one.
     */
    T visit(ExpField field);

    T visit(ExpCondition condition);

    T visit(ExpValue value);

    T visit(ExpBi bi);

    T visit(ExpSort expSort);

    T visit(ExpRange range);
}
