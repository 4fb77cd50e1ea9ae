/*
 * Base for custom Liquibase changes that inspect the live schema and look at the other changes in
 * the changelog. Subclasses get a snapshot of tables, columns and primary keys, either reused from
 * SnapshotCacheListener or freshly built and then offered back to it. Validation helpers add
 * errors to a caller-supplied ValidationErrors instead of throwing. dynamicCheckSum folds the
 * checksums of selected changes from other changesets into this change's own checksum.
 */
package com.lorlator.liquibase.ext.change;

import com.lorlator.liquibase.SnapshotCacheListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.change.AbstractChange;
import liquibase.change.Change;
import liquibase.change.ChangeFactory;
import liquibase.change.CheckSum;
import liquibase.change.ColumnConfig;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.exception.ValidationErrors;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.sql.visitor.SqlVisitor;
import liquibase.structure.core.Column;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Table;

public abstract class AbstractNetdChange extends AbstractChange {

    /**
     * Builds a snapshot only when SnapshotCacheListener.take returns null; the new snapshot covers
     * just Column, Table and PrimaryKey objects in the default schema.
     */
    protected DatabaseSnapshot getSnapshot(Database database) throws DatabaseException, InvalidExampleException {
        DatabaseSnapshot reuseWithinChangeSet = SnapshotCacheListener.take(database);

        if (reuseWithinChangeSet != null) {
            return reuseWithinChangeSet;
        }
        SnapshotControl snapshotControl = new SnapshotControl(database, false, Column.class, Table.class, PrimaryKey.class);
        DatabaseSnapshot databaseSnapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(database.getDefaultSchema(), database, snapshotControl);
        // Offering the new snapshot lets later take calls reuse it instead of querying the
        // database again.
        SnapshotCacheListener.offer(databaseSnapshot);
        return databaseSnapshot;

    }
    /**
     * Adds an error, without throwing, when the "jdbc" executor for this database reports that it
     * does not update the database.
     */
    protected void alertUsage(ValidationErrors validate, Database database) {
        if (! Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).updatesDatabase()) {
            validate.addError("Please use LoggingJdbcExectuor. It will wrong unless DB is latest schema.");
        }
    }

    /**
     * Compatibility is checked by exact class through List.contains, so a subclass of a listed
     * class still counts as incompatible.
     */
    protected void exclusiveUsage(ValidationErrors validate, List<Class<? extends Change>> compatibleChangeClass) {
        for (Change change : getChangeSet().getChanges()) {
            if (change == this) {
                // only changes before this one are checked
                break;
            }
            if (! compatibleChangeClass.contains(change.getClass())) {
                validate.addError(String.format("netd:%s is not compatible with %s in a changeset, please split changeset",
                        Scope.getCurrentScope().getSingleton(ChangeFactory.class).getChangeMetaData(this).getName(),
                        Scope.getCurrentScope().getSingleton(ChangeFactory.class).getChangeMetaData(change).getName()
                ));
            }

        }
    }

    /**
     * Throws rather than returning an empty list when the table has no primary key.
     */
    protected List<ColumnConfig> getPrimaryKeyColumnNames(Table baseTable) throws DatabaseException {
        PrimaryKey primaryKey = baseTable.getPrimaryKey();
        if (primaryKey == null) {
            throw new DatabaseException(baseTable.getName() + " has missing primary key");
        }
        return columnsToConfig(primaryKey.getColumns());
    }

    protected List<ColumnConfig> getColumnConfig(Table baseTable) {
        return columnsToConfig(baseTable.getColumns());
    }

    /**
     * The returned list cannot be modified; an empty column list gives an empty list.
     */
    protected List<ColumnConfig> columnsToConfig(List<Column> columns) {
        List<ColumnConfig> ret =  new ArrayList<>(columns.size());
        for (Column col : columns) {
            ret.add(new ColumnConfig(col));
        }
        return Collections.unmodifiableList(ret);
    }

    /**
     * Starts from the checksum of this change's own serialized form and mixes in changes from
     * other changesets that match criteriaPattern.
     */
    protected CheckSum dynamicCheckSum(Pattern criteriaPattern) {

        CheckSum checkSumBySerializeXmlTag = super.generateCheckSum();
        ChangeSet enclosedChangeSet = getChangeSet();
        DatabaseChangeLog enclosedChangeLogFile = enclosedChangeSet.getChangeLog();
        DatabaseChangeLog rootChangeLog = enclosedChangeLogFile.getRootChangeLog();
        List<ChangeSet> allchangeSets = rootChangeLog.getChangeSets();
        StringBuilder stringToMD5 = new StringBuilder();
        ChangeSetPatternVisitor changeSetVisitor = new ChangeSetPatternVisitor(criteriaPattern);

        // Walks every changeset of the root changelog in order, so adding, removing or reordering
        // a matching change elsewhere alters the result.
        for (ChangeSet changeSet : allchangeSets) {
            // This change's own changeset is skipped.
            if (changeSet == enclosedChangeSet) {
                continue;
            }

            for (Change anotherChange : changeSet.getChanges()) {

                // Changes accepted by iSafeChange never contribute, even if they would match the
                // pattern.
                if (ChangeWhitelist.getInstance().iSafeChange(anotherChange)) {
                    continue;
                }

                if (!changeSetVisitor.visit(anotherChange)) {
                    continue;
                }

                stringToMD5.append(anotherChange.generateCheckSum().toString()).append(';');
            }

            for (SqlVisitor sqlVisitor : changeSet.getSqlVisitors()) {
                if (changeSetVisitor.visit(sqlVisitor)) {
                    stringToMD5.append(sqlVisitor.generateCheckSum().toString()).append(';');
                }
            }
        }

        // With nothing matched, the plain checksum is returned unchanged. With matches A and B,
        // the hashed string is "base;A;B;".
        if (stringToMD5.length() == 0) {
            return checkSumBySerializeXmlTag;
        }
        stringToMD5.insert(0, checkSumBySerializeXmlTag.toString() + ';');
        return CheckSum.compute(stringToMD5.toString());
    }
}
