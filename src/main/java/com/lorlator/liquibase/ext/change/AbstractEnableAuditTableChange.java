/*
 * Builds the Liquibase statements that give a base table an audit table and reset its insert,
 * update and delete triggers. generateStatements snapshots both tables and emits trigger drops,
 * then statements for missing audit objects, then trigger recreation, in that order. A missing
 * audit table is created with aud_* bookkeeping columns, two indexes and, where the database lacks
 * auto-increment, a trigger that fills aud_id. An existing audit table only gets columns it lacks,
 * and a type or size mismatch aborts. The snapshotModes set decides whether a snapshot statement
 * is appended, and subclasses supply database-specific column types through getType.
 */
package com.lorlator.liquibase.ext.change;

import com.lorlator.liquibase.AuditTriggerType;
import com.lorlator.liquibase.ext.statement.DropTableTriggerIfExistsStatement;
import com.lorlator.liquibase.ext.statement.EmulateAutoIncrementByTriggerStatement;
import com.lorlator.liquibase.ext.statement.ResetTriggerForAuditTableStatement;
import com.lorlator.liquibase.ext.statement.SnapshotAuditTableStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import liquibase.change.AddColumnConfig;
import liquibase.change.CheckSum;
import liquibase.change.ColumnConfig;
import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.AddColumnChange;
import liquibase.changelog.RanChangeSet;
import liquibase.database.Database;
import liquibase.datatype.DataTypeFactory;
import liquibase.datatype.LiquibaseDataType;
import liquibase.diff.output.DiffOutputControl;
import liquibase.exception.DatabaseException;
import liquibase.exception.ValidationErrors;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.statement.AutoIncrementConstraint;
import liquibase.statement.NotNullConstraint;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.CreateIndexStatement;
import liquibase.statement.core.CreateTableStatement;
import liquibase.structure.core.Column;
import liquibase.structure.core.DataType;
import liquibase.structure.core.Sequence;
import liquibase.structure.core.Table;

/**
 * Subclasses only supply getType, and may override mapType or
 * generateAutoIncrementTriggerForAuditTable.
 */
public abstract class AbstractEnableAuditTableChange extends AbstractNetdChange {

    private String tableName;
    private String auditTableName;

    protected enum SnapshotModes {
        NEVER,
        NEW_TABLE,
        SCHEMA_CHANGE,
        ALWAYS
    }

    /**
     * Also the value that setSnapshotModes falls back to when given an empty set.
     */
    private EnumSet<SnapshotModes> snapshotModes = EnumSet.of(SnapshotModes.SCHEMA_CHANGE);


    /**
     * Filled by the subclass's getType and read only by createNewAuditTable; the two esign types
     * and audUserIdType are defaults that a same-named base table column overrides.
     */
    protected static class DbSpecificTypes {
        LiquibaseDataType audIdType;
        LiquibaseDataType audActionCodeType;
        LiquibaseDataType audUserIdType;
        LiquibaseDataType audLastUpdatedType;
        LiquibaseDataType audDatetimeType;

        LiquibaseDataType esignUpdaterLegalNameType;
        LiquibaseDataType esignUpdateMearningTextType;

        Object defaultAudDatetime;                      // default value for audDatetimeType
    }

    public LiquibaseDataType mapType(Database database, AddColumnConfig column) {
        return DataTypeFactory.getInstance().fromDescription(column.getType(), database);
    }

    @Override
    public String getConfirmationMessage() {
        return "Enable audit on " + tableName + " auto create table, columns and trigger";
    }

    @Override
    public ValidationErrors validate(Database database) {
        ValidationErrors validate = super.validate(database);
        alertUsage(validate, database);
        exclusiveUsage(validate, Collections.singletonList(getClass()));
        // nuk_<auditTableName>_1 and _2 must stay within 30 characters
        if (auditTableName != null && auditTableName.length() > 24) {
            // For example, a 25-character name is rejected here, while a 24-character name is
            // accepted.
            validate.addError("TableName: " + auditTableName + " is longer than 24 characters");
        }
        // aud_id is filled either by an auto-increment constraint or by the sequence-backed
        // trigger of generateAutoIncrementTriggerForAuditTable, so one of the two is required.
        if (! database.supportsAutoIncrement() && ! database.supportsSequences()) {
            validate.addError("Database must either support autoIncrement or sequence");
        }

        return validate;
    }

