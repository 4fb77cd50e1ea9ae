/*
 * Builds offline Oracle and SQL Server Database objects and renders the extension's statements and
 * changes to SQL text through SqlGeneratorFactory, so no server is needed. The tests assert on
 * fragments of that text. The SQL Server database comes from UpdateCmd.getDatabase with its
 * connection replaced by an offline one, and the last test logs through LoggingJdbcExector without
 * updating anything.
 */
package com.lorlator.liquibase;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorlator.liquibase.ext.NetdMSSQLDatabase;
import com.lorlator.liquibase.ext.OracleDatabase;
import com.lorlator.liquibase.ext.change.VarcharToText;
import com.lorlator.liquibase.ext.statement.DropTableTriggerIfExistsStatement;
import com.lorlator.liquibase.ext.statement.EmulateAutoIncrementByTriggerStatement;
import com.lorlator.liquibase.ext.statement.ResetTriggerForAuditTableStatement;

import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import liquibase.change.ColumnConfig;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.DatabaseFactory;
import liquibase.database.OfflineConnection;
import liquibase.datatype.DataTypeFactory;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.SetTableRemarksStatement;
import liquibase.structure.core.Column;
import liquibase.structure.core.Table;
import org.junit.Test;

/** Oracle and SQL Server have no server here: their SQL is made by Liquibase's factories on offline databases. */
public class OracleAndSqlServerTest {
  /**
   * The trigger statements audit all three columns; the expected audit inserts list id and name,
   * while the SQL Server update sets all three.
   */
  static final List<ColumnConfig> COLUMNS = asList(new ColumnConfig().setName("id"), new ColumnConfig().setName("name"),
      new ColumnConfig().setName("last_updated"));

  /**
   * Joins the SQL of every statement with "\n--\n", so assertions can match across statement
   * boundaries, for example "--\ncreate or replace trigger ti_aud_person".
   */
  static String sql(Database database, SqlStatement... statements) {
    List<String> sqls = new ArrayList<>();
    for (SqlStatement statement : statements) {
      for (Sql sql : SqlGeneratorFactory.getInstance().generateSql(statement, database)) {
        sqls.add(sql.toSql());
      }
    }
    return String.join("\n--\n", sqls);
  }

  static ResetTriggerForAuditTableStatement trigger(AuditTriggerType type, String name) {
    // The final argument, COLUMNS.subList(0, 1), is id alone; the SQL Server update trigger joins
    // inserted and deleted on it.
    return new ResetTriggerForAuditTableStatement(type, name, "person", "aud_person", COLUMNS, COLUMNS.subList(0, 1));
  }

  static Database oracle() throws Exception {
    // offline:oracle opens a database without any connection.
    return DatabaseFactory.getInstance().openDatabase("offline:oracle", null, null, null, new ClassLoaderResourceAccessor());
  }

  /** What Cmd.getDatabase makes of a SQL Server connection. */
  static Database sqlServer() throws Exception {
    // The override makes getDatabase(null) use an offline connection, so the null Connection is
    // never touched.
    return new UpdateCmd() {
      @Override
      DatabaseConnection getDatabaseConnection(Connection con) {
        // The productName parameter reports the product as Microsoft SQL Server.
        return new OfflineConnection("offline:mssql?productName=Microsoft+SQL+Server", new ClassLoaderResourceAccessor());
      }
    }.getDatabase(null);
  }

  @Test
  public void oracleGetsTheExtensionsDatabaseAndSmallint() throws Exception {
    Database oracle = oracle();

    assertTrue(oracle instanceof OracleDatabase);
    assertFalse(oracle.isReservedWord("password"));
    // user is escaped as an upper-case quoted name, while password is not treated as reserved.
    assertEquals("\"USER\"", oracle.escapeObjectName("user", Column.class));
    // smallint is kept as smallint.
    assertEquals("smallint", DataTypeFactory.getInstance().fromDescription("smallint", oracle).toDatabaseDataType(oracle).toString());
  }

