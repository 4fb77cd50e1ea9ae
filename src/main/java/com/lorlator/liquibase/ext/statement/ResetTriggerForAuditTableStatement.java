/*
 * Holds what is needed to rebuild an audit trigger: the trigger kind, its name, the base table it
 * watches, the audit table it writes to, and two column lists. The constructor routes every
 * argument through the setters. All setters except the one for the full column list are public, so
 * those fields can still change after construction.
 */
package com.lorlator.liquibase.ext.statement;

import com.lorlator.liquibase.AuditTriggerType;

import java.util.List;

import liquibase.change.ColumnConfig;
import liquibase.statement.AbstractSqlStatement;

public class ResetTriggerForAuditTableStatement extends AbstractSqlStatement {

	private String triggerName;
	private String baseTableName;
	private String auditTableName;
	private AuditTriggerType auditTriggerType;
	/**
	 * Stored as the given reference by the setter, so the getter returns the same list instance
	 * the caller passed in.
	 */
	private List<ColumnConfig> columnNames;
	private List<ColumnConfig> primaryKeyColumnNames; 

	public ResetTriggerForAuditTableStatement(
			AuditTriggerType auditTriggerType,
			String triggerName,
			String baseTableName,
			String auditTableName, 
			List<ColumnConfig> columnNames,
			List<ColumnConfig> primaryKeyColumnNames) {
		// No argument is checked here, so null names, type or lists are accepted and simply
		// stored.
		setType(auditTriggerType);
		setTriggerName(triggerName);
		setBaseTableName(baseTableName);
		setAuditTableName(auditTableName);
		setColumnNames(columnNames);
		setPrimaryKeyColumnNames(primaryKeyColumnNames);
	}
	
	/**
	 * Private, so the full column list can only be set once, through the constructor.
	 */
	private void setColumnNames(List<ColumnConfig> columnNames) {
		this.columnNames = columnNames;
	}

	public List<ColumnConfig> getColumnNames() {
		return columnNames;
	}

	public String getTriggerName() {
		return triggerName;
	}

	public void setTriggerName(String triggerName) {
		this.triggerName = triggerName;
	}

	public String getAuditTableName() {
		return auditTableName;
	}

	public void setAuditTableName(String auditTableName) {
		this.auditTableName = auditTableName;
	}

	public AuditTriggerType getType() {
		return auditTriggerType;
	}

	public void setType(AuditTriggerType auditTriggerType) {
		this.auditTriggerType = auditTriggerType;
	}

	public String getBaseTableName() {
		return baseTableName;
	}

	public void setBaseTableName(String baseTableName) {
		this.baseTableName = baseTableName;
	}

	public List<ColumnConfig> getPrimaryKeyColumnNames() {
		return primaryKeyColumnNames;
	}

	public void setPrimaryKeyColumnNames(List<ColumnConfig> primaryKeyColumnNames) {
		this.primaryKeyColumnNames = primaryKeyColumnNames;
	}
}