    // override super, to detect changes to these tables outside this changeset.
    @Override
    public CheckSum generateCheckSum() {
        // Matches either name only as a whole word, ignoring case, with regex characters quoted;
        // tableName "orders" matches "INSERT INTO ORDERS" but not "orders_hist", since '_' is a
        // word character and leaves no boundary.
        Pattern tableNamePattern = Pattern.compile(
                "\\b" + Pattern.quote(getTableName()) + "\\b" +
                        "|" +
                        "\\b" + Pattern.quote(getAuditTableName()) + "\\b",
                Pattern.CASE_INSENSITIVE);

        return dynamicCheckSum(tableNamePattern);
    }


    /**
     * The statements depend on a snapshot of the live tables, so they are rebuilt from the
     * database each time.
     */
    @Override
    public boolean generateStatementsVolatile(Database database) {
        return true;
    }

    /**
     * No inverse is defined for the created table, columns, indexes and triggers.
     */
    @Override
    public boolean supportsRollback(Database database) {
        return false;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        try {
            DatabaseSnapshot databaseSnapshot = getSnapshot(database);
            // getTableSnapshot returns null when a table does not exist; a null audit table is
            // what selects the create-table path below.
            Table baseTable = getTableSnapshot(databaseSnapshot, tableName, database);
            Table auditTable = getTableSnapshot(databaseSnapshot, auditTableName, database);
            List<SqlStatement> constructedStatements = new ArrayList<>();
            // Dropping the triggers first means the audit table changes run with no trigger in
            // place, and the new triggers are then built from the current column list.
            constructedStatements.addAll(generateStatementsDisableTriggers(baseTable, database));
            constructedStatements.addAll(generateStatementsForMissingObject(baseTable, auditTable, database));
            constructedStatements.addAll(generateStatementsEnableTriggers(baseTable, database));
            return constructedStatements.toArray(new SqlStatement[constructedStatements.size()]);

        } catch (DatabaseException | InvalidExampleException e) {
            // Wrapped because this override declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when no change sets have run.
     */
    protected RanChangeSet findLatestRanChangeSet(Database database) throws DatabaseException {
        RanChangeSet latestChangeSetExecuted = null;
        for (RanChangeSet ranChangeSet : database.getRanChangeSetList()) {
            // Replace the latest change set with a change set executed later.
            if (latestChangeSetExecuted == null || ((ranChangeSet.getOrderExecuted() != null && ranChangeSet.getOrderExecuted() > latestChangeSetExecuted.getOrderExecuted()) || (ranChangeSet.getDateExecuted() != null && ranChangeSet.getDateExecuted().after(latestChangeSetExecuted.getDateExecuted())))) {
                latestChangeSetExecuted = ranChangeSet;
            }
        }
        return latestChangeSetExecuted;
    }

    /**
     * The trigger names must match those dropped in generateStatementsDisableTriggers so that
     * every run replaces the same three triggers.
     */
    private Collection<? extends SqlStatement> generateStatementsEnableTriggers(Table baseTable, Database database) throws DatabaseException {
        List<ColumnConfig> columnNames = getColumnConfig(baseTable);
        List<ColumnConfig> primaryKeyColumnNames = getPrimaryKeyColumnNames(baseTable);

        return Arrays.asList(
                new ResetTriggerForAuditTableStatement(AuditTriggerType.INSERT, "i_" + tableName, tableName, auditTableName, columnNames, primaryKeyColumnNames),
                new ResetTriggerForAuditTableStatement(AuditTriggerType.UPDATE, "u_" + tableName, tableName, auditTableName, columnNames, primaryKeyColumnNames),
                new ResetTriggerForAuditTableStatement(AuditTriggerType.DELETE, "d_" + tableName, tableName, auditTableName, columnNames, primaryKeyColumnNames));
    }

    private Collection<? extends SqlStatement> generateStatementsDisableTriggers(Table baseTable, Database database) {
        return Arrays.asList(
                // regenerate audit trigger for a table: drop existing triggers first
                new DropTableTriggerIfExistsStatement("i_" + tableName),
                new DropTableTriggerIfExistsStatement("u_" + tableName),
                new DropTableTriggerIfExistsStatement("d_" + tableName));
    }

    private List<SqlStatement> generateStatementsForMissingObject(Table baseTableSnapshot, Table auditTableSnapshot, Database database) throws DatabaseException, InvalidExampleException {
        List<SqlStatement> ret = new ArrayList<>();
        DiffOutputControl control = new DiffOutputControl();
        control.setIncludeCatalog(false);
        control.setIncludeSchema(false);
        control.setIncludeTablespace(false);

        List<AddColumnConfig> alterColumnConfigs = new ArrayList<>();
        List<Column> expectedColumns = baseTableSnapshot.getColumns();

        // Only base table columns are checked; audit-only columns such as aud_id or last_updated
        // are never compared.
        for (Column expectedColumn : expectedColumns) {
            // With no audit table, every base column lands in alterColumnConfigs and later becomes
            // a column of the new table.
            Column audColumn = auditTableSnapshot == null ? null : auditTableSnapshot.getColumn(expectedColumn.getName());
            if (audColumn == null) {
                AddColumnConfig columnConfig = new AddColumnConfig();
                columnConfig.setName(expectedColumn.getName());
                // Kept as text and turned back into a database type by mapType when the table is
                // created.
                columnConfig.setType(expectedColumn.getType().toString());
                alterColumnConfigs.add(columnConfig);
            } else {
                // detect base table type changes
                DataType audType = audColumn.getType();
                DataType expectedType = expectedColumn.getType();

                // For example, VARCHAR against NVARCHAR throws; AssertionError is an Error, so the
                // catch in generateStatements does not wrap it.
                if (!Objects.equals(audType.getTypeName(), expectedType.getTypeName())) {
                    throw new AssertionError(String.format("Type change is not yet implemented: %s.%s %s vs %s.%s %s",
                            auditTableName, audColumn.getName(), audType, tableName, expectedColumn.getName(), expectedType));
                }

                // Objects.equals lets two null sizes pass, while VARCHAR(50) against VARCHAR(100)
                // throws.
                if (!Objects.equals(audType.getColumnSize(), expectedType.getColumnSize())) {
                    throw new AssertionError(String.format("Size change is not yet implemented: %s.%s %s vs %s.%s %s",
                            auditTableName, audColumn.getName(), audType.getColumnSize(), tableName, expectedColumn.getName(), expectedType.getColumnSize()));
                }
            }
        }

        if (auditTableSnapshot == null) {
            ret.add(createNewAuditTable(alterColumnConfigs, database));
            ret.add(createIndex1AudUserid());
            ret.add(createIndex2AudDatetime());

            if (!database.supportsAutoIncrement()) {
                ret.add(generateAutoIncrementTriggerForAuditTable());
            }
        } else {
            // Only missing columns are added; audit columns whose base column was removed stay in
            // place.
            if (! alterColumnConfigs.isEmpty()) {
                AddColumnChange addMissingColumnChange = new AddColumnChange();
                addMissingColumnChange.setTableName(auditTableName);
                addMissingColumnChange.getColumns().addAll(alterColumnConfigs);
                ret.addAll(Arrays.asList(addMissingColumnChange.generateStatements(database)));
            }
        }

        // With the default {SCHEMA_CHANGE}, a newly created audit table also gets a snapshot,
        // because alterColumnConfigs then holds every base column; an existing audit table with no
        // missing columns gets none.
        if (snapshotModes.contains(SnapshotModes.ALWAYS)
                || (auditTableSnapshot == null && snapshotModes.contains(SnapshotModes.NEW_TABLE))
                || (!alterColumnConfigs.isEmpty() && snapshotModes.contains(SnapshotModes.SCHEMA_CHANGE))) {
            ret.add(generateStatementForSnapshot(baseTableSnapshot));
        }

        return ret;
    }

    private SqlStatement generateStatementForSnapshot(Table baseTable) {
        // Uses the base table's column list and passes null as the last argument.
        return new SnapshotAuditTableStatement(tableName, auditTableName, getColumnConfig(baseTable), null);
    }

    /**
     * Names the trigger ti_<auditTableName>, which feeds aud_id from audit_id_seq.
     */
    protected SqlStatement generateAutoIncrementTriggerForAuditTable() {

        EmulateAutoIncrementByTriggerStatement triggerAutoIncrement = new EmulateAutoIncrementByTriggerStatement();

        triggerAutoIncrement.setName("ti_" + auditTableName);
        triggerAutoIncrement.setTableName(auditTableName);
        triggerAutoIncrement.setColumnName("aud_id");
        triggerAutoIncrement.setSequenceName("audit_id_seq");

        return triggerAutoIncrement;
    }

    protected boolean sequenceMissing(Database database, Sequence audit_id_seq) throws DatabaseException, InvalidExampleException {
        // True when a snapshot of the given sequence comes back null.
        return null == SnapshotGeneratorFactory.getInstance().createSnapshot(audit_id_seq, database);
    }

    /**
     * Column order: aud_id, aud_userid, aud_action and aud_datetime first, then base columns in
     * base order, then four trailing columns that every new audit table has.
     */
    private CreateTableStatement createNewAuditTable(List<AddColumnConfig> addColumnConfigs, Database database) {
        DbSpecificTypes auditTableColumnTypes = getType(database);
        CreateTableStatement createTableStatement = new CreateTableStatement(null, null, auditTableName);

        // The key name uses the upper-cased table name, so orders_aud gives PK_ORDERS_AUD.
        createTableStatement.addPrimaryKeyColumn("aud_id", auditTableColumnTypes.audIdType, null, "PK_" + auditTableName.toUpperCase(), null);
        if (database.supportsAutoIncrement()) {
            createTableStatement.addColumnConstraint(new AutoIncrementConstraint("aud_id", null, null));
        }

        createTableStatement.addColumn("aud_userid", auditTableColumnTypes.audUserIdType);
        createTableStatement.addColumn("aud_action", auditTableColumnTypes.audActionCodeType);
        createTableStatement.addColumn("aud_datetime", auditTableColumnTypes.audDatetimeType, auditTableColumnTypes.defaultAudDatetime);
        // aud_datetime always gets a value, either the default from getType or one supplied on
        // insert.
        createTableStatement.addColumnConstraint(new NotNullConstraint("aud_datetime"));

        LiquibaseDataType effectiveLastUpdaterUidType = auditTableColumnTypes.audUserIdType;
        LiquibaseDataType effectiveUpdaterLegalNameType = auditTableColumnTypes.esignUpdaterLegalNameType;
        LiquibaseDataType effectiveUpdateMeaningTextType = auditTableColumnTypes.esignUpdateMearningTextType;

        for (AddColumnConfig column : addColumnConfigs) {
            // Mapped before the name checks because three of the special columns reuse this type.
            LiquibaseDataType liquibaseType = mapType(database, column);

            if ("last_updated".equalsIgnoreCase(column.getName())) {
                continue;
            }

            // these columns are added at the end, using the base table's type when present
            if ("update_meaning_text".equalsIgnoreCase(column.getName())) {
                effectiveUpdateMeaningTextType = liquibaseType;
                continue;
            }
            if ("last_updater_uid".equalsIgnoreCase(column.getName())) {
                effectiveLastUpdaterUidType = liquibaseType;
                continue;
            }
            if ("updater_legal_name".equalsIgnoreCase(column.getName())) {
                effectiveUpdaterLegalNameType = liquibaseType;
                continue;
            }

            createTableStatement.addColumn(column.getName(), liquibaseType);
        }

        // Added even when the base table lacks them: a base table without updater_legal_name still
        // gets that column, typed from esignUpdaterLegalNameType.
        createTableStatement.addColumn("last_updated", auditTableColumnTypes.audLastUpdatedType);
        createTableStatement.addColumn("update_meaning_text", effectiveUpdateMeaningTextType);
        createTableStatement.addColumn("last_updater_uid", effectiveLastUpdaterUidType);
        createTableStatement.addColumn("updater_legal_name", effectiveUpdaterLegalNameType);

        return createTableStatement;
    }

    /**
     * Called once per new audit table.
     */
    protected abstract DbSpecificTypes getType(Database database);

    private CreateIndexStatement createIndex1AudUserid() {
        AddColumnConfig col_aud_userid = new AddColumnConfig();
        col_aud_userid.setName("aud_userid");
        // Non-unique index nuk_<auditTableName>_1 on aud_userid; its length is the reason for the
        // 24-character limit in validate.
        return new CreateIndexStatement("nuk_" + auditTableName + "_1", null, null, auditTableName, false, null, col_aud_userid);
    }

    private CreateIndexStatement createIndex2AudDatetime() {
        AddColumnConfig col_aud_datetime = new AddColumnConfig();
        col_aud_datetime.setName("aud_datetime");
        // Non-unique index nuk_<auditTableName>_2 on aud_datetime.
        return new CreateIndexStatement("nuk_" + auditTableName + "_2", null, null, auditTableName, false, null, col_aud_datetime);
    }

    private Table getTableSnapshot(DatabaseSnapshot databaseSnapshot, String tableName, Database database)
            throws DatabaseException, InvalidExampleException {
        // Looked up in the default catalog and schema only.
        Table tableRef = new Table(database.getDefaultCatalogName(), database.getDefaultSchemaName(), tableName);
        return databaseSnapshot.get(tableRef);
    }

    /**
     * mustEqualExisting marks this value as naming an existing table.
     */
    @DatabaseChangeProperty(
            mustEqualExisting = "table",
            supportsDatabase = {"mssql", "mysql", "oracle"}, requiredForDatabase = "all")
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @DatabaseChangeProperty(
            supportsDatabase = {"mssql", "mysql", "oracle"}, requiredForDatabase = "all")
    public String getAuditTableName() {
        return auditTableName;
    }

    public void setAuditTableName(String auditTableName) {
        this.auditTableName = auditTableName;
    }


    /**
     * The example value shows the comma-separated form that the String setter parses.
     */
    @DatabaseChangeProperty(
            supportsDatabase = {"mssql", "mysql", "oracle"}, requiredForDatabase = "all",
            exampleValue = "NEW_TABLE,SCHEMA_CHANGE,ALWAYS")
    public EnumSet<SnapshotModes> getSnapshotModes() {
        return snapshotModes;
    }

    /**
     * An empty set becomes {SCHEMA_CHANGE}, and NEVER overrides the rest, so {NEVER, ALWAYS}
     * becomes {NEVER}; otherwise a new copy is stored.
     */
    public void setSnapshotModes(EnumSet<SnapshotModes> snapshotModes) {
        if (snapshotModes.isEmpty()) {
            this.snapshotModes = EnumSet.of(SnapshotModes.SCHEMA_CHANGE);
        } else if (snapshotModes.contains(SnapshotModes.NEVER)) {
            this.snapshotModes = EnumSet.of(SnapshotModes.NEVER);
        } else {
            this.snapshotModes = EnumSet.copyOf(snapshotModes);
        }
    }

    /**
     * Null or empty text gives an empty set and so the default {SCHEMA_CHANGE}.
     */
    public void setSnapshotModes(String mode) {
        EnumSet<SnapshotModes> newModes;

        newModes = EnumSet.noneOf(SnapshotModes.class);
        if (mode != null && ! mode.isEmpty()) {
            for (String s : mode.split(",")) {
                // valueOf needs exact upper-case names without spaces, so "NEW_TABLE, ALWAYS"
                // throws IllegalArgumentException on " ALWAYS".
                newModes.add(SnapshotModes.valueOf(s));
            }
        }
        setSnapshotModes(newModes);
    }
}
