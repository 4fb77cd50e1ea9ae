package com.lorlator.liquibase.ext.generator;

import com.lorlator.liquibase.ext.statement.DropTableTriggerIfExistsStatement;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.sqlgenerator.SqlGeneratorChain;

/**
 * Generator for {@link DropTableTriggerIfExistsStatement} for Oracle returns
 * SQL for Dropping trigger on table:
 *	DECLARE X NUMBER;
 *	BEGIN
 *		SELECT COUNT(*) INTO X from USER_TRIGGERS WHERE TRIGGER_NAME = '<trigger_name>';
 *		IF X = 1 THEN
 *			EXECUTE IMMEDIATE 'DROP TRIGGER <trigger_name>';
 *		END IF;
 *	END;
 *
 */
public class DropTableTriggerIfExistsGeneratorOracle extends AbstractDropTableTriggerIfExistsGenerator {

	@Override
	public boolean supports(final DropTableTriggerIfExistsStatement statement,
			final Database database) {
		return database instanceof OracleDatabase;
	}

	@Override
	public CharSequence generateSingleSql(final DropTableTriggerIfExistsStatement statement,
			final Database database, final SqlGeneratorChain chain) {
		return String.format("DECLARE X NUMBER;\n"
				+ "	BEGIN\n"
				+ "		SELECT COUNT(*) INTO X from USER_TRIGGERS WHERE TRIGGER_NAME = '%s';\n"
				+ "			IF X = 1 THEN\n"
				+ "				EXECUTE IMMEDIATE 'DROP TRIGGER %1$s';\n"
				+ "			END IF;\n"
				+ "		END;",
				database.escapeStringForDatabase(statement.getTriggerName().toUpperCase()));
	}
}
