/*
 * Runs UpdateCmd on a freshly created MariaDB database for each test and checks the outcome
 * through information_schema and plain queries. Each test builds its changelog from changeSet
 * strings, mostly PERSON, which creates and fills a base table, and AUDIT, which enables its audit
 * table. The tests cover the audit table's layout, indexes, snapshot rows and triggers, and a
 * rerun after the base table has changed. They also cover the refusals, dropping the triggers, a
 * forced snapshot, and the varcharToText and large-object type mapping.
 */
package com.lorlator.liquibase;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lorlator.liquibase.ext.change.DisableAuditTriggerChange;

import java.io.StringWriter;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.List;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.ValidationFailedException;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.FileSystemResourceAccessor;
import org.junit.Before;
import org.junit.Test;

/** The netd change types and the MySQL types, applied by UpdateCmd on MariaDB. */
public class AuditTableTest extends MariaDbTestSupport {
  /**
   * Creates person and inserts two rows with code left null; tests that repeat it in a later
   * changelog leave its text unchanged, so Liquibase does not apply it a second time.
   */
  static final String PERSON = "<changeSet id=\"1\" author=\"t\">\n"
      + "  <createTable tableName=\"person\">\n"
      + "    <column name=\"id\" type=\"int\"><constraints primaryKey=\"true\"/></column>\n"
      + "    <column name=\"name\" type=\"varchar(20)\"/>\n"
      + "    <column name=\"code\" type=\"int\"/>\n"
      + "  </createTable>\n"
      + "  <insert tableName=\"person\"><column name=\"id\" value=\"1\"/><column name=\"name\" value=\"Ann\"/></insert>\n"
      + "  <insert tableName=\"person\"><column name=\"id\" value=\"2\"/><column name=\"name\" value=\"Bob\"/></insert>\n"
      + "</changeSet>\n";
  /**
   * runOnChange lets Liquibase run this changeset again; laterRunFollowsTheChangedBaseTable
   * expects it to be recorded as RERAN with the same text once the base table has changed.
   */
  static final String AUDIT = "<changeSet id=\"audit\" author=\"t\" runOnChange=\"true\">\n"
      + "  <netd:enableAuditTable tableName=\"person\" auditTableName=\"aud_person\"/>\n"
      + "</changeSet>\n";

  /**
   * Set before every test, so each test starts on an empty database named audit, which
   * freshDatabase drops and creates again.
   */
  String url;

  @Before
  public void createDatabase() throws Exception {
    url = freshDatabase("audit");
  }

  void update(String changeSets) throws Exception {
    // Passes no output file and the context main.
    update(url, changelog(changeSets), null, "main");
  }

  List<String> auditRows() throws Exception {
    // Ordering by aud_id lists the audit rows in the order the tests expect the writes to have
    // happened.
    return query(url, "SELECT aud_action, id, name FROM aud_person ORDER BY aud_id");
  }

  /**
   * Gives name|type pairs in declared column order, limited to the database in url by DATABASE();
   * column_type keeps display widths such as int(11).
   */
  List<String> columns(String table) throws Exception {
    return query(url, "SELECT column_name, column_type FROM information_schema.columns"
        + " WHERE table_schema = DATABASE() AND table_name = '" + table + "' ORDER BY ordinal_position");
  }

