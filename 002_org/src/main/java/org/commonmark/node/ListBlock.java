/*
 * Shared state for list nodes: tightness plus task-list data. The two task-list fields are
 * protected, so subclasses can read and write them directly as well as through the public
 * accessors; the prefix skeleton stays null until set.
 */
package org.commonmark.node;

/**
 * Common node superclass for block lists ({@link BulletList}, {@link OrderedList} and {@link DefinedList}).
 */
public abstract class ListBlock extends Block {

    private boolean tight;
    protected boolean containTaskList;
    protected String taskListPrefixSkeleton;

    public boolean isTight() {
        return tight;
    }

    public void setTight(boolean tight) {
        this.tight = tight;
    }

    public boolean isContainTaskList() {
        return containTaskList;
    }

    public void setContainTaskList(boolean containTaskList) {
        this.containTaskList = containTaskList;
    }

    public String getTaskListPrefixSkeleton() {
        return taskListPrefixSkeleton;
    }

    public void setTaskListPrefixSkeleton(String taskListPrefixSkeleton) {
        this.taskListPrefixSkeleton = taskListPrefixSkeleton;
    }
}
