package tv.velbedex.hfsm;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import quince.Function;
import quince.Iterables;
import quince.Objects;
import quince.Optional;
import quince.Pair;
import quince.Preconditions;
import quince.UnmodifiableList;
import quince.UnmodifiableSet;
import quince.Verify;

/**
 * Tree-class for building state hierarchy.
 */
public class Tree<T> {

    /**
     * Factory method for building new small trees. The main idea behind it is to build a tree that
     * looks like a tree in the source code.
     */
    @SafeVarargs // Creating an UnmodifiableSet does not allow the array to escape.
    public static <T> Tree<T> tree(T value, Tree<T>... children) {
        // A duplicate child is rejected, since the set would then be smaller than the array.
        Set<Tree<T>> unmodifiableSet = UnmodifiableSet.copyOf(children);
        Preconditions.checkArgument(unmodifiableSet.size() == children.length);
        return tree(value, unmodifiableSet);
    }

    public static <T> Tree<T> tree(T value, Set<Tree<T>> children) {
        return new Tree<>(value, UnmodifiableSet.copyOf(children));
    }

    public final T value;
    public final Set<Tree<T>> children;


    /**
     * Use one of the static factory methods {@link #tree(Object, Set)} or {@link #tree(Object, Tree[])} instead.
     */
    public Tree(T value, Set<Tree<T>> children) {
        // A null value or null children fail immediately.
        this.value = Preconditions.checkNotNull(value);
        this.children = Preconditions.checkNotNull(children);
    }

    /**
     * Checks if there's a direct child of this tree with value
     */
    public boolean hasChild(T value) {
        for (Tree<T> tree : children) {
            if (Objects.equal(value, tree.value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This goes down the hierarchy and returns the part of the hierarchy starting from {@code value}.
     * It expects that value is unique in the entire tree.
     */
    public Tree<T> getTree(T value) {
        // Throws if value is not in the tree, because pathTo is then absent.
        return getTree(pathTo(value).get());
    }

    /**
     * @see #getTree(Object)
     */
    public Tree<T> getTree(List<T> path) {

        // Each path element must be a child of the tree before it. If no child matches, the tree
        // stays put, and the verify only passes if the element equals that tree's value. This is
        // what lets a path begin with the root's own value.
        Tree<T> currentTree = this;
        for (T value : path) {
            for (Tree<T> child : currentTree.children) {
                if (Objects.equal(child.value, value)) {
                    currentTree = child;
                    break;
                }
            }
            Verify.verify(Objects.equal(value, currentTree.value));
        }
        return currentTree;
    }

    /**
     * Finds a path from root to this value inside the tree.
     */
    public Optional<List<T>> pathTo(T value) {
        // Depth-first search. The path leaves out the root's value and ends with value. Example:
        // in Root>A>B, pathTo(B) is [A, B] and pathTo(Root) is empty. Absent when value is not
        // found.
        if (Objects.equal(this.value, value)) {
            return Optional.<List<T>>of(Collections.<T>emptyList());
        } else {
            for (Tree<T> child : children) {
                Optional<List<T>> pathTo = child.pathTo(value);
                if (pathTo.isPresent()) {
                    List<T> result = UnmodifiableList.<T>builder().add(child.value).addAll(pathTo.get()).build();
                    return Optional.of(result);
                }
            }
            return Optional.absent();
        }
    }

    /**
     * Executes function over all values from root to leafs.
     */
    public void foreach(Function<T, Void> function) {
        // Pre-order: a parent is visited before its children. Sibling order follows the set's
        // iteration order.
        function.apply(value);
        for (Tree<T> child : children) {
            child.foreach(function);
        }
    }

    /**
     * Finds a path (left:up, right:down) from start to target inside the tree.
     */
    public Pair<List<T>, List<T>> path(T start, T target) {
        // Both values must be in the tree. Example: start path [A, B, C] and target path [A, D]
        // share 1 element, so up is [C, B] (innermost first) and down is [D]. When target is an
        // ancestor of start, down is empty.
        final List<T> pathFromStart = Collections.unmodifiableList(pathTo(start).get());
        final List<T> pathToTarget = Collections.unmodifiableList(pathTo(target).get());
        final int commonStartLength = commonStartElements(pathFromStart, pathToTarget);
        return Pair.of(
            UnmodifiableList.reverse(drop(commonStartLength, pathFromStart)),
            UnmodifiableList.copyOf(drop(commonStartLength, pathToTarget).iterator())
        );
    }

    /**
     * Returns the list without its first {@code n} elements.
     */
    static <T> List<T> drop(final int n, List<T> list) {
        return UnmodifiableList.copyOf(Iterables.drop(n, list).iterator());
    }

    /**
     * Counts how many leading elements the two lists have in common.
     *
     * @param first     first list
     * @param second    second list
     * @return number of equal elements at the start of both lists
     */
    static <T> int commonStartElements(List<T> first, List<T> second) {
        // Stops at the first mismatch. Example: [A, B, C] and [A, D] give 1.
        int result = 0;
        for (Pair<T, T> pair : Iterables.zip(first, second)) {
            if (Objects.equal(pair.getLeft(), pair.getRight())) {
                result++;
            } else {
                return result;
            }
        }
        return result;
    }

    /**
     * Compares the value and the whole subtree, so equal trees have the same shape.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tree<?> tree = (Tree<?>) o;

        if (!children.equals(tree.children)) return false;
        return value.equals(tree.value);
    }

    @Override
    public int hashCode() {
        int result = value.hashCode();
        result = 31 * result + children.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return Tree.class.getSimpleName() + "{" +
                "value=" + value +
                ", children=" + children +
                '}';
    }
}
