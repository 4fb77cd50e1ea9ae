/*
 * Sorts Liquibase change classes into named groups and unions nine of them into one set, against
 * which a change's exact runtime class is checked. The set takes the audit-table, data,
 * constraint, sequence, index, stored procedure, view, dummy and table metadata groups. The
 * table/column group and the SQL group are built but not added, so changes of those classes report
 * false. A single instance is created during class initialization and shared through
 * getInstance().
 */
package com.lorlator.liquibase.ext.change;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import liquibase.change.Change;
import liquibase.change.core.AddAutoIncrementChange;
import liquibase.change.core.AddDefaultValueChange;
import liquibase.change.core.AddForeignKeyConstraintChange;
import liquibase.change.core.AddLookupTableChange;
import liquibase.change.core.AddNotNullConstraintChange;
import liquibase.change.core.AddPrimaryKeyChange;
import liquibase.change.core.AddUniqueConstraintChange;
import liquibase.change.core.AlterSequenceChange;
import liquibase.change.core.CreateIndexChange;
import liquibase.change.core.CreateProcedureChange;
import liquibase.change.core.CreateSequenceChange;
import liquibase.change.core.CreateTableChange;
import liquibase.change.core.CreateViewChange;
import liquibase.change.core.DeleteDataChange;
import liquibase.change.core.DropAllForeignKeyConstraintsChange;
import liquibase.change.core.DropColumnChange;
import liquibase.change.core.DropDefaultValueChange;
import liquibase.change.core.DropForeignKeyConstraintChange;
import liquibase.change.core.DropIndexChange;
import liquibase.change.core.DropNotNullConstraintChange;
import liquibase.change.core.DropPrimaryKeyChange;
import liquibase.change.core.DropProcedureChange;
import liquibase.change.core.DropSequenceChange;
import liquibase.change.core.DropTableChange;
import liquibase.change.core.DropUniqueConstraintChange;
import liquibase.change.core.DropViewChange;
import liquibase.change.core.EmptyChange;
import liquibase.change.core.ExecuteShellCommandChange;
import liquibase.change.core.InsertDataChange;
import liquibase.change.core.LoadDataChange;
import liquibase.change.core.MergeColumnChange;
import liquibase.change.core.ModifyDataTypeChange;
import liquibase.change.core.OutputChange;
import liquibase.change.core.RawSQLChange;
import liquibase.change.core.RenameSequenceChange;
import liquibase.change.core.RenameTableChange;
import liquibase.change.core.RenameViewChange;
import liquibase.change.core.SQLFileChange;
import liquibase.change.core.SetColumnRemarksChange;
import liquibase.change.core.SetTableRemarksChange;
import liquibase.change.core.StopChange;
import liquibase.change.core.TagDatabaseChange;
import liquibase.change.core.UpdateDataChange;

/**
 * A whitelist of change types that are considered safe.
 * Table/column changes and SQL changes are not part of the whitelist.
 *
 */
public class ChangeWhitelist {

    /**
     * The group lists are per-instance fields rather than static, so Java initializes them before
     * the constructor body reads them. Each is wrapped unmodifiable, so callers cannot change a
     * group through it.
     */
    List<Class<? extends Change>> AUDIT_TABLE_CHANGE = Collections.unmodifiableList(Arrays.asList(
            ForceAuditSnapshotChange.class, DisableAuditTriggerChange.class, EnableAuditTableChange.class, AbstractEnableAuditTableChange.class));

