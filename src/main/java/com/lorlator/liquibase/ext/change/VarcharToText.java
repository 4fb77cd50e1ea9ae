/*
 * Changes a column to the data type named in textDataType. On MSSQL and MySQL, generateStatements
 * issues one ModifyDataTypeStatement. On Oracle and Derby, it adds a temporary column, copies the
 * values across, drops the original and renames the temporary column back. The choice depends only
 * on the database class.
 */
package com.lorlator.liquibase.ext.change;

import com.lorlator.liquibase.Constants;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.database.core.DerbyDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.statement.ColumnConstraint;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.AddColumnStatement;
import liquibase.statement.core.DropColumnStatement;
import liquibase.statement.core.ModifyDataTypeStatement;
import liquibase.statement.core.RawSqlStatement;
import liquibase.statement.core.RenameColumnStatement;

@DatabaseChange(name="varcharToText", description="Convert varchar column to text column", priority = Constants.PRIORITY_NETD_OVERRIDE, appliesTo = {
	"mssql", "mysql", "oracle"
})
public class VarcharToText extends AbstractChange {
 
	private String tableName;
	private String columnName;
	private String textDataType;
 
	@Override
	public String getConfirmationMessage() {
		return "Varchar to text";
	}
	
 
    @Override
    public boolean supports(final Database database) {
        // Derby is accepted here although appliesTo lists only mssql, mysql and oracle; on Derby
        // it takes the copy path.
        return (database instanceof OracleDatabase || database instanceof DerbyDatabase
        		|| database instanceof MSSQLDatabase || database instanceof MySQLDatabase);
    }
 
	@Override
	public SqlStatement[] generateStatements(Database database) {
		if (isVarcharToTextDirectModifiable(database)) {
			return directModifyDataTypeSql();
		}
		return copyToNewAndDropOldColumnSqls();
	}
 
	private boolean isVarcharToTextDirectModifiable(Database database) {
		// Oracle and Derby take the copy-and-rename path. Every other supported database is
		// modified in place.
		if (database instanceof OracleDatabase
				|| database instanceof DerbyDatabase) {
			return false;
		}
		return true; // mssql, mysql, etc
	}
 
	private SqlStatement[] directModifyDataTypeSql() {
		// Catalog and schema are passed as empty strings here, while the copy path passes null.
		return new SqlStatement[] { new ModifyDataTypeStatement("", "",
				getTableName(), getColumnName(), getTextDataType()) };
	}
 
	private SqlStatement[] copyToNewAndDropOldColumnSqls() {
		String tempColumnName = getTempColumnName(getColumnName());
		// Order matters: the temporary column must exist before the copy, and the original must be
		// dropped before the rename can reuse its name. For example, column "notes" is copied to
		// "notes2", "notes" is dropped, and "notes2" is renamed to "notes".
		return new SqlStatement[] {
				new AddColumnStatement(null, null,
						getTableName(), tempColumnName, getTextDataType(), null, new ColumnConstraint[0]),
				new RawSqlStatement("update " + getTableName() + " set "
						+ tempColumnName + "=" + getColumnName()),
				new DropColumnStatement(null, null,
						getTableName(), getColumnName()),
				new RenameColumnStatement(null, null, getTableName(),
						tempColumnName, getColumnName(), null) };
	}
 
	/* Name of the temporary column that receives the copied values */
	String getTempColumnName(String columnName) {
		// Appends "2", so "comment" becomes "comment2"; the table must not already have a column
		// with that name.
		return columnName + "2";
	}
 
	@DatabaseChangeProperty(
            mustEqualExisting = "table",
            supportsDatabase = {"mssql", "mysql", "oracle"},
            requiredForDatabase = "ALL"
    )
	public String getTableName() {
		return tableName;
	}
 
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	@DatabaseChangeProperty(
            mustEqualExisting = "column",
            supportsDatabase = {"mssql", "mysql", "oracle"},
            requiredForDatabase = "ALL"
    )
	public String getColumnName() {
		return columnName;
	}
 
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
 
	// The value is passed as the target type to both ModifyDataTypeStatement and
	// AddColumnStatement.
	@DatabaseChangeProperty(
			exampleValue = "varchar, text",
            supportsDatabase = {"mssql", "mysql", "oracle"},
            requiredForDatabase = "ALL"
    )
	public String getTextDataType() {
		return textDataType;
	}
 
	public void setTextDataType(String textDataType) {
		this.textDataType = textDataType;
	}
}
