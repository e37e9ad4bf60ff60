/*
 * Stand-in of the host's core (not part of this project): a way of searching a server, bound to
 * the field that the query is matched on.
 */
package org.renrovo.core.services;

public abstract class SearchMode {

    private final int fieldBinding;

    public SearchMode(int fieldBinding) {
        this.fieldBinding = fieldBinding;
    }

    public int getFieldBinding() {
        return fieldBinding;
    }

    public abstract String getDisplayName();

    public abstract boolean singleIsPerfect();

    public abstract boolean keywordSearch();
}
