/*
 * Extends Liquibase's row-copy statement with a filter condition, handing source table, target
 * table and columns to the parent while keeping the where text alongside.
 */
package com.lorlator.liquibase.ext.statement;

import java.util.List;

import liquibase.change.ColumnConfig;
import liquibase.statement.core.CopyRowsStatement;

public class SnapshotAuditTableStatement extends CopyRowsStatement {
	
	private String where;

	public SnapshotAuditTableStatement(String sourceTable, String targetTable, List<ColumnConfig> copyColumns,
			String where) {
		super(sourceTable, targetTable, copyColumns);
		this.where = where;
	}

	public String getWhere() {
		return where;
	}

}
