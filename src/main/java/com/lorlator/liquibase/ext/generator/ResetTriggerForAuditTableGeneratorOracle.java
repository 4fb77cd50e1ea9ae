/*
 * Builds the Oracle PL/SQL trigger that writes each inserted, updated or deleted row into an audit
 * table. getTrigger picks the DML keyword and the new or old row alias from the trigger type. The
 * emitted body first loads the user id, meaning text and legal name for the current session from
 * e_signature_context, then inserts one audit row. Columns rejected by isEsignColumn are left out
 * of both the column list and the values list.
 */
package com.lorlator.liquibase.ext.generator;

import com.lorlator.liquibase.AuditTriggerType;
import com.lorlator.liquibase.ext.Trigger;
import com.lorlator.liquibase.ext.statement.ResetTriggerForAuditTableStatement;

import java.util.List;

import liquibase.change.ColumnConfig;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.structure.core.Column;
import liquibase.structure.core.Table;

public class ResetTriggerForAuditTableGeneratorOracle extends AbstractResetTriggerForAuditTableGenerator {
	@Override
	public boolean supports(final ResetTriggerForAuditTableStatement statement,
			final Database database) {
		return database instanceof OracleDatabase;
	}

	@Override
	protected String getTrigger(final AuditTriggerType triggerType,
			final String triggerName, final String tableName,
			final String auditTableName, final List<ColumnConfig> columns,
			final List<ColumnConfig> primaryKeyColumns, final Database database) {
		final String dbAction = triggerType.dbCode();
		final String actionCode, tempTableName;
		switch (triggerType) {
		case INSERT:
			actionCode = "insert";
			tempTableName = "new";
			break;
		case UPDATE:
			actionCode = "update";
			tempTableName = "new";
			break;
		case DELETE:
			actionCode = "delete";
			tempTableName = "old";
			break;
		default:
			throw new IllegalArgumentException("triggerType");
		}

		final StringBuilder sql = new StringBuilder(512);

		// create or replace lets a rerun overwrite an existing trigger instead of failing.
		sql.append("create or replace trigger ").append(database.escapeObjectName(triggerName, Trigger.class)).append("\n");
		sql.append("after ").append(actionCode).append(" on ").append(database.escapeObjectName(tableName, Table.class)).append(" for each row\n");
		sql.append("declare\n");
		sql.append("    sess_userid varchar2(85);\n");
		sql.append("    update_meaning varchar2(500);\n");
		sql.append("    updater_legal_name varchar2(250);\n");
		sql.append("begin\n");
		// The inner block swallows no_data_found, so a session with no context row still gets its
		// audit insert, with the three locals left null.
		sql.append("    begin\n");
		sql.append("        select userid, update_meaning_text, updater_legal_name into sess_userid, update_meaning, updater_legal_name\n");
		sql.append("        from e_signature_context where spid = sys_context('userenv', 'SESSIONID');\n");
		sql.append("    exception\n");
		sql.append("        when no_data_found then\n");
		sql.append("            null;\n");
		sql.append("    end;\n");
		sql.append("insert into ").append(database.escapeObjectName(auditTableName, Table.class)).append(" (\n");
		sql.append("  aud_action\n");
		sql.append(" ,aud_userid\n");
		sql.append(" ,update_meaning_text\n");
		sql.append(" ,last_updated\n");
		sql.append(" ,updater_legal_name\n");
		sql.append(" ,last_updater_uid\n");
		for (final ColumnConfig col : columns) {
			if (!isEsignColumn(col)) {
				sql.append(" ,").append(database.escapeObjectName(col.getName(), Column.class)).append("\n");
			}
		}
		// Values must follow the column list order: action literal, user id, meaning, sysdate,
		// legal name, then user id again for last_updater_uid.
		sql.append(") values ('").append(dbAction).append("', sess_userid");
		sql.append(", update_meaning, sysdate, updater_legal_name, sess_userid\n");
		// This loop must filter columns exactly like the one above so values stay aligned with
		// names; each emits :new.col or :old.col, Oracle's row reference form.
		for (final ColumnConfig col : columns) {
			if (!isEsignColumn(col)) {
				sql.append(" ,:").append(tempTableName).append(".").append(database.escapeObjectName(col.getName(), Column.class)).append("\n");
			}
		}
		sql.append(");\n");
		sql.append("end;\n");

		return sql.toString();
	}
}
