/*
 * Builds, for MySQL only, a query that reads a view's definition from information_schema.views and
 * strips every backquoted catalog prefix from the returned text. The catalog and view name are
 * first normalised by the database, then escaped as string literals before being embedded, and the
 * query is returned as one UnparsedSql.
 */
package com.lorlator.liquibase.ext.generator;

import com.lorlator.liquibase.Constants;

import liquibase.CatalogAndSchema;
import liquibase.database.Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.GetViewDefinitionGenerator;
import liquibase.statement.core.GetViewDefinitionStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.View;

/**
 * Subclass of {@link liquibase.sqlgenerator.core.GetViewDefinitionGenerator}
 * for MySQL that strips the catalog prefix from the view definition.
 */
public class GetViewDefinitionGeneratorMysql extends GetViewDefinitionGenerator {
	/**
	 * Math.min puts the result one above the parent's priority but never above
	 * PRIORITY_NETD_OVERRIDE; with a parent priority of 1 and a larger constant the result is 2.
	 */
	@Override
	public int getPriority() {
		// One above the parent's priority, capped at 6.
		return Math.min(Constants.PRIORITY_NETD_OVERRIDE, super.getPriority() + 1);
	}

	@Override
	public boolean supports(final GetViewDefinitionStatement statement, final Database database) {
		return database instanceof MySQLDatabase;
	}

	@Override
	public Sql[] generateSql(final GetViewDefinitionStatement statement, final Database database,
			final SqlGeneratorChain sqlGeneratorChain) {
		// customize lets the database fill in its defaults for a catalog or schema left null, so
		// the catalog below is always the one the query filters on.
		final CatalogAndSchema schema = new CatalogAndSchema(statement.getCatalogName(), statement.getSchemaName()).customize(database);
		final String correctViewName = database.correctObjectName(statement.getViewName(), View.class);
		final String catalogName = database.escapeStringForDatabase(schema.getCatalogName());
		// The catalog name is used both as the prefix to strip and as table_schema; for catalog
		// shop, the text `shop`.`orders` in the definition becomes `orders`.
		final String sql = "SELECT replace(VIEW_DEFINITION,'`" + catalogName +  "`.', '') VIEW_DEFINITION"
				+ " from information_schema.views where table_name='" + database.escapeStringForDatabase(correctViewName)
				+ "' and table_schema='" + catalogName + "'";
		// No affected objects are reported because the query only reads metadata.
		return new Sql[] { new UnparsedSql(sql, new DatabaseObject[0]) };
	}
}
