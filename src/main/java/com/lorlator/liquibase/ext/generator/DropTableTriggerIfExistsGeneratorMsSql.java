package com.lorlator.liquibase.ext.generator;

import com.lorlator.liquibase.ext.Trigger;
import com.lorlator.liquibase.ext.statement.DropTableTriggerIfExistsStatement;

import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.sqlgenerator.SqlGeneratorChain;

/**
 * Generator for {@link DropTableTriggerIfExistsStatement} for MSSQL returns
 * SQL for Dropping trigger on table: "IF EXISTS (SELECT 1 FROM sys.objects where type = 'TR' AND name = '<trigger_name>') DROP TRIGGER <trigger_name>".
 *
 */
public class DropTableTriggerIfExistsGeneratorMsSql extends AbstractDropTableTriggerIfExistsGenerator {
	@Override
	public boolean supports(final DropTableTriggerIfExistsStatement statement,
			final Database database) {
		return database instanceof MSSQLDatabase;
	}

	@Override
	public CharSequence generateSingleSql(final DropTableTriggerIfExistsStatement statement,
			final Database database, final SqlGeneratorChain chain) {
		return String.format("" +
				"IF EXISTS (\n" +
				"			SELECT 1\n" +
				"			FROM sys.objects\n" +
				"			WHERE type = 'TR' AND name ='%s'\n" +
				"			)\n" +
				"			DROP TRIGGER %s",
				database.escapeStringForDatabase(statement.getTriggerName()),
				database.escapeObjectName(statement.getTriggerName(), Trigger.class));
	}
}
