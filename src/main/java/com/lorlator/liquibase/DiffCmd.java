/*
 * Compares the schema of a target database against a reference database and writes each difference
 * as a tab-separated line to the output file. main parses exactly seven positional arguments.
 * execute then opens both connections, builds Liquibase Database objects through the inherited
 * getDatabase, and runs a diff that ignores remarks, column order, and catalog and schema names.
 * The process exits with 0 when the schemas match and 1 otherwise.
 */
package com.lorlator.liquibase;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import liquibase.Liquibase;
import liquibase.command.CommandExecutionException;
import liquibase.database.Database;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.Difference;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.exception.LiquibaseException;
import liquibase.resource.FileSystemResourceAccessor;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Column;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

public class DiffCmd extends Cmd {
  /**
   * Order of the seven arguments that parseArgs expects; it is also the message of the exception
   * thrown when the count is wrong.
   */
  final static String USAGE = "jdbcUrl jdbcUsername jdbcPassword refJdbcUrl refJdbcUsername refJdbcPassword outputFile";
  private String refJdbcPassword;
  private String refJdbcUserName;
  private String refJdbcUrl;

  public static void main(String[] args)
      throws SQLException, LiquibaseException, IOException, CommandExecutionException {
    final DiffCmd cmd = new DiffCmd();
    cmd.parseArgs(args);
    // The exit status comes straight from execute; any exception instead propagates out of main.
    System.exit(cmd.execute());
  }

  @Override
  void parseArgs(String[] args) {
    // Any count other than seven fails, so this command always has an output file even though Cmd
    // allows none.
    if (args.length != 7) {
      throw new IllegalArgumentException(USAGE);
    }
    setJdbcUrl(args[0]);
    setJdbcUserName(args[1]);
    setJdbcPassword(args[2]);
    setRefJdbcUrl(args[3]);
    setRefJdbcUserName(args[4]);
    setRefJdbcPassword(args[5]);
    setOutputFile(Paths.get(args[6]));
  }

  private void setRefJdbcPassword(String refJdbcPassword) {
    this.refJdbcPassword = refJdbcPassword;
  }

  private void setRefJdbcUserName(String refJdbcUserName) {
    this.refJdbcUserName = refJdbcUserName;
  }

  private void setRefJdbcUrl(String refJdbcUrl) {
    this.refJdbcUrl = refJdbcUrl;
  }

  /**
   * Resolves resources from the grandparent folder of changesetXml (for /a/b/c.xml that is /a) and
   * passes the absolute changelog path. setChangeSetXml must be called first, or changesetXml is
   * null.
   */
  protected Liquibase prepreLiquibase(Connection con) throws SQLException, LiquibaseException {
    Path theSameFolder = changesetXml.getParent();
    Path theParentFolder = theSameFolder.getParent();

    FileSystemResourceAccessor resourceAccessor = new FileSystemResourceAccessor(theParentFolder.toFile());
    String changeLogFile = changesetXml.toString();
    Liquibase liquibase = new Liquibase(changeLogFile, resourceAccessor, getDatabase(con));

    // Makes the JDBC user name available inside the changelog as the parameter ora_dbuser.
    liquibase.setChangeLogParameter("ora_dbuser", jdbcUserName);
    forceCRLFforOutputFile();

    return liquibase;
  }

  @Override
  public int execute() throws SQLException, LiquibaseException, IOException, CommandExecutionException {
    // The nested try-with-resources closes the writer, then the reference connection, then the
    // target connection, even when a return or exception leaves early.
    try (Connection targetConnection = getJdbcConnection()) {
      try (Connection referenceConnection = getRefJdbcConnection()) {
        try (PrintWriter out = new PrintWriter(getOutputWriter())) {
          final CompareControl compareControl = new CompareControl();
          // Differences in these fields are not reported, so databases whose schemas differ only
          // in name can still compare as equal.
          compareControl.addSuppressedField(Column.class, "remarks");
          compareControl.addSuppressedField(Column.class, "order");
          compareControl.addSuppressedField(Table.class, "remarks");
          compareControl.addSuppressedField(Catalog.class, "name");
          compareControl.addSuppressedField(Schema.class, "name");

          final Database refDb = getDatabase(referenceConnection);
          final Database targetDb = getDatabase(targetConnection);

          // The reference goes first and the target second, so missing objects exist only in the
          // reference and unexpected ones only in the target.
          final DiffResult result = DiffGeneratorFactory.getInstance()
              .compare(refDb, targetDb, compareControl);

          if (result.areEqual()) {
            return 0;
          } else {
            for (DatabaseObject key : result.getUnexpectedObjects()) {
              // Columns are parent, name and type, then field, target value and reference value.
              // For unexpected and missing objects, a marker fills the three value columns.
              out.printf(
                  "%-10s\t%-10s\t%-10s\t%-30s\t%-30s\t%s\n",
                  parentName(key), key.getName(), key.getObjectTypeName(),
                  "<Unexpected>", "<Unexpected>", "<Unexpected>");
            }
            for (DatabaseObject key : result.getMissingObjects()) {
              out.printf(
                  "%-10s\t%-10s\t%-10s\t%-30s\t%-30s\t%s\n",
                  parentName(key), key.getName(), key.getObjectTypeName(),
                  "<Missing>", "<Missing>", "<Missing>");
            }

            // Writes one line per differing field, so a table with three changed fields produces
            // three lines.
            for (Map.Entry<DatabaseObject, ObjectDifferences> entry : result.getChangedObjects()
                .entrySet()) {
              for (Difference difference : entry.getValue().getDifferences()) {
                final DatabaseObject key = entry.getKey();
                out.printf(
                    "%-10s\t%-10s\t%-10s\t%-30s\t%-30s\t%s\n",
                    parentName(key), key.getName(), key.getObjectTypeName(),
                    difference.getField(),
                    difference.getComparedValue(),
                    difference.getReferenceValue());
              }
            }
            return 1;
          }
        }
      }
    }
  }

  /**
   * Returns the name of the first containing object, or an empty string when the array is null or
   * empty.
   */
  protected String parentName(DatabaseObject key) {
    final DatabaseObject[] containingObjects = key.getContainingObjects();
    return containingObjects == null || containingObjects.length == 0 ? "" : containingObjects[0].getName();
  }

  /**
   * Uses the ref credentials that parseArgs set; execute closes this connection.
   */
  private Connection getRefJdbcConnection() throws SQLException {
    return DriverManager.getConnection(refJdbcUrl, refJdbcUserName, refJdbcPassword);
  }
}
