/*
 * Replaces Liquibase's Oracle database with one ranked slightly higher. It treats PASSWORD as an
 * ordinary identifier and upper-cases column names before quoting.
 */
package com.lorlator.liquibase.ext;

import com.lorlator.liquibase.Constants;

import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;

public class OracleDatabase extends liquibase.database.core.OracleDatabase {
    public OracleDatabase() {
        super();
    }

    @Override
    public int getPriority() {
        // The priority is one above the base class, but never above PRIORITY_NETD_OVERRIDE.
        return Math.min(Constants.PRIORITY_NETD_OVERRIDE, super.getPriority() + 1);
    }

    @Override
    public boolean isReservedWord(String objectName) {
        // The match ignores case, so password, Password and PASSWORD all count as non-reserved
        // here.
        if ( "PASSWORD".equalsIgnoreCase(objectName)){
            return false;
        } else {
            return super.isReservedWord(objectName);
        }
    }
    
    
    
    @Override
    public String quoteObject(String objectName, Class<? extends DatabaseObject> objectType) {
        // Only the exact Column class is upper-cased. For example, a column named myCol is quoted
        // as MYCOL, while table and other names keep their case.
        if ( objectType == Column.class) {
            return super.quoteObject(objectName.toUpperCase(), objectType);
        } else {
            return super.quoteObject(objectName, objectType);
        }
    }
    
}