  @Test
  public void enableAuditTableCreatesTheTableItsSnapshotAndTriggers() throws Exception {
    update(PERSON + AUDIT);

    // The expected layout has eleven columns: four aud_ columns, the three base columns in base
    // order, then four more columns that person does not have.
    assertEquals(asList("aud_id|mediumint(9)", "aud_action|char(1)", "aud_userid|varchar(85)", "aud_datetime|datetime(3)",
        "id|int(11)", "name|varchar(20)", "code|int(11)", "last_updated|datetime(3)", "update_meaning_text|varchar(500)",
        "last_updater_uid|varchar(85)", "updater_legal_name|varchar(250)"), columns("aud_person"));
    // The LIKE 'nuk%' filter leaves the primary key out and keeps only the two indexes on
    // aud_userid and aud_datetime.
    assertEquals(asList("nuk_aud_person_1|aud_userid", "nuk_aud_person_2|aud_datetime"),
        query(url, "SELECT index_name, column_name FROM information_schema.statistics"
            + " WHERE table_schema = DATABASE() AND table_name = 'aud_person' AND index_name LIKE 'nuk%' ORDER BY index_name"));
    // Enabling copies each existing base row into the audit table with action U.
    assertEquals(asList("U|1|Ann", "U|2|Bob"), auditRows());

    execute(url, "INSERT INTO person (id, name) VALUES (3, 'Cy')", "UPDATE person SET name = 'Di' WHERE id = 3",
        "DELETE FROM person WHERE id = 3");
    assertEquals(asList("U|1|Ann", "U|2|Bob", "I|3|Cy", "U|3|Di", "D|3|Di"), auditRows());
  }

  @Test
  public void laterRunFollowsTheChangedBaseTable() throws Exception {
    update(PERSON + AUDIT);
    // PERSON is already recorded, so only changeSet 2 and the rerun of AUDIT do anything here.
    update(PERSON + "<changeSet id=\"2\" author=\"t\">\n"
        + "  <addColumn tableName=\"person\"><column name=\"age\" type=\"int\"/></addColumn>\n"
        + "  <modifyDataType tableName=\"person\" columnName=\"name\" newDataType=\"varchar(40)\"/>\n"
        + "  <modifyDataType tableName=\"person\" columnName=\"code\" newDataType=\"bigint\"/>\n"
        + "</changeSet>\n" + AUDIT);

    assertEquals(asList("RERAN"), query(url, "SELECT exectype FROM DATABASECHANGELOG WHERE id = 'audit'"));
    List<String> auditColumns = columns("aud_person");
    // Positions 5 and 6 are name and code (0 to 3 are the aud_ columns, 4 is id), and they now
    // have the widened base types.
    assertEquals(asList("name|varchar(40)", "code|bigint(20)"), auditColumns.subList(5, 7));
    // The new base column age is appended after the columns that person does not have, not placed
    // beside the other base columns.
    assertEquals("age|int(11)", auditColumns.get(auditColumns.size() - 1));
    // The rerun takes a second snapshot, appending one more U row per base row after the first
    // two.
    assertEquals(asList("U|1|Ann", "U|2|Bob", "U|1|Ann", "U|2|Bob"), auditRows());
  }

  @Test
  public void narrowedBaseColumnIsRefused() throws Exception {
    update(PERSON + AUDIT);
    Path narrowed = changelog(PERSON + "<changeSet id=\"2\" author=\"t\">\n"
        + "  <modifyDataType tableName=\"person\" columnName=\"name\" newDataType=\"varchar(10)\"/>\n"
        + "</changeSet>\n" + AUDIT);

    // Any Throwable is accepted, and the loop walks down to the root cause, because that exception
    // carries the message checked below.
    Throwable e = assertThrows(Throwable.class, () -> update(url, narrowed, null, "main"));
    while (e.getCause() != null) {
      e = e.getCause();
    }
    // The message gives the audit column's length first (20), then the base column's new length
    // (10).
    assertTrue(e.getMessage(), e.getMessage().startsWith("Not supported size change : aud_person.name 20 vs person.name 10"));
  }

  @Test
  public void enableAuditTableBesideAnotherChangeIsRefused() throws Exception {
    Path xml = changelog("<changeSet id=\"1\" author=\"t\">\n"
        + "  <createTable tableName=\"person\"><column name=\"id\" type=\"int\"/></createTable>\n"
        + "  <netd:enableAuditTable tableName=\"person\" auditTableName=\"aud_person\"/>\n"
        + "</changeSet>\n");

    // This fails at validation, before the changeset runs, because enableAuditTable shares the
    // changeset with createTable.
    ValidationFailedException e = assertThrows(ValidationFailedException.class, () -> update(url, xml, null, "main"));
    assertTrue(e.getMessage(), e.getMessage().contains("netd:enableAuditTable is not compatible with createTable in a changeset"));
  }