    List<Class<? extends Change>> DATA_ONLY_CHANGE = Collections.unmodifiableList(Arrays.asList(
            InsertDataChange.class, UpdateDataChange.class, DeleteDataChange.class, LoadDataChange.class,
            TagDatabaseChange.class));
    List<Class<? extends Change>> CONSTRAINT_CHANGE = Collections.unmodifiableList(Arrays.asList(
            AddForeignKeyConstraintChange.class, DropForeignKeyConstraintChange.class, DropAllForeignKeyConstraintsChange.class,
            AddNotNullConstraintChange.class, DropNotNullConstraintChange.class,
            AddUniqueConstraintChange.class, DropUniqueConstraintChange.class));
    List<Class<? extends Change>> SEQUENCE_CHANGE = Collections.unmodifiableList(Arrays.asList(
            CreateSequenceChange.class, AlterSequenceChange.class, DropSequenceChange.class, RenameSequenceChange.class ));
    List<Class<? extends Change>> INDEX_CHANGE = Collections.unmodifiableList(Arrays.asList(
            CreateIndexChange.class, DropIndexChange.class));
    List<Class<? extends Change>> STORED_PROCEDURE_CHANGE = Collections.unmodifiableList(Arrays.asList(
            CreateProcedureChange.class, DropProcedureChange.class
    ));
    List<Class<? extends Change>> VIEW_CHANGE = Collections.unmodifiableList(Arrays.asList(
            CreateViewChange.class, DropViewChange.class, RenameViewChange.class));
    List<Class<? extends Change>> DUMMY_CHANGE = Collections.unmodifiableList(Arrays.asList(
            EmptyChange.class,ExecuteShellCommandChange.class,
            OutputChange.class, StopChange.class));

    /**
     * Table metadata changes go into the set, unlike the structural table/column changes below.
     */
    List<Class<? extends Change>> TABLE_META_CHANGE = Collections.unmodifiableList(Arrays.asList(
            AddAutoIncrementChange.class, AddDefaultValueChange.class, DropDefaultValueChange.class,
            SetColumnRemarksChange.class, SetTableRemarksChange.class));


    /**
     * Not added to the set, so CreateTableChange, DropColumnChange and the other classes here make
     * iSafeChange return false.
     */
    List<Class<? extends Change>> TABLE_COLUM_CHANGE = Collections.unmodifiableList(Arrays.asList(
            AddLookupTableChange.class, CreateTableChange.class, DropTableChange.class, ModifyDataTypeChange.class
    , DropColumnChange.class, MergeColumnChange.class, RenameTableChange.class,
            AddPrimaryKeyChange.class, DropPrimaryKeyChange.class
            ));


    /**
     * Raw SQL and SQL file changes are likewise left out of the set.
     */
    List<Class<? extends Change>> SQL_CHANGE = Collections.unmodifiableList(Arrays.asList(
            RawSQLChange.class, SQLFileChange.class
    ));


    /**
     * Created during static initialization. Because the constructor reads only instance fields,
     * their position relative to this line does not matter. Any group moved to a static field
     * would have to be declared above this line, or it would still be null when the constructor
     * runs.
     */
    private static final ChangeWhitelist instance = new ChangeWhitelist();
    private final Set<Class<? extends Change>> whiteListSafeChangeClasses = new HashSet<>();
    private ChangeWhitelist() {
        // The static initializer is still running at this point, so instance is null and the
        // assertion holds for this one construction.
        assert( instance == null || instance == this);
        // The set drops duplicates, so a class listed in more than one group is stored once.
        whiteListSafeChangeClasses.addAll(AUDIT_TABLE_CHANGE);
        whiteListSafeChangeClasses.addAll(DATA_ONLY_CHANGE);
        whiteListSafeChangeClasses.addAll(CONSTRAINT_CHANGE);
        whiteListSafeChangeClasses.addAll(SEQUENCE_CHANGE);
        whiteListSafeChangeClasses.addAll(INDEX_CHANGE);
        whiteListSafeChangeClasses.addAll(STORED_PROCEDURE_CHANGE);
        whiteListSafeChangeClasses.addAll(VIEW_CHANGE);
        whiteListSafeChangeClasses.addAll(DUMMY_CHANGE);
        whiteListSafeChangeClasses.addAll(TABLE_META_CHANGE);
    }

    /**
     * Matches the exact runtime class, not subclasses: a subclass of InsertDataChange returns
     * false even though InsertDataChange is in the set. A null change throws NullPointerException
     * from getClass().
     */
    public boolean iSafeChange(Change change) {
        return whiteListSafeChangeClasses.contains( change.getClass());
    }


    public static ChangeWhitelist getInstance() {
        return instance;
    }

}
