package com.lorlator.liquibase;

import com.lorlator.liquibase.ext.change.ChangeWhitelist;

import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.AbstractChangeExecListener;
import liquibase.database.Database;
import liquibase.snapshot.DatabaseSnapshot;

/**
 * Caches the last snapshot taken while running change sets on a database, so
 * if a snapshot is requested again it does not have to be taken from the
 * database. The cache is flushed after any change that is not whitelisted as
 * safe, after change sets with SQL visitors, and on failure or rollback.
 */
public class SnapshotCacheListener extends AbstractChangeExecListener {
    private static ThreadLocal<SnapshotCacheListener> lookup = new ThreadLocal<>();
    private DatabaseSnapshot cachedSnapshot;
    private final Database database;


    public SnapshotCacheListener(Database database) {
        this.database = database;
    }

    @Override
    public void willRun(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, ChangeSet.RunStatus runStatus) {
        if (database == this.database)
            lookup.set(this);
    }

    @Override
    public void ran(Change change, ChangeSet changeSet, DatabaseChangeLog changeLog, Database database) {
        if (!ChangeWhitelist.getInstance().iSafeChange(change))
            flushCache(database);
    }

    @Override
    public void ran(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, ChangeSet.ExecType execType) {
        if (!changeSet.getSqlVisitors().isEmpty())
            flushCache(database);
    }

    @Override
    public void runFailed(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, Exception exception) {
        flushCache(database);
    }

    @Override
    public void rolledBack(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {
        flushCache(database);
    }

    private void flushCache(Database database) {
        if (database == this.database) {
            this.cachedSnapshot = null;
            lookup.set(null);
        }
    }

    public static DatabaseSnapshot take(Database database) {
        SnapshotCacheListener instance = lookup.get();
        return instance != null && instance.database == database ? instance.cachedSnapshot : null;
    }

    public static boolean offer(DatabaseSnapshot snapshot) {
        SnapshotCacheListener instance = lookup.get();
        if (instance != null && instance.database == snapshot.getDatabase()) {
            instance.cachedSnapshot = snapshot;
            return true;
        }
        return false;
    }

    public static void reset() {
        lookup.remove();
    }
}
