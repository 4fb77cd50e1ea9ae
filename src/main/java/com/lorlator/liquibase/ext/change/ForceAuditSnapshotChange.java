/*
 * Emits one SnapshotAuditTableStatement that copies the state of a base table into its audit
 * table, whether or not the schema has changed. generateStatements reads a live snapshot of the
 * base table from the default catalog and schema, to get its column list. The optional where
 * clause narrows the rows the snapshot covers. Because the output depends on the live schema,
 * generation is volatile and rollback is unsupported.
 */
package com.lorlator.liquibase.ext.change;

import com.lorlator.liquibase.Constants;
import com.lorlator.liquibase.ext.statement.SnapshotAuditTableStatement;

import java.util.Collections;

import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.ValidationErrors;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.statement.SqlStatement;
import liquibase.structure.core.Table;

@DatabaseChange(name="forceAuditSnapshotChange", priority = Constants.PRIORITY_NETD_OVERRIDE,
    appliesTo = { "mssql", "mysql", "oracle" },
    description = "force audit snapshot"
)
public class ForceAuditSnapshotChange extends AbstractNetdChange {

    private String tableName;
    
    private String auditTableName;
 
	// Passed unchanged as the last argument of SnapshotAuditTableStatement; null means no row
	// restriction.
	protected String where; // If you need to update aud snapshot of subset with WHERE

    @Override
    public String getConfirmationMessage() {
        return "Enable audit on " + tableName
                + " auto create table, columns and trigger";
    }

    @Override
    public boolean supports(final Database database) {
        // Unlike EnableAuditTableChange, this does not require auto-increment or sequence support,
        // since no audit table or aud_id is created here.
        return (database instanceof OracleDatabase || database instanceof MSSQLDatabase || database instanceof MySQLDatabase);
    }

    @Override
    public ValidationErrors validate(final Database database) {
        final ValidationErrors validate = super.validate(database);
        alertUsage(validate, database);
        exclusiveUsage(validate, Collections.singletonList(ForceAuditSnapshotChange.class));
        return validate;
    }

    @Override
    public boolean generateStatementsVolatile(final Database database) {
        return true; // snapshot statement generation as volatile always
    }

    @Override
    public boolean supportsRollback(final Database database) {
        return false;
    }

    @Override
    public SqlStatement[] generateStatements(final Database database) {
    	try {
        	DatabaseSnapshot snapshot = getSnapshot(database);
    		// Builds an example Table in the default catalog and schema for the snapshot lookup,
    		// just as EnableAuditTableChange does.
    		Table tableExample = new Table(database.getDefaultCatalogName(), database.getDefaultSchemaName(), tableName);
    		Table baseTable = snapshot.get(tableExample);
    		return new SqlStatement[] { generateStatementForSnapshot(baseTable) };
        }
        catch(DatabaseException | InvalidExampleException e ) {
            // Snapshot exceptions are checked, and generateStatements cannot declare them.
            throw new RuntimeException(e);
        }
    }

	private SqlStatement generateStatementForSnapshot(Table baseTable) {
		return new SnapshotAuditTableStatement(
        		tableName, auditTableName,
        		getColumnConfig(baseTable),
        		where);
	}

    @DatabaseChangeProperty(
            mustEqualExisting = "table",
            supportsDatabase = {"mssql", "mysql", "oracle"},
            requiredForDatabase = "all"
    )
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    // Here the audit table must already exist, because this change only writes a snapshot into it.
    @DatabaseChangeProperty(
            mustEqualExisting = "table",
            supportsDatabase = {"mssql", "mysql", "oracle"},
            requiredForDatabase = "all"
    )
    public String getAuditTableName() {
        return auditTableName;
    }

    public void setAuditTableName(String auditTableName) {
        this.auditTableName = auditTableName;
    }

    // Serialized as a nested object rather than an attribute, so a where clause with quotes stays
    // intact in the changelog.
    @DatabaseChangeProperty(
        serializationType = LiquibaseSerializable.SerializationType.NESTED_OBJECT,
        exampleValue = "foor='Bar'"
    )
	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

}
