package com.calnelor.ultraman.oqsengine.sdk.query.tree;

/**
 * A node of a binary tree: a value and up to two children.
 *
 * @param <T> value type
 */
public class BinaryTreeNode<T> {

    private final T value;

    private final BinaryTreeNode<T> left;

    private final BinaryTreeNode<T> right;

    /**
     * A leaf, with both children null.
     */
    public BinaryTreeNode(T value) {
        this(value, null, null);
    }

    /**
     * Either child may be null, and no field can change after construction.
     */
    public BinaryTreeNode(T value, BinaryTreeNode<T> left, BinaryTreeNode<T> right) {
        this.value = value;
        this.left = left;
        this.right = right;
    }

    public T getValue() {
        return value;
    }

    public BinaryTreeNode<T> getLeft() {
        return left;
    }

    public BinaryTreeNode<T> getRight() {
        return right;
    }
}
