/*
 * Brings an audit table in line with the live structure of its base table at update time, and
 * rebuilds the three audit triggers for that table. generateStatements reads a database snapshot
 * and returns statements in three stages: drop the i_, u_ and d_ triggers by name, then create the
 * audit table or add and retype its columns, then create the triggers again.
 * generateStatementsForMissingObject compares columns by name. It also decides, through
 * snapshotMode, whether a SnapshotAuditTableStatement follows a schema change. Because the
 * statements come from the current snapshot, the change is marked volatile and offers no rollback.
 */
package com.lorlator.liquibase.ext.change;

import com.lorlator.liquibase.AuditTriggerType;
import com.lorlator.liquibase.Constants;
import com.lorlator.liquibase.ext.statement.DropTableTriggerIfExistsStatement;
import com.lorlator.liquibase.ext.statement.EmulateAutoIncrementByTriggerStatement;
import com.lorlator.liquibase.ext.statement.ResetTriggerForAuditTableStatement;
import com.lorlator.liquibase.ext.statement.SnapshotAuditTableStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import liquibase.change.AddColumnConfig;
import liquibase.change.CheckSum;
import liquibase.change.ColumnConfig;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.AddColumnChange;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.datatype.LiquibaseDataType;
import liquibase.exception.DatabaseException;
import liquibase.exception.ValidationErrors;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.statement.AutoIncrementConstraint;
import liquibase.statement.ColumnConstraint;
import liquibase.statement.NotNullConstraint;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.CreateIndexStatement;
import liquibase.statement.core.CreateTableStatement;
import liquibase.statement.core.ModifyDataTypeStatement;
import liquibase.structure.core.Column;
import liquibase.structure.core.DataType;
import liquibase.structure.core.Table;

@DatabaseChange(name="enableAuditTable", priority = Constants.PRIORITY_NETD_OVERRIDE,
	appliesTo = { "mssql", "mysql", "oracle" },
    description = "Enable audit trigger, but checking latest columns in database. That, it cannot be used with any updateSql or offline: feature"
)
public class EnableAuditTableChange extends AbstractNetdChange {
    
    private String tableName;
    
    private String auditTableName;

    /**
     * Control when liquibase take SNAPSHOT and update audTableName
     */
	enum SnapshotMode {
		MANUAL,
		FOR_NEW_AUDIT_TABLE_ONLY,
		FOR_ANY_SCHEMA_CHANGE
	};

	// Default mode; setSnapshot also falls back to it when given null or an empty string.
	private SnapshotMode snapshotMode = SnapshotMode.FOR_ANY_SCHEMA_CHANGE;

    @Override
    public String getConfirmationMessage() {
        return "Enable audit on " + tableName
                + " auto create table, columns and trigger";
    }

    @Override
    public boolean supports(final Database database) {
        // Besides the database type, aud_id needs one of two sources: an auto-increment
        // constraint, or a trigger fed from the audit_id_seq sequence.
        return (database instanceof OracleDatabase || database instanceof MSSQLDatabase || database instanceof MySQLDatabase)
                && (database.supportsAutoIncrement() || database.supportsSequences());
    }

    @Override
    public ValidationErrors validate(final Database database) {
        final ValidationErrors validate = super.validate(database);
        alertUsage(validate, database);
        exclusiveUsage(validate, Collections.singletonList(EnableAuditTableChange.class));
        // Repeats the second half of supports() as a validation error, so a database without
        // either feature is reported rather than silently skipped.
        if (!database.supportsAutoIncrement() && !database.supportsSequences()) {
            validate.addError("Database must either support autoIncrements or supportsSequences");
        }
        return validate;
    }
    
    @Override
    public CheckSum generateCheckSum() {
        // Whole-word, case-insensitive match of either name, with Pattern.quote keeping regex
        // characters literal. For table "orders", "ORDERS" matches but "orders_aud" does not,
        // since the underscore is a word character and leaves no boundary.
        final Pattern tableNamePattern = Pattern.compile("\\b" + Pattern.quote(getTableName()) + "\\b|\\b"
                + Pattern.quote(getAuditTableName()) + "\\b", Pattern.CASE_INSENSITIVE);
        return dynamicCheckSum(tableNamePattern);
    }

