/*
 * Holds the values for emulating an auto-increment column with a trigger: the trigger name, target
 * table and column, and a sequence name.
 */
package com.lorlator.liquibase.ext.statement;

import liquibase.statement.AbstractSqlStatement;

/**
 * Setters apply no checks, so a null or empty value is passed on unchanged to whatever reads the
 * statement.
 */
public class EmulateAutoIncrementByTriggerStatement extends AbstractSqlStatement {

	private String name;
	private String tableName;
	private String columnName;
	private String sequenceName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getSequenceName() {
		return sequenceName;
	}

	public void setSequenceName(String sequenceName) {
		this.sequenceName = sequenceName;
	}
}
