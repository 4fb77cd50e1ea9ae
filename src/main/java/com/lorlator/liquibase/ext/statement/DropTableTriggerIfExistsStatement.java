/*
 * Carries a single trigger name as a Liquibase SQL statement that reports a failure must halt
 * execution, neither continuing on error nor being skipped when unsupported.
 */
package com.lorlator.liquibase.ext.statement;

import liquibase.statement.AbstractSqlStatement;

public class DropTableTriggerIfExistsStatement extends AbstractSqlStatement {

	private String triggerName;

	public DropTableTriggerIfExistsStatement(String triggerName) {
		this.triggerName = triggerName;
	}

	public String getTriggerName() {
		return triggerName;
	}

	@Override
	public boolean continueOnError() {
		return false;
	}

	@Override
	public boolean skipOnUnsupported() {
		return false;
	}
}
