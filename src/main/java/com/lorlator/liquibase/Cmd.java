/*
 * Base for command-line tools that take JDBC credentials, a changeset path and an optional output
 * file, then work against a Liquibase Database. A subclass fills the fields in parseArgs. Its
 * execute then opens a connection with getJdbcConnection and wraps it through getDatabase, which
 * picks the Liquibase implementation and turns off default schema and catalog output.
 * getOutputWriter sends text to the output file, or keeps it in memory when none is set.
 */
package com.lorlator.liquibase;

import com.lorlator.liquibase.ext.NetdMSSQLDatabase;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import liquibase.command.CommandExecutionException;
import liquibase.configuration.GlobalConfiguration;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;

abstract class Cmd {
  private String jdbcPassword;
  protected String jdbcUserName;
  protected Path changesetXml;
  private String jdbcUrl;
  private Path outputFile;

  public void setJdbcPassword(String value) {
    this.jdbcPassword = value;
  }

  public String getJdbcPassword() {
    return jdbcPassword;
  }

  public void setJdbcUserName(String value) {
    this.jdbcUserName = value;
  }

  public String getJdbcUserName() {
    return jdbcUserName;
  }

  public void setChangeSetXml(Path path) {
    // Stored as an absolute path so that a subclass calling getParent gets real folders, even when
    // given a bare file name.
    this.changesetXml = path.toAbsolutePath();
  }

  public Path getChangesetXml() {
    return changesetXml;
  }

  public void setJdbcUrl(String value) {
    this.jdbcUrl = value;
  }

  public String getJdbcUrl() {
    return jdbcUrl;
  }

  public void setOutputFile(Path path) {
    if (path == null) {
      this.outputFile = null;
    } else {
      this.outputFile = path.toAbsolutePath();
    }
  }

  public Path getOutputFile() {
    return outputFile;
  }

  /**
   * With no output file the text goes into a fresh StringWriter. Otherwise the file is created or
   * truncated and written as UTF-8; the caller must close the writer.
   */
  protected Writer getOutputWriter() throws IOException {
    if (outputFile == null) {
      return new StringWriter();
    } else {
      return Files.newBufferedWriter(
          outputFile,
          StandardCharsets.UTF_8,
          StandardOpenOption.CREATE,
          StandardOpenOption.WRITE,
          StandardOpenOption.TRUNCATE_EXISTING);
    }
  }

  abstract void parseArgs(String[] args);

  public abstract int execute() throws SQLException, LiquibaseException, IOException, CommandExecutionException;

  /**
   * Changes the global Liquibase configuration instance, so the CRLF separator applies to every
   * later output in the same JVM, not just this command.
   */
  protected void forceCRLFforOutputFile() {
    GlobalConfiguration configuration = LiquibaseConfiguration.getInstance().getConfiguration(
        GlobalConfiguration.class);
    configuration.setOutputLineSeparator("\r\n");
  }
  protected Database getDatabase(Connection con) throws DatabaseException, SQLException {
    final DatabaseConnection fixedDatabaseConnection = getDatabaseConnection(con);
    Database db = null;
    if(con != null) {
      db = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(fixedDatabaseConnection);
    }
    // The factory lookup above may resolve to the stock MSSQL implementation,
    // so NetdMSSQLDatabase is applied manually whenever it fits the connection.
    final NetdMSSQLDatabase netdMSSQLDatabase = new NetdMSSQLDatabase();
    if (netdMSSQLDatabase.isCorrectDatabaseImplementation(fixedDatabaseConnection)) {
      netdMSSQLDatabase.setConnection(fixedDatabaseConnection);
      db = netdMSSQLDatabase;
    }
    // Generated output then leaves default schema and catalog prefixes off object names.
    db.setOutputDefaultSchema(false);
    db.setOutputDefaultCatalog(false);
    return db;
  }
  /**
   * The same wrapper feeds both the factory lookup and the override check in getDatabase.
   */
  DatabaseConnection getDatabaseConnection(Connection con) throws DatabaseException {
    return new JdbcConnection(con);
  }

  /**
   * Opens a new connection on each call; the caller owns it and must close it, as DiffCmd does
   * with try-with-resources.
   */
  Connection getJdbcConnection() throws SQLException {
    return DriverManager.getConnection(jdbcUrl, jdbcUserName, jdbcPassword);
  }
}
