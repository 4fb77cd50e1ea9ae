/*
 * Builds the MySQL trigger that copies each inserted, updated or deleted row into an audit table.
 * getTrigger maps the trigger type to the DML keyword and to the row alias the values come from,
 * then assembles one create trigger statement that fires after that action for each row. Audit
 * metadata comes from session variables and now(), and columns rejected by isEsignColumn are
 * skipped.
 */
package com.lorlator.liquibase.ext.generator;

import com.lorlator.liquibase.AuditTriggerType;
import com.lorlator.liquibase.ext.Trigger;
import com.lorlator.liquibase.ext.statement.ResetTriggerForAuditTableStatement;

import java.util.List;

import liquibase.change.ColumnConfig;
import liquibase.database.Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.structure.core.Column;
import liquibase.structure.core.Table;

public class ResetTriggerForAuditTableGeneratorMySql extends AbstractResetTriggerForAuditTableGenerator {
	@Override
	public boolean supports(final ResetTriggerForAuditTableStatement statement,
			final Database database) {
		return database instanceof MySQLDatabase;
	}

	@Override
	protected String getTrigger(final AuditTriggerType triggerType,
			final String triggerName, final String tableName,
			final String auditTableName, final List<ColumnConfig> columns,
			final List<ColumnConfig> primaryKeyColumns, final Database database) {
		// dbCode supplies the value stored in aud_action, inlined as a quoted literal.
		final String dbAction = triggerType.dbCode();
		final String actionCode, tempTableName;
		// A deleted row has no NEW image in MySQL, so DELETE reads from OLD while INSERT and
		// UPDATE read from NEW.
		switch (triggerType) {
		case INSERT:
			actionCode = "insert";
			tempTableName = "NEW";
			break;
		case UPDATE:
			actionCode = "update";
			tempTableName = "NEW";
			break;
		case DELETE:
			actionCode = "delete";
			tempTableName = "OLD";
			break;
		default:
			throw new IllegalArgumentException("triggerType");
		}
		final StringBuilder sql = new StringBuilder(512);

		sql.append("create trigger ").append(database.escapeObjectName(triggerName, Trigger.class)).append("\n");
		sql.append("after ").append(actionCode).append(" on ").append(database.escapeObjectName(tableName, Table.class)).append(" for each row\n");
		sql.append("begin\n");
		sql.append("insert into ").append(database.escapeObjectName(auditTableName, Table.class)).append(" set\n");
		sql.append("  aud_action = '").append(dbAction).append("'\n");
		// @sess_userid, @update_meaning and @updater_legal_name are user variables of the session
		// that fires the trigger; unset ones read as NULL.
		sql.append(" ,aud_userid = @sess_userid\n");
		sql.append(" ,aud_datetime = now()\n");
		sql.append(" ,update_meaning_text = @update_meaning\n");
		sql.append(" ,last_updated = now()\n");
		sql.append(" ,updater_legal_name = @updater_legal_name\n");
		sql.append(" ,last_updater_uid = @sess_userid\n");
		for (final ColumnConfig col : columns) {
			if (!isEsignColumn(col)) {
				final String escapedColName = database.escapeObjectName(col.getName(), Column.class);
				// Each kept column becomes name = ALIAS.name, so a column qty on DELETE yields qty
				// = OLD.qty, with both names escaped the same way.
				sql.append(" ,").append(escapedColName).append(" = ").append(tempTableName).append(".").append(escapedColName).append("\n");
			}
		}
		sql.append(";\n");
		sql.append("end\n");

		return sql.toString();
	}
}