    @Override
    public boolean generateStatementsVolatile(final Database database) {
        return true; // statements depend on the current database snapshot
    }

    @Override
    public boolean supportsRollback(final Database database) {
        return false;
    }

    @Override
    public SqlStatement[] generateStatements(final Database database) {
    	try {
        	DatabaseSnapshot databaseSnapshot = getSnapshot(database);
        	Table baseTable = getTableSnapshot(databaseSnapshot, tableName, database);
        	// A base table that is absent from the default schema, or has no columns, leaves
        	// nothing to audit or build triggers from.
        	if( baseTable == null || baseTable.getColumns().isEmpty()) {
        		throw new DatabaseException("Cannot generate trigger creation statement for table " + tableName);
        	}
        	// A null result here is what later selects the create-table path instead of the alter
        	// path.
        	Table auditTable = getTableSnapshot(databaseSnapshot, auditTableName, database);
        	
            List<SqlStatement> constructedStatements = new ArrayList<>();
        	// Triggers are dropped before the audit table is changed and recreated last, so the
        	// new triggers are built from the current base column list only after the audit table
        	// has every column.
        	constructedStatements.addAll(generateStatementsDisableTriggers(baseTable, database));
            constructedStatements.addAll(generateStatementsForMissingObject(baseTable, auditTable, database));
        	constructedStatements.addAll(generateStatementsEnableTriggers(baseTable, database));
            return constructedStatements.toArray(new SqlStatement[constructedStatements.size()]);
    	}
        catch(DatabaseException | InvalidExampleException e ) {
            // generateStatements declares no checked exceptions, so snapshot failures are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }
    
    private Collection<? extends SqlStatement> generateStatementsEnableTriggers(final Table baseTable,
			final Database database) throws DatabaseException {
        // All three triggers share the same column list and primary key list taken from the base
        // table snapshot.
        List<ColumnConfig> columnNames = getColumnConfig(baseTable);
        List<ColumnConfig> primaryKeyColumnNames = getPrimaryKeyColumnNames(baseTable);
        // The i_, u_ and d_ prefixes must match the names dropped in
        // generateStatementsDisableTriggers, or a rerun would leave old triggers in place.
        return Arrays.asList(new ResetTriggerForAuditTableStatement[] {
            new ResetTriggerForAuditTableStatement(AuditTriggerType.INSERT, "i_"+tableName, tableName, auditTableName,
            		columnNames, primaryKeyColumnNames),
            new ResetTriggerForAuditTableStatement(AuditTriggerType.UPDATE, "u_"+tableName, tableName, auditTableName,
            		columnNames, primaryKeyColumnNames),
            new ResetTriggerForAuditTableStatement(AuditTriggerType.DELETE, "d_"+tableName, tableName, auditTableName,
            		columnNames, primaryKeyColumnNames)
        });
	}

    private Collection<? extends SqlStatement> generateStatementsDisableTriggers(Table baseTable,
            final Database database) {
        return Arrays.asList(new DropTableTriggerIfExistsStatement[] {
            new DropTableTriggerIfExistsStatement("i_" + tableName),
            new DropTableTriggerIfExistsStatement("u_" + tableName),
            new DropTableTriggerIfExistsStatement("d_" + tableName)
        });
    }
 
    // Sorts every base column into one of three lists: missing from the audit table, same type
    // name with a larger size, or different type name. Audit columns that have no base counterpart
    // are never touched.
    private List<SqlStatement> generateStatementsForMissingObject(Table baseTableSnapshot, Table auditTableSnapshot,
            final Database database)
            throws DatabaseException, InvalidExampleException {
        List<AddColumnConfig> alterColumnConfigs = new ArrayList<>();
        List<ModifyDataTypeStatement> resizeColumnConfigs = new ArrayList<>();
        List<Column> expectedColumns = baseTableSnapshot.getColumns();
        List<ModifyDataTypeStatement> modifyColumnConfigs = new ArrayList<>();
        for (Column expectedColumn : expectedColumns) {
        	Column audColumn = auditTableSnapshot == null ? null : auditTableSnapshot.getColumn(expectedColumn.getName());
        	// The snapshot Column objects themselves are changed so that MySQL DATETIME columns on
        	// both sides are compared at size 3.
        	if (database instanceof MySQLDatabase && expectedColumn.getType().getTypeName().equalsIgnoreCase("DATETIME")) {
        		expectedColumn.getType().setColumnSize(3);
        		expectedColumn.getType().setDecimalDigits(null);
        	}
        	if (audColumn == null) {
                AddColumnConfig columnConfig = new AddColumnConfig();
                columnConfig.setName(expectedColumn.getName());
                columnConfig.setType(expectedColumn.getType().toString());
                alterColumnConfigs.add(columnConfig);
            }
            else {
        		if (database instanceof MySQLDatabase && audColumn.getType().getTypeName().equalsIgnoreCase("DATETIME")) {
        			audColumn.getType().setColumnSize(3);
        		}
            	DataType audType = audColumn.getType();
            	DataType expectedType = expectedColumn.getType();
            	// A type-name mismatch is handled first, and sizes are then not compared; for
            	// example, audit INT against base BIGINT becomes a modify statement.
            	if( !Objects.equals(audType.getTypeName(), expectedType.getTypeName())) {
            		modifyColumnConfigs.add(new ModifyDataTypeStatement(null, null, auditTableName, audColumn.getName(), expectedType.toString()));
            	}
            	else
                if (!Objects.equals(audType.getColumnSize(), expectedType.getColumnSize())) {
                	// Only growth is allowed. Audit VARCHAR(50) against base VARCHAR(100) gives a
                	// resize to the base type, and a base size of null also resizes. Audit
                	// VARCHAR(100) against base VARCHAR(50), or an audit size of null against a
                	// set base size, falls through to the error.
                	if( expectedType.getColumnSize() == null || audType.getColumnSize() != null && audType.getColumnSize() < expectedType.getColumnSize() ) {
                        resizeColumnConfigs.add(new ModifyDataTypeStatement(null, null, auditTableName, audColumn.getName(), expectedType.toString()));
                	}
                	else {
                		// AssertionError is an Error, so the catch in generateStatements does not
                		// wrap it and it aborts generation as is.
                		throw new AssertionError(String.format("Not supported size change : %s.%s %s vs %s.%s %s",
                				auditTableName, audColumn.getName(), audType.getColumnSize(),
                				tableName, expectedColumn.getName(), expectedType.getColumnSize()));
                	}
                }
            }
        }
        List<SqlStatement> ret = new ArrayList<>();
        // New audit table: create the table, add the aud_id trigger when auto-increment is
        // missing, take an initial snapshot unless the mode is MANUAL, then add the two indexes.
        if (auditTableSnapshot == null) {
            ret.add(createNewAuditTable(alterColumnConfigs, database));
            if (!database.supportsAutoIncrement()) {
            	ret.add(generateAutoIncrementTriggerForAuditTable());
			}
			// Both FOR_NEW_AUDIT_TABLE_ONLY and FOR_ANY_SCHEMA_CHANGE take a snapshot here.
			if (SnapshotMode.MANUAL != snapshotMode) {
			    // take NEW snapshot for NEW audit table
			    ret.add(generateStatementForSnapshot(baseTableSnapshot));
			}
        	ret.add(createIndex1AudUserid());
        	ret.add(createIndex2AudDatetime());
        }
        else {
        	// Missing columns are added through AddColumnChange, which produces the
        	// database-specific statements. Resizes are queued before type modifications.
        	if( !alterColumnConfigs.isEmpty() ) {
	        	AddColumnChange addMissingColumnChange = new AddColumnChange();
	        	addMissingColumnChange.setTableName(auditTableName);
	        	addMissingColumnChange.getColumns().addAll(alterColumnConfigs);
	        	ret.addAll(Arrays.asList(addMissingColumnChange.generateStatements(database)));
        	}
        	ret.addAll(resizeColumnConfigs);
        	ret.addAll(modifyColumnConfigs);
        	// Only FOR_ANY_SCHEMA_CHANGE snapshots an existing audit table, and only when at least
        	// one column was added, resized or retyped.
        	if (SnapshotMode.FOR_ANY_SCHEMA_CHANGE == snapshotMode
        			&& (!alterColumnConfigs.isEmpty() || !resizeColumnConfigs.isEmpty() || !modifyColumnConfigs.isEmpty())) {
        		ret.add(generateStatementForSnapshot(baseTableSnapshot));
        	}
        }
        return ret;
    }

	private SqlStatement generateStatementForSnapshot(Table baseTable) {
		// A null where clause applies the snapshot without restricting rows.
		return new SnapshotAuditTableStatement(
        		tableName, auditTableName,
        		getColumnConfig(baseTable),
        		null);
	}

	// Used only when the database lacks auto-increment: the ti_ trigger fills aud_id from
	// audit_id_seq.
	protected SqlStatement generateAutoIncrementTriggerForAuditTable() {
		EmulateAutoIncrementByTriggerStatement triggerAutoIncrement =
				new EmulateAutoIncrementByTriggerStatement();
		triggerAutoIncrement.setName("ti_"+auditTableName);
		triggerAutoIncrement.setTableName(auditTableName);
		triggerAutoIncrement.setColumnName("aud_id");
		triggerAutoIncrement.setSequenceName("audit_id_seq");
		return triggerAutoIncrement;
	}
 
	
    // Lays out the columns in this order: aud_id as primary key, aud_action, aud_userid,
    // aud_datetime (not null, with a default), then the base columns, and last_updated plus three
    // e-sign columns at the end. Base types override the defaults for the three e-sign columns.
    // For last_updated, audLastUpdatedType is always used.
    private CreateTableStatement createNewAuditTable(List<AddColumnConfig> addColumnConfigs, final Database database) {
    	AuditTableDbSpecificTypes auditTableColumnTypes = AuditTableDbSpecificTypes.of(database);
        CreateTableStatement createTableStatement = new CreateTableStatement(null, null, this.auditTableName);
        // The constraint name is the audit name in upper case; for example, "orders_aud" gives
        // "PK_ORDERS_AUD".
        createTableStatement.addPrimaryKeyColumn(
                "aud_id",
                auditTableColumnTypes.audIdType,
                null,
                "PK_" + this.auditTableName.toUpperCase() /*constraintName*/, null,
                new ColumnConstraint[0]
        );
        // Without auto-increment support, aud_id is instead filled by the trigger from
        // generateAutoIncrementTriggerForAuditTable.
        if( database.supportsAutoIncrement() ) {
        	createTableStatement.addColumnConstraint(new AutoIncrementConstraint("aud_id", null, null));
        }
        createTableStatement.addColumn("aud_action", auditTableColumnTypes.audActionCodeType);
        createTableStatement.addColumn("aud_userid", auditTableColumnTypes.audUserIdType);
        createTableStatement.addColumn("aud_datetime", auditTableColumnTypes.audDatetimeType,
        		auditTableColumnTypes.defaultAudDatetime);
        createTableStatement.addColumnConstraint(new NotNullConstraint("aud_datetime"));

        LiquibaseDataType effectiveLastUpdaterUidType = auditTableColumnTypes.audUserIdType;
        LiquibaseDataType effectiveUpdaterLegalNameType = auditTableColumnTypes.esignUpdaterLegalNameType;
        LiquibaseDataType effectiveUpdateMeaningTextType = auditTableColumnTypes.esignUpdateMearningTextType;
		for (AddColumnConfig column : addColumnConfigs) {
        	// mapType runs before the name checks, so it is called even for last_updated, whose
        	// result is then discarded.
        	LiquibaseDataType liquibaseType = auditTableColumnTypes.mapType(database, column);
        	if( "last_updated".equalsIgnoreCase(column.getName())) {
        		continue;
        	}
        	else if( "update_meaning_text".equalsIgnoreCase(column.getName())) {
        		effectiveUpdateMeaningTextType = liquibaseType;
        		continue;
        	}
        	else if( "last_updater_uid".equalsIgnoreCase(column.getName())) {
        		effectiveLastUpdaterUidType = liquibaseType;
                continue;
        	}
        	else if( "updater_legal_name".equalsIgnoreCase(column.getName())) {
        		effectiveUpdaterLegalNameType = liquibaseType;
                continue;
        	}
        	else {
        		// Ordinary base columns keep their snapshot order between aud_datetime and
        		// last_updated.
        		createTableStatement.addColumn(column.getName(), liquibaseType);
        		continue;
        	}
        }
        createTableStatement.addColumn("last_updated", auditTableColumnTypes.audLastUpdatedType);
 
        // these columns always come last, in this order
        createTableStatement.addColumn("update_meaning_text", effectiveUpdateMeaningTextType);
        createTableStatement.addColumn("last_updater_uid", effectiveLastUpdaterUidType);
        createTableStatement.addColumn("updater_legal_name", effectiveUpdaterLegalNameType);
        return createTableStatement;
    }

	// Non-unique index on aud_userid, named nuk_<audit table>_1; the false argument is the unique
	// flag.
	private CreateIndexStatement createIndex1AudUserid() {
		AddColumnConfig col_aud_userid = new AddColumnConfig();
		col_aud_userid.setName("aud_userid");
        return new CreateIndexStatement("nuk_" + auditTableName + "_1", // name
                null, null,
                auditTableName, // tableName
                false,
                null, // associatedWith
                new AddColumnConfig[] { col_aud_userid }
                );
	}
	
	// Same shape as the first index, on aud_datetime and with suffix _2.
	private CreateIndexStatement createIndex2AudDatetime() {
		AddColumnConfig col_aud_datetime = new AddColumnConfig();
		col_aud_datetime.setName("aud_datetime");
	    return new CreateIndexStatement("nuk_" + auditTableName + "_2", // name
				null, null,
	            auditTableName, // tableName
	            false,
	            null, // associatedWith
	            new AddColumnConfig[] { col_aud_datetime }
	            );
	}

    // Tables are looked up only in the default catalog and schema, so a table stored elsewhere
    // yields null.
    private Table getTableSnapshot(DatabaseSnapshot databaseSnapshot, String tableName, Database database) throws DatabaseException, InvalidExampleException {
        Table tableRef = new Table(database.getDefaultCatalogName(), database.getDefaultSchemaName(),
                tableName);
        return databaseSnapshot.get(tableRef);
    }

    @DatabaseChangeProperty(
	            mustEqualExisting = "table",
	            supportsDatabase = {"mssql", "mysql", "oracle"},
	            requiredForDatabase = "all"
    )
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
    
    // Unlike tableName, this property has no mustEqualExisting, because the audit table may not
    // exist yet and is created by this change.
    @DatabaseChangeProperty(
	            supportsDatabase = {"mssql", "mysql", "oracle"},
	            requiredForDatabase = "all"
    )
    public String getAuditTableName() {
        return auditTableName;
    }

    public void setAuditTableName(String auditTableName) {
        this.auditTableName = auditTableName;
    }
    
    @DatabaseChangeProperty(
            supportsDatabase = {"mssql", "mysql", "oracle"},
            exampleValue = "FOR_ANY_SCHEMA_CHANGE"
    )
	public String getSnapshot() {
		return snapshotMode.name();
	}


	// Enum.valueOf is case-sensitive and throws IllegalArgumentException on unknown names, so
	// "MANUAL" is accepted but "manual" is rejected.
	public void setSnapshot(String mode) {
		if( mode == null || mode.isEmpty()) {
			this.snapshotMode = SnapshotMode.FOR_ANY_SCHEMA_CHANGE;
		}
		else {
			this.snapshotMode = SnapshotMode.valueOf(mode);
		}
	}

}
