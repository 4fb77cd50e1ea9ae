/*
 * Holds, per supported database, the Liquibase column types and default timestamp value used when
 * building audit tables and inserting into them. Each enum constant passes a fresh Database
 * instance to the constructor. The constructor picks a branch by that instance's class and
 * resolves the type descriptions through DataTypeFactory once, when the enum is initialized.
 * Callers pick the constant for a live connection with of(), then read the final fields or call
 * mapType() to resolve a column's own declared type.
 */
package com.lorlator.liquibase.ext.change;

import liquibase.change.AddColumnConfig;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.datatype.DataTypeFactory;
import liquibase.datatype.LiquibaseDataType;
import liquibase.statement.DatabaseFunction;

/**
 * Values used in creating and inserting to audit tables and its columns.
 * <p>
 * Implementations vary on support, data types for
 * data type, column configuration and other specific elements.
 *
 */
enum AuditTableDbSpecificTypes {

    MYSQL( new MySQLDatabase()),
    /**
     * The override only delegates to the enum default, so Oracle resolves column types the same
     * way as the other constants.
     */
    ORACLE( new OracleDatabase()) {
        @Override
        public LiquibaseDataType mapType(Database database, AddColumnConfig baseColumnConfig) {
            return super.mapType(database, baseColumnConfig);
        }
    },
    MSSQL( new MSSQLDatabase());


    final LiquibaseDataType audIdType;
    final LiquibaseDataType audActionCodeType;
    final LiquibaseDataType audUserIdType;
    final LiquibaseDataType audLastUpdatedType;
    final LiquibaseDataType audDatetimeType;
    final LiquibaseDataType esignUpdaterLegalNameType;
    final LiquibaseDataType esignUpdateMearningTextType;
    /**
     * Default value for audit datetime columns: null for MySQL, a CURRENT_TIMESTAMP function for
     * Oracle, and whatever the MSSQL database reports as its current date-time function.
     */
    final Object defaultAudDatetime;

    /**
     * The database argument only steers the branch choice and the type resolution. Java requires
     * each branch to assign every final field that is not assigned after the if/else chain.
     */
    AuditTableDbSpecificTypes(Database database ) {
        DataTypeFactory dataTypeFactory = DataTypeFactory.getInstance();
        if( database instanceof MySQLDatabase) {
            audIdType = dataTypeFactory.fromDescription("mediumint", database );
            audUserIdType = dataTypeFactory.fromDescription("varchar(85)", database );
            audDatetimeType = dataTypeFactory.fromDescription("datetime(3)", database );
            // Reuses the same resolved object as audDatetimeType, whereas the MSSQL branch
            // resolves a separate instance from the same description.
            audLastUpdatedType = audDatetimeType;
            esignUpdaterLegalNameType = dataTypeFactory.fromDescription("varchar(250)", database );
            esignUpdateMearningTextType = dataTypeFactory.fromDescription("varchar(500)", database );
            defaultAudDatetime = null;
        }
        else if( database instanceof OracleDatabase) {
            audIdType = dataTypeFactory.fromDescription("number", database );
            audUserIdType = dataTypeFactory.fromDescription("varchar2(85)", database );
            audDatetimeType = dataTypeFactory.fromDescription("date", database );
            audLastUpdatedType = audDatetimeType;
            esignUpdaterLegalNameType = dataTypeFactory.fromDescription("varchar(250)", database );
            esignUpdateMearningTextType = dataTypeFactory.fromDescription("varchar(500)", database );
            defaultAudDatetime = new DatabaseFunction("CURRENT_TIMESTAMP");
        }
        else {
            // Any database that is neither MySQL nor Oracle lands here, and the assert only checks
            // this when assertions are enabled.
            assert database instanceof MSSQLDatabase;
            audIdType = dataTypeFactory.fromDescription("int", database );
            audUserIdType = dataTypeFactory.fromDescription("nvarchar(85)", database );
            audDatetimeType = dataTypeFactory.fromDescription("datetime", database );
            audLastUpdatedType = dataTypeFactory.fromDescription("datetime", database );
            esignUpdaterLegalNameType = dataTypeFactory.fromDescription("nvarchar(250)", database );
            esignUpdateMearningTextType = dataTypeFactory.fromDescription("nvarchar(500)", database );
            defaultAudDatetime = database.getCurrentDateTimeFunction();
        }
        // Assigned once after the branches because every database uses the same one-character
        // description for the action code.
        audActionCodeType = dataTypeFactory.fromDescription("char(1)", database);
    }

    /**
     * Checks MySQL before Oracle and otherwise falls through to MSSQL, so with assertions disabled
     * any other Database, including null, yields MSSQL.
     */
    public static AuditTableDbSpecificTypes of( Database database) {
        if( database instanceof MySQLDatabase) return MYSQL;
        if( database instanceof OracleDatabase) return ORACLE;

        assert database instanceof MSSQLDatabase;
        return MSSQL;
    }

    /**
     * Resolves the column's declared type string for the given database, not for the one the
     * constant was built with, so the result follows the caller's connection.
     */
    public LiquibaseDataType mapType(Database database, AddColumnConfig column) {
        return DataTypeFactory.getInstance().fromDescription(column.getType(), database);
    }


}
