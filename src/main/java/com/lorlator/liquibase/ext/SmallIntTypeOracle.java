/*
 * Gives Oracle databases a smallint type. supports accepts any Liquibase OracleDatabase, including
 * the subclass in this package.
 */
package com.lorlator.liquibase.ext;

import com.lorlator.liquibase.Constants;

import liquibase.database.Database;
import liquibase.datatype.DataTypeInfo;
import liquibase.datatype.DatabaseDataType;
import liquibase.datatype.core.SmallIntType;

@DataTypeInfo(name = "smallint", minParameters = 0, maxParameters = 1, priority = Constants.PRIORITY_NETD_OVERRIDE)
public class SmallIntTypeOracle extends SmallIntType {
   
    public SmallIntTypeOracle() {
        super();
    }

    @Override
    public boolean supports(Database database) {
        return database instanceof liquibase.database.core.OracleDatabase;
    }

    @Override
    public DatabaseDataType toDatabaseDataType(Database database) {
        assert database instanceof liquibase.database.core.OracleDatabase;
        // The output is always plain smallint, and any parameter is ignored. For example,
        // smallint(5) still yields smallint.
        return new DatabaseDataType("smallint");
    }
    
}
