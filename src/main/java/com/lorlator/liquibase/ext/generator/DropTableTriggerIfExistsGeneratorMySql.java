/*
 * Produces the MySQL form of the drop-trigger-if-exists statement. supports accepts only MySQL
 * databases, and generateSingleSql builds one SQL string, escaping the trigger name through the
 * database as a Trigger object.
 */
package com.lorlator.liquibase.ext.generator;

import com.lorlator.liquibase.ext.Trigger;
import com.lorlator.liquibase.ext.statement.DropTableTriggerIfExistsStatement;

import liquibase.database.Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.sqlgenerator.SqlGeneratorChain;

/**
 * Generator for {@link DropTableTriggerIfExistsStatement} for MySQL returns
 * SQL for Dropping trigger on table: "DROP TRIGGER IF EXISTS <trigger_name>".
 *
 */
public class DropTableTriggerIfExistsGeneratorMySql extends AbstractDropTableTriggerIfExistsGenerator {
	@Override
	public boolean supports(final DropTableTriggerIfExistsStatement statement,
			final Database database) {
		return database instanceof MySQLDatabase;
	}

	@Override
	public CharSequence generateSingleSql(final DropTableTriggerIfExistsStatement statement,
			final Database database, final SqlGeneratorChain chain) {
		// IF EXISTS makes the drop a no-op when the trigger is absent, so running it again does
		// not fail.
		return String.format("DROP TRIGGER IF EXISTS %s",
				database.escapeObjectName(statement.getTriggerName(), Trigger.class));
	}
}
