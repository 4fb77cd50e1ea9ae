/*
 * Checks that a drop-table-trigger-if-exists statement names its trigger and reports that trigger
 * as the object it affects; dbms-specific subclasses build on these shared parts.
 */
package com.lorlator.liquibase.ext.generator;

import com.lorlator.liquibase.ext.Trigger;
import com.lorlator.liquibase.ext.statement.DropTableTriggerIfExistsStatement;

import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.structure.DatabaseObject;

/**
 * Dbms independent base generator for {@link DropTableTriggerIfExistsStatement}.
 *
 */
public abstract class AbstractDropTableTriggerIfExistsGenerator extends AbstractSingleSqlGenerator<DropTableTriggerIfExistsStatement> {
	@Override
	public ValidationErrors validate(final DropTableTriggerIfExistsStatement statement,
			final Database database, final SqlGeneratorChain chain) {
		final ValidationErrors validationErrors = new ValidationErrors();
		// A missing trigger name is recorded as a validation error, so the statement is rejected
		// before any SQL is built for it.
		validationErrors.checkRequiredField("triggerName", statement.getTriggerName());
		return validationErrors;
	}

	@Override
	protected DatabaseObject[] getAffectedDatabaseObject(final DropTableTriggerIfExistsStatement statement) {
		// The reported Trigger carries only the statement's trigger name, with no table or schema
		// set on it.
		return new DatabaseObject[] { new Trigger().setName(statement.getTriggerName()) };
	}
}
