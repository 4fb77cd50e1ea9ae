/*
 * Liquibase change that removes the three audit triggers of one table on Oracle, SQL Server and
 * MySQL. Liquibase fills tableName through the setter and checks that it is present in validate.
 * It then builds one drop-if-exists statement per trigger name. Its checksum is delegated to the
 * inherited dynamicCheckSum, using a pattern built from the table name.
 */
package com.lorlator.liquibase.ext.change;

import com.lorlator.liquibase.Constants;
import com.lorlator.liquibase.ext.statement.DropTableTriggerIfExistsStatement;

import java.util.regex.Pattern;

import liquibase.change.CheckSum;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.statement.SqlStatement;

@DatabaseChange(
    name = "disableAuditTrigger",
    priority = Constants.PRIORITY_NETD_OVERRIDE,
    description = "Disable audit trigger", appliesTo = { "mssql", "mysql", "oracle" })
public class DisableAuditTriggerChange extends AbstractNetdChange {
	private String tableName;


	public String getConfirmationMessage() {
		return "Drop audit trigger on "+tableName;
	}


	public boolean supports(Database database) {
		return database instanceof OracleDatabase || 
				database instanceof MSSQLDatabase ||
				database instanceof MySQLDatabase;
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
        // For table ORDERS this yields drops for i_ORDERS, u_ORDERS and d_ORDERS, in that order.
        return new SqlStatement[]{
                new DropTableTriggerIfExistsStatement("i_" + tableName),
                new DropTableTriggerIfExistsStatement("u_" + tableName),
                new DropTableTriggerIfExistsStatement("d_" + tableName),
        };
    }

	@Override
	public ValidationErrors validate(Database database) {
		ValidationErrors validate = super.validate(database);
		// Adds an error when tableName is null, which stops generateStatements from building names
		// such as "i_null".
		validate.checkRequiredField("tableName", tableName);
		return validate;
	}
	@Override
	public CheckSum generateCheckSum() {
	    // Pattern.quote keeps regex characters in the name literal. With \b on both sides and case
	    // ignored, ORDERS matches "orders" but not "ORDERS_ARCHIVE".
	    Pattern tableNamePattern = Pattern.compile("\\b" +Pattern.quote(getTableName()) + "\\b", Pattern.CASE_INSENSITIVE );
		return dynamicCheckSum( tableNamePattern );
	}


	@DatabaseChangeProperty(mustEqualExisting ="table", supportsDatabase = { "mssql", "mysql", "oracle" }, requiredForDatabase = "all")
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

}
