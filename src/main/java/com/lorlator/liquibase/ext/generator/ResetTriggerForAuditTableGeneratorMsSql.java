/*
 * Builds the MSSQL text for an instead-of trigger that carries out the insert, update or delete on
 * the base table itself and then writes audit rows. The trigger reads the user id, meaning text
 * and legal name from e_signature_context for the session's @@SPID, and the audit rows take their
 * values from the inserted pseudo-table for inserts and updates and from deleted for deletes.
 * Column names are escaped once and joined with stringJoin, and primary-key columns form the join
 * conditions for updates and deletes.
 */
package com.lorlator.liquibase.ext.generator;

import com.lorlator.liquibase.AuditTriggerType;
import com.lorlator.liquibase.ext.Trigger;
import com.lorlator.liquibase.ext.statement.ResetTriggerForAuditTableStatement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import liquibase.change.ColumnConfig;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.structure.core.Column;
import liquibase.structure.core.Table;

public class ResetTriggerForAuditTableGeneratorMsSql extends AbstractResetTriggerForAuditTableGenerator {
	@Override
	public boolean supports(final ResetTriggerForAuditTableStatement statement,
			final Database database) {
		return database instanceof MSSQLDatabase;
	}

	@Override
	protected String getTrigger(final AuditTriggerType triggerType,
			final String triggerName, final String tableName,
			final String auditTableName, final List<ColumnConfig> columns,
			final List<ColumnConfig> primaryKeyColumns, final Database database) {
		// dbCode supplies the literal written to aud_action for each audit row.
		final String dbAction = triggerType.dbCode();
		final String actionCode, tempTableName;
		// Picks the SQL event the trigger replaces and the pseudo-table that holds the affected
		// rows.
		switch (triggerType) {
		case INSERT:
			actionCode = "insert";
			tempTableName = "inserted";
			break;
		case UPDATE:
			actionCode = "update";
			tempTableName = "inserted";
			break;
		case DELETE:
			actionCode = "delete";
			tempTableName = "deleted";
			break;
		default:
			// Any other enum constant stops generation before any SQL is built.
			throw new IllegalArgumentException("triggerType");
		}

		final StringBuilder sql = new StringBuilder(512);

		final String escapedTableName = database.escapeObjectName(tableName, Table.class);
		sql.append("create trigger ").append(database.escapeObjectName(triggerName, Trigger.class)).append(" on ").append(escapedTableName).append("\n");
		// Because an instead-of trigger replaces the original statement, the body below must
		// perform the insert, update or delete itself.
		sql.append("instead of ").append(actionCode).append(" as begin\n");
		sql.append("declare @ctx nvarchar(95)\n");
		sql.append("declare @userid nvarchar(85)\n");
		sql.append("declare @meaning nvarchar(500)\n");
		sql.append("declare @legalname nvarchar(250)\n");
		sql.append("select @userid = userid, \n");
		sql.append("@meaning = update_meaning_text, \n");
		sql.append("@legalname = updater_legal_name \n");
		// If the session has no context row, the variables stay null and the audit row gets nulls
		// for user, meaning and legal name.
		sql.append("from e_signature_context where spid = @@SPID\n");

		final List<String> escapedColumnNames = new ArrayList<String>();
		for (final ColumnConfig col : columns) {
			escapedColumnNames.add(database.escapeObjectName(col.getName(), Column.class));
		}

		final List<String> primaryKeyJoinsInserted = new ArrayList<String>();
		final List<String> primaryKeyJoinsDeleted = new ArrayList<String>();
		for (final ColumnConfig col : primaryKeyColumns) {
			final String escapedCol = database.escapeObjectName(col.getName(), Column.class);
			primaryKeyJoinsInserted.add(escapedTableName + "." + escapedCol + " = inserted." + escapedCol);
			primaryKeyJoinsDeleted.add(escapedTableName + "." + escapedCol + " = deleted." + escapedCol);
		}

		// Each key column becomes one equality, joined with and; for keys id and ver on T this
		// gives T.id = deleted.id and T.ver = deleted.ver.
		final StringBuilder primaryKeyJoinInsertedStr = stringJoin(primaryKeyJoinsInserted, " and ");
		final StringBuilder primaryKeyJoinDeletedStr = stringJoin(primaryKeyJoinsDeleted, " and ");

		// No default is needed here because the first switch already rejected any other type.
		switch (triggerType) {
		case INSERT: {
			sql.append("insert into ").append(escapedTableName).append(" (\n");
			// For columns a and b the statement reads insert into T (a,b) select a,b from
			// inserted, so every column, e-signature ones included, is copied.
			sql.append(stringJoin(escapedColumnNames, ","));
			sql.append(") select ");
			sql.append(stringJoin(escapedColumnNames, ","));
			sql.append(" from ").append(tempTableName).append("\n");
			break;
		}

		case UPDATE: {
			final List<String> sets = new ArrayList<String>();
			for (final String escapedCol : escapedColumnNames) {
				sets.add(escapedTableName + "." + escapedCol + " = inserted." + escapedCol);
			}
			sql.append("update ").append(escapedTableName).append(" set\n");
			sql.append(stringJoin(sets, ",")).append("\n");
			sql.append("from ").append(escapedTableName).append(" inner join deleted on ");
			// Joining on both deleted and inserted by primary key matches each base row with its
			// before and after images, and the set list takes the after values.
			sql.append(primaryKeyJoinDeletedStr).append(" inner join inserted on ");
			sql.append(primaryKeyJoinInsertedStr).append("\n");
			break;
		}

		case DELETE: {
			sql.append("delete from ").append(escapedTableName).append(" where exists (\n");
			// The correlated exists removes only base rows whose primary key appears in deleted.
			sql.append("select 1 from deleted where ").append(primaryKeyJoinDeletedStr).append(")\n");
			break;
		}
		}


		sql.append("insert into ").append(database.escapeObjectName(auditTableName, Table.class)).append(" (\n");
		sql.append("  aud_action\n");
		sql.append(" ,aud_userid\n");
		sql.append(" ,update_meaning_text\n");
		sql.append(" ,last_updated\n");
		sql.append(" ,updater_legal_name\n");
		sql.append(" ,last_updater_uid\n");
		// Columns whose lower-cased name is in Constants.ESIGN_COLUMNS are skipped here and again
		// in the select list, so both lists keep the same length and order.
		for (final ColumnConfig col : columns) {
			if (!isEsignColumn(col)) {
				final String escapedCol = database.escapeObjectName(col.getName(), Column.class);
				sql.append(" ,").append(escapedCol).append("\n");
			}
		}
		// The select values line up with the six fixed audit columns: the action code, @userid for
		// aud_userid, @meaning, the current date-time for last_updated, @legalname, and @userid
		// again for last_updater_uid.
		sql.append(") select '").append(dbAction).append("', @userid");
		sql.append(", @meaning, ").append(database.getCurrentDateTimeFunction()).append(", @legalname, @userid");
		for (final ColumnConfig col : columns) {
			if (!isEsignColumn(col)) {
				final String escapedCol = database.escapeObjectName(col.getName(), Column.class);
				sql.append(" ,").append(escapedCol).append("\n");
			}
		}
		// For updates this reads inserted, so the audit row records the values after the change.
		sql.append("  from ").append(tempTableName).append("\n");
		sql.append("end\n");

		return sql.toString();
	}

	/**
	 * Joins the items with the separator and no separator at the ends; an empty list gives empty
	 * text, and a, b with a comma gives a,b.
	 */
	private StringBuilder stringJoin(final List<String> lists, final String joiner) {
		final StringBuilder sb = new StringBuilder();
		final Iterator<String> iterator = lists.iterator();
		if (iterator.hasNext()) {
			sb.append(iterator.next());
			while (iterator.hasNext()) {
				sb.append(joiner);
				sb.append(iterator.next());
			}
		}
		return sb;
	}
}