  @Test
  public void enableAuditTableOutsideLoggingJdbcExectorIsRefused() throws Exception {
    Path xml = changelog(PERSON + AUDIT);
    try (Connection con = DriverManager.getConnection(url, USER, PASSWORD)) {
      // Calls Liquibase directly, without UpdateCmd, with resources rooted at the test folder, the
      // parent of db.
      Liquibase liquibase = new Liquibase(xml.toString(),
          new FileSystemResourceAccessor(xml.getParent().getParent().toFile()), new JdbcConnection(con));

      ValidationFailedException e = assertThrows(ValidationFailedException.class,
          () -> liquibase.update(new Contexts(), new LabelExpression(), new StringWriter()));
      // The runs through UpdateCmd in the other tests pass this validation.
      assertTrue(e.getMessage(), e.getMessage().contains("Please use LoggingJdbcExectuor"));
    }
  }

  @Test
  public void disableAuditTriggerDropsTheTriggers() throws Exception {
    update(PERSON + AUDIT + "<changeSet id=\"off\" author=\"t\">\n"
        + "  <netd:disableAuditTrigger tableName=\"person\"/>\n"
        + "</changeSet>\n");

    // Checks the whole database, so no trigger of any name may remain after disableAuditTrigger.
    assertEquals(Collections.emptyList(),
        query(url, "SELECT trigger_name FROM information_schema.triggers WHERE trigger_schema = DATABASE()"));
    // Validation needs no server: an offline MySQL database is enough to report the missing
    // tableName.
    assertTrue(new DisableAuditTriggerChange()
        .validate(DatabaseFactory.getInstance().openDatabase("offline:mysql", null, null, null, new ClassLoaderResourceAccessor()))
        .getErrorMessages().contains("tableName is required"));
  }

  @Test
  public void forceAuditSnapshotCopiesTheMatchingRows() throws Exception {
    // AUDIT has one "/>", so replace adds snapshot="MANUAL" to the enableAuditTable tag only; &gt;
    // is the XML escape for >, giving the filter id > 1.
    update(PERSON + AUDIT.replace("/>", " snapshot=\"MANUAL\"/>") + "<changeSet id=\"force\" author=\"t\">\n"
        + "  <netd:forceAuditSnapshotChange tableName=\"person\" auditTableName=\"aud_person\" where=\"id &gt; 1\"/>\n"
        + "</changeSet>\n");

    // Only Bob is expected, so the MANUAL snapshot copies no rows itself, and the forced snapshot
    // copies just the rows matching the filter.
    assertEquals(asList("U|2|Bob"), auditRows());
  }

  @Test
  public void varcharToTextAndMysqlLargeObjectTypes() throws Exception {
    update("<changeSet id=\"1\" author=\"t\">\n"
        + "  <createTable tableName=\"doc\">\n"
        + "    <column name=\"body\" type=\"varchar(100)\"/>\n"
        + "    <column name=\"note\" type=\"text\"/>\n"
        + "    <column name=\"pic\" type=\"blob\"/>\n"
        + "  </createTable>\n"
        + "  <insert tableName=\"doc\"><column name=\"body\" value=\"kept\"/></insert>\n"
        + "</changeSet>\n"
        + "<changeSet id=\"2\" author=\"t\">\n"
        + "  <netd:varcharToText tableName=\"doc\" columnName=\"body\" textDataType=\"text\"/>\n"
        + "</changeSet>\n");

    // All three columns end up as long types: body converted to text, note declared as text, and
    // pic declared as blob.
    assertEquals(asList("body|longtext", "note|longtext", "pic|longblob"), columns("doc"));
    // The value written as varchar is still there after the conversion.
    assertEquals(asList("kept"), query(url, "SELECT body FROM doc"));
  }
}
