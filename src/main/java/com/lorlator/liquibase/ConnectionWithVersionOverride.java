/*
 * Wraps a JDBC connection for Liquibase so that the database major and minor versions it reports
 * can be replaced. The constructor seeds both overrides from the real server versions, so the
 * getters return the actual values until a setter changes them.
 */
package com.lorlator.liquibase;

import java.sql.Connection;

import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;

public class ConnectionWithVersionOverride extends JdbcConnection {

  private int overrideMajorVersion;
  private int overrideMinorVersion;

  public ConnectionWithVersionOverride(Connection connection) throws DatabaseException {
    super(connection);
    overrideMajorVersion = super.getDatabaseMajorVersion();
    overrideMinorVersion = super.getDatabaseMinorVersion();
  }

  @Override
  public int getDatabaseMajorVersion() throws DatabaseException {
    return overrideMajorVersion;
  }

  @Override
  public int getDatabaseMinorVersion() throws DatabaseException {
    return overrideMinorVersion;
  }

  /**
   * Changes only what later version calls on this wrapper return; the server is untouched.
   */
  public void setOverrideMajorVersion(int overrideMajorVersion) {
    this.overrideMajorVersion = overrideMajorVersion;
  }

  public void setOverrideMinorVersion(int overrideMinorVersion) {
    this.overrideMinorVersion = overrideMinorVersion;
  }
}
