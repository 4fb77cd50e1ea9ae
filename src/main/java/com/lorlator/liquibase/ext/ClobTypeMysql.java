/*
 * Maps text, including the longtext alias, for MySQL only. supports limits it to MySQLDatabase, a
 * parameterless type becomes LONGTEXT, and any other case falls back to ClobType's mapping.
 */
package com.lorlator.liquibase.ext;

import com.lorlator.liquibase.Constants;

import liquibase.database.Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.datatype.DataTypeInfo;
import liquibase.datatype.DatabaseDataType;
import liquibase.datatype.core.ClobType;

/*
 * Maps text columns without parameters to LONGTEXT on MySQL databases.
 */
@DataTypeInfo(name = "text", aliases = { "text", "longtext" }, minParameters = 0, maxParameters = 0, priority = Constants.PRIORITY_NETD_OVERRIDE)
public class ClobTypeMysql extends ClobType {
   

    @Override
    public boolean supports(Database database) {
        return database instanceof MySQLDatabase;
    }

    @Override
    public DatabaseDataType toDatabaseDataType(Database database) {
        // With zero parameters, both text and longtext produce LONGTEXT.
        if ( this.getParameters().length == 0) {
            assert database instanceof MySQLDatabase;
            return new DatabaseDataType("LONGTEXT");
        }
        else
            return super.toDatabaseDataType(database);
    }

}
