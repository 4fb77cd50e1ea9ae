package com.lorlator.liquibase.ext.generator;

import com.lorlator.liquibase.ext.statement.SnapshotAuditTableStatement;

import java.util.List;

import liquibase.change.ColumnConfig;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Table;

/**
 * <p>
 * Generates SQL that snapshots the rows of a base table into its audit table.
 * Each row is copied with the audit action 'U', the current date/time as last_updated
 * and the remaining audit columns set to null. eSign columns are not copied.
 * An optional where clause restricts the copied rows.
 * </p>
 *
 */
public class SnapshotAuditTableGenerator extends AbstractSingleSqlGenerator<SnapshotAuditTableStatement> {

	@Override
	public boolean supports(SnapshotAuditTableStatement statement, Database database) {
		return database instanceof OracleDatabase
				|| database instanceof MSSQLDatabase
				|| database instanceof MySQLDatabase;
	}

	@Override
	public ValidationErrors validate(SnapshotAuditTableStatement statement, Database database,
			SqlGeneratorChain sqlGeneratorChain) {
		ValidationErrors validationErrors = new ValidationErrors();
		validationErrors.checkRequiredField("tableName", statement.getSourceTable());
		validationErrors.checkRequiredField("auditTable", statement.getTargetTable());
		validationErrors.checkRequiredField("copyColumns", statement.getCopyColumns());

		return validationErrors;
	}

	@Override
	public CharSequence generateSingleSql(SnapshotAuditTableStatement statement, Database database,
			SqlGeneratorChain chain) {

		final String aud_action = "U";

		final StringBuilder sql = new StringBuilder(512);

		final String escapedBaseTableName = database.escapeObjectName(statement.getSourceTable(), Table.class);
		final String escapedAuditTableName = database.escapeObjectName(statement.getTargetTable(), Table.class);

		// Snapshot everything from the base table and set the audit action type and date.
		sql.append("insert into ").append(escapedAuditTableName).append(" (\n");

		// AUD_ACTION
		sql.append("  aud_action\n");

		// AUD_DATETIME
		if (database instanceof MySQLDatabase) {
			sql.append(" ,aud_datetime\n");
		}

		// aud user id
		sql.append(" ,aud_userid\n");
		sql.append(" ,update_meaning_text\n");
		sql.append(" ,last_updated\n");
		sql.append(" ,updater_legal_name\n");
		sql.append(" ,last_updater_uid\n");

		appendColumnNames(statement, database, sql);

		sql.append(") select '").append(aud_action).append("'");

		// AUD_DATETIME
		if (database instanceof MySQLDatabase) {
			// Only MySQL gets aud_datetime, and both lists add it under the same check. Adding it
			// to one list alone breaks the column/value pairing.
			sql.append(" ,").append(database.getCurrentDateTimeFunction()).append("\n");	
		}

		// aud user id
		sql.append(", null\n");
		sql.append(", null\n");
		// Fills last_updated. The nulls before and after it map to aud_userid,
		// update_meaning_text, updater_legal_name and last_updater_uid, in that order.
		sql.append(", ").append(database.getCurrentDateTimeFunction());
		sql.append(", null\n");
		sql.append(", null\n");

		// This is the same call used for the insert list, so the selected columns match the target
		// columns in count and order.
		appendColumnNames(statement, database, sql);

		// source table
		sql.append("  from ").append(escapedBaseTableName).append("\n");

		// optional where
		final String where = statement.getWhere();
		// A null or empty where copies every row of the base table.
		if (where != null && !where.isEmpty()) {

			sql.append(" WHERE ").append(where).append("\n");

		}

		return sql;
	}

	/**
	 * Writes each copy column, except those isEsignColumn flags, as " ,name". The leading comma
	 * works because the fixed audit columns always come first.
	 */
	protected void appendColumnNames(SnapshotAuditTableStatement statement, Database database, StringBuilder sql) {
		final List<ColumnConfig> columnConfigList = statement.getCopyColumns();
		for (ColumnConfig col : columnConfigList) {
			if(!isEsignColumn(col)) {
				final String colName = database.escapeObjectName(col.getName(), Column.class);
				sql.append(" ,").append(colName).append("\n");
			}
		}
	}
	
	@Override
	protected DatabaseObject[] getAffectedDatabaseObject(SnapshotAuditTableStatement statement) {
		// Reports the audit table, the only table the insert writes to.
		return new DatabaseObject[] { new Table().setName(statement.getTargetTable()) };
	}

}
