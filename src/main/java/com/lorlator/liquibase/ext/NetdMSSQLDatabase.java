/*
 * Liquibase MSSQL database variant whose name escaping ignores the catalog and schema, so
 * qualified names come out as only the escaped object name.
 */
package com.lorlator.liquibase.ext;

import liquibase.database.core.MSSQLDatabase;
import liquibase.structure.DatabaseObject;

public class NetdMSSQLDatabase extends MSSQLDatabase {

    public NetdMSSQLDatabase() {
        super();
    }

    @Override
    public String escapeObjectName(String catalogName, String schemaName, String objectName, Class<? extends DatabaseObject> objectType) {
        return escapeObjectName(objectName, objectType);
    }

}
