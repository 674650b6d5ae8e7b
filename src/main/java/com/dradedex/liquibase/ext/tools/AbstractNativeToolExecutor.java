package com.dradedex.liquibase.ext.tools;

import liquibase.changelog.ChangeSet;
import liquibase.executor.jvm.JdbcExecutor;

/**
 * Base of the executors that run a changeset through a native tool. Liquibase hands the changeset
 * that names the executor in runWith to modifyChangeSet before running it. While that changeset
 * runs, the executor also serves as the "jdbc" executor, so queries stay on JDBC.
 */
public abstract class AbstractNativeToolExecutor extends JdbcExecutor {

    /**
     * getName returns this, so it is the name a changeset gives in runWith.
     */
    private final String toolName;
    protected ChangeSet changeSet;

    protected AbstractNativeToolExecutor(String toolName) {
        this.toolName = toolName;
    }

    @Override
    public String getName() {
        return toolName;
    }

    @Override
    public void modifyChangeSet(ChangeSet changeSet) {
        // Replaced for each changeset handed over; it holds only the latest one.
        this.changeSet = changeSet;
    }
}
