/*
 * Generates SQL for a trigger that keeps an audit table in step with a base table, leaving the
 * dialect-specific text to subclasses. validate requires four names and columns, generateSingleSql
 * passes every statement field to the subclass's getTrigger, and getAffectedDatabaseObject reports
 * the base table, audit table and trigger. The parent's generateSql wraps the resulting text and
 * those objects in a single UnparsedSql.
 */
package com.lorlator.liquibase.ext.generator;

import com.lorlator.liquibase.AuditTriggerType;
import com.lorlator.liquibase.ext.Trigger;
import com.lorlator.liquibase.ext.statement.ResetTriggerForAuditTableStatement;

import java.util.List;

import liquibase.change.ColumnConfig;
import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;

/**
 * Dbms independent base generator for {@link ResetTriggerForAuditTableStatement}.
 *
 */
public abstract class AbstractResetTriggerForAuditTableGenerator extends AbstractSingleSqlGenerator<ResetTriggerForAuditTableStatement> {
	/**
	 * Reports the generated SQL as volatile for every database, whatever the statement holds.
	 */
	@Override
	public boolean generateStatementsIsVolatile(final Database database) {
		return true;
	}

	@Override
	public ValidationErrors validate(final ResetTriggerForAuditTableStatement statement,
			final Database database, final SqlGeneratorChain chain) {
		// Only these four fields are checked; the trigger type and primary-key columns are passed
		// on unchecked.
		final ValidationErrors validationErrors = new ValidationErrors();
		validationErrors.checkRequiredField("triggerName", statement.getTriggerName());
		validationErrors.checkRequiredField("baseTableName", statement.getBaseTableName());
		validationErrors.checkRequiredField("auditTableName", statement.getAuditTableName());
		validationErrors.checkRequiredField("columnNames", statement.getColumnNames());
		return validationErrors;
	}

	@Override
	public CharSequence generateSingleSql(final ResetTriggerForAuditTableStatement statement,
			final Database database, final SqlGeneratorChain chain) {
		// Unpacks the statement into plain values so each dialect subclass builds its trigger text
		// without depending on the statement class.
		return getTrigger(statement.getType(), statement.getTriggerName(),
				statement.getBaseTableName(), statement.getAuditTableName(),
				statement.getColumnNames(), statement.getPrimaryKeyColumnNames(),
				database);
	}

	protected abstract String getTrigger(AuditTriggerType triggerType,
			String triggerName, String tableName, String auditTableName,
			List<ColumnConfig> columns, List<ColumnConfig> primaryKeyColumns,
			Database database);

	@Override
	protected DatabaseObject[] getAffectedDatabaseObject(final ResetTriggerForAuditTableStatement statement) {
		final Table baseTable = new Table().setName(statement.getBaseTableName());
		final Table auditTable = new Table().setName(statement.getAuditTableName());
		// The trigger is tied to the base table through setRelation, while the audit table is
		// listed as a separate affected object.
		final Trigger trigger = new Trigger().setName(statement.getTriggerName()).setRelation(baseTable);
		return new DatabaseObject[] { baseTable, auditTable, trigger };
	}
}
