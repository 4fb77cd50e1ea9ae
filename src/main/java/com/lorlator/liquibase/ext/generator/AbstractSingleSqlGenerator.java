package com.lorlator.liquibase.ext.generator;

import com.lorlator.liquibase.Constants;

import liquibase.change.ColumnConfig;
import liquibase.database.Database;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.statement.SqlStatement;
import liquibase.structure.DatabaseObject;

/**
 * Dbms independent base generator to provide common characteristics of single statements.
 *
 */
public abstract class AbstractSingleSqlGenerator<T extends SqlStatement> extends AbstractSqlGenerator<T> {
	@Override
	public int getPriority() {
		// Above the default priority so these extension generators are preferred.
		return Constants.PRIORITY_NETD_OVERRIDE;
	}

	/**
	 * Get the {@code DatabaseObject} associated with a {@code sqlStatement}
	 * @param statement
	 * @return list of databaseobject
	 */
	protected abstract DatabaseObject[] getAffectedDatabaseObject(T statement);

	/**
	 * Names are lowercased before lookup, so ESIGN_COLUMNS entries must be lowercase. A column
	 * with a null name throws NullPointerException.
	 */
	protected boolean isEsignColumn(final ColumnConfig col) {
		return Constants.ESIGN_COLUMNS.contains(col.getName().toLowerCase());
	}

	/**
	 * Always yields exactly one UnparsedSql. Subclasses supply only the text and the affected
	 * objects.
	 */
	@Override
	public Sql[] generateSql(final T statement, final Database database,
			final SqlGeneratorChain<T> chain) {
		return new Sql[] { new UnparsedSql(generateSingleSql(statement, database, chain).toString(),
				getAffectedDatabaseObject(statement))  };
	}

	public abstract CharSequence generateSingleSql(T statement, Database database,
			SqlGeneratorChain chain);
}
