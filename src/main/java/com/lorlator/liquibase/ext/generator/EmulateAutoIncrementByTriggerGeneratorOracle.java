package com.lorlator.liquibase.ext.generator;

import com.lorlator.liquibase.ext.Trigger;
import com.lorlator.liquibase.ext.statement.EmulateAutoIncrementByTriggerStatement;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Sequence;
import liquibase.structure.core.Table;

/**
 * Generator for {@link EmulateAutoIncrementByTriggerStatement} for oracle
 * returns query for creating trigger on a table to take the next value of a
 * sequence on inserting new row and assign it to the given column
 * - create or replace trigger <trigger_name>
 *   before insert on <table_name>
 *   for each row
 *   begin
 *     select <sequence_name>.nextval into :new.<column_name>
 *     from dual;
 *   end;
 *
 */
public class EmulateAutoIncrementByTriggerGeneratorOracle extends AbstractSingleSqlGenerator<EmulateAutoIncrementByTriggerStatement> {

	/**
	 * Supports Oracle databases only.
	 * @param database the database to be checked for support
	 * @return true for an Oracle database, false otherwise
	 */
	@Override
	public boolean supports(final EmulateAutoIncrementByTriggerStatement statement,
			final Database database) {
		return database instanceof OracleDatabase;
	}

	@Override
	public ValidationErrors validate(final EmulateAutoIncrementByTriggerStatement statement,
			final Database database, final SqlGeneratorChain chain) {
		final ValidationErrors validationErrors = new ValidationErrors();
		validationErrors.checkRequiredField("name", statement.getName());
		validationErrors.checkRequiredField("tableName", statement.getTableName());
		validationErrors.checkRequiredField("sequenceName", statement.getSequenceName());
		validationErrors.checkRequiredField("columnName", statement.getColumnName());
		return validationErrors;
	}

	@Override
	public CharSequence generateSingleSql(final EmulateAutoIncrementByTriggerStatement statement,
			final Database database, final SqlGeneratorChain chain) {
		return String.format("create or replace trigger %s\n" +
										" before insert on %s\n" +
										" for each row begin select %s.nextval into :new.%s\n" +
										" from dual;\n" +
										" end;",
				database.escapeObjectName(statement.getName(), Trigger.class),
				database.escapeObjectName(statement.getTableName(), Table.class),
				database.escapeObjectName(statement.getSequenceName(), Sequence.class),
				database.escapeObjectName(statement.getColumnName(), Column.class));
	}

	@Override
	protected DatabaseObject[] getAffectedDatabaseObject(final EmulateAutoIncrementByTriggerStatement statement) {
		return new DatabaseObject[] { new Table().setName(statement.getTableName()),
										new Trigger().setName(statement.getName()) };
	}
}