  @Test
  public void oracleTriggerSql() throws Exception {
    // On Oracle, aud_id is filled by a before-insert trigger that takes the next value of
    // audit_id_seq.
    EmulateAutoIncrementByTriggerStatement autoIncrement = new EmulateAutoIncrementByTriggerStatement();
    autoIncrement.setName("ti_aud_person");
    autoIncrement.setTableName("aud_person");
    autoIncrement.setColumnName("aud_id");
    autoIncrement.setSequenceName("audit_id_seq");

    String sql = sql(oracle(), trigger(AuditTriggerType.DELETE, "d_person"), autoIncrement,
        new DropTableTriggerIfExistsStatement("i_person"));

    // The delete trigger fires after the delete, once per row.
    assertTrue(sql, sql.startsWith("create or replace trigger d_person\nafter delete on person for each row\n"));
    // It writes D with the session values and the :old values of the audited columns.
    assertTrue(sql, sql.contains(") values ('D', sess_userid, update_meaning, sysdate, updater_legal_name, sess_userid\n"
        + " ,:old.id\n ,:old.name\n);\nend;\n"));
    assertTrue(sql, sql.contains("--\ncreate or replace trigger ti_aud_person\n before insert on aud_person\n"
        + " for each row begin select audit_id_seq.nextval into :new.aud_id\n from dual;\n end;\n--\n"));
    // The drop-if-exists statement looks the trigger up by its upper-case name and drops it
    // through EXECUTE IMMEDIATE.
    assertTrue(sql, sql.contains("WHERE TRIGGER_NAME = 'I_PERSON';\n"));
    assertTrue(sql, sql.contains("EXECUTE IMMEDIATE 'DROP TRIGGER I_PERSON';\n"));
  }

  @Test
  public void varcharToTextOnOracleCopiesThroughATemporaryColumn() throws Exception {
    Database oracle = oracle();
    VarcharToText change = new VarcharToText();
    change.setTableName("person");
    change.setColumnName("notes");
    change.setTextDataType("clob");

    // On Oracle the column is converted in four statements: add notes2 as CLOB, copy the values
    // into it, drop notes, then rename notes2 to notes.
    assertEquals("ALTER TABLE person ADD notes2 CLOB\n--\nupdate person set notes2=notes\n--\n"
        + "ALTER TABLE person DROP COLUMN notes\n--\nALTER TABLE person RENAME COLUMN notes2 TO notes",
        sql(oracle, change.generateStatements(oracle)));
  }

  @Test
  public void sqlServerGetsNetdMSSQLDatabaseAndInsteadOfTriggers() throws Exception {
    Database sqlServer = sqlServer();

    assertTrue(sqlServer instanceof NetdMSSQLDatabase);
    // The catalog and schema are left out, giving the bare table name.
    assertEquals("person", sqlServer.escapeObjectName("app", "dbo", "person", Table.class));
    String sql = sql(sqlServer, trigger(AuditTriggerType.UPDATE, "u_person"), new DropTableTriggerIfExistsStatement("i_person"));
    // An instead-of trigger replaces the update, so it applies the update itself before writing
    // the audit row.
    assertTrue(sql, sql.startsWith("create trigger u_person on person\ninstead of update as begin\n"));
    // The base table is updated from inserted, joined to deleted and inserted on the key column
    // id.
    assertTrue(sql, sql.contains("\nupdate person set\nperson.id = inserted.id,person.name = inserted.name,"
        + "person.last_updated = inserted.last_updated\nfrom person inner join deleted on person.id = deleted.id"
        + " inner join inserted on person.id = inserted.id\n"));
    assertTrue(sql, sql.contains(") select 'U', @userid, @meaning, GETDATE(), @legalname, @userid ,id\n ,name\n  from inserted\nend\n"));
    // On SQL Server, drop-if-exists looks for an object of type TR with that name before dropping
    // it.
    assertTrue(sql, sql.contains("WHERE type = 'TR' AND name ='i_person'\n\t\t\t)\n\t\t\tDROP TRIGGER i_person"));
  }

  @Test
  public void sqlServerLogEndsStatementsWithGoAndUsesTheDynamicSchema() throws Exception {
    StringWriter log = new StringWriter();

    // With setUpdateDatabase(false) the executor only writes the SQL to the log.
    new LoggingJdbcExector(log, sqlServer()).setUpdateDatabase(false)
        .execute(new SetTableRemarksStatement(null, "dbo", "person", "people"));

    // The log declares @DynamicSchemaName from SCHEMA_NAME() and uses it in place of the literal
    // dbo.
    assertTrue(log.toString(), log.toString().startsWith("DECLARE @DynamicSchemaName SYSNAME set @DynamicSchemaName = SCHEMA_NAME();\r\n"));
    assertTrue(log.toString(), log.toString().contains("@level0name = @DynamicSchemaName"));
    assertFalse(log.toString(), log.toString().contains("N'dbo'"));
    // Each statement ends with GO, followed by a blank CRLF line.
    assertTrue(log.toString(), log.toString().endsWith("END\r\nGO\r\n\r\n"));
  }
}
