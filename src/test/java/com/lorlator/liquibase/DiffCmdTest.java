/*
 * Runs DiffCmd between two fresh MariaDB databases and reads its report file, where each line
 * holds tab-separated cells padded with spaces. The exit code is 1 when the databases differ and 0
 * when a database is compared with itself.
 */
package com.lorlator.liquibase;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

public class DiffCmdTest extends MariaDbTestSupport {

  int diff(String url, String refUrl) throws Exception {
    DiffCmd cmd = new DiffCmd();
    // Arguments in order: target URL, user and password, then reference URL, user and password,
    // then the report path.
    cmd.parseArgs(new String[] {url, USER, PASSWORD, refUrl, USER, PASSWORD, out().toString()});
    return cmd.execute();
  }

  Path out() {
    // Each call writes to the same file, so each test reads it just after its own diff.
    return folder.getRoot().toPath().resolve("diff.txt");
  }

  @Test
  public void reportsMissingAndChangedColumnsAndExitsOneUnlessEqual() throws Exception {
    String target = freshDatabase("diff_target");
    String reference = freshDatabase("diff_ref");
    execute(target, "CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(40))");
    execute(reference, "CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(30), extra INT)");

    assertEquals(1, diff(target, reference));

    List<String> lines = Files.readAllLines(out(), UTF_8);
    assertEquals(2, lines.size());
    // A column found only in the reference shows <Missing> in the last three cells.
    assertTrue(lines.get(0), lines.get(0).matches("person +\textra +\tcolumn +\t<Missing> +\t<Missing> +\t<Missing>"));
    // The cells give the attribute that differs, then the target value (40) and the reference
    // value (30).
    assertTrue(lines.get(1), lines.get(1).matches("person +\tname +\tcolumn +\ttype +\tVARCHAR\\(40 BYTE\\) +\tVARCHAR\\(30 BYTE\\)"));
    assertEquals(0, diff(target, target));
    // Six arguments, one short of the seven diff passes, are refused.
    assertThrows(IllegalArgumentException.class, () -> new DiffCmd().parseArgs(new String[6]));
  }

  @Test
  public void readsMysqlViewDefinitionsWithoutTheSchema() throws Exception {
    String target = freshDatabase("diff_target");
    String reference = freshDatabase("diff_ref");
    execute(target, "CREATE TABLE person (id INT PRIMARY KEY)", "CREATE VIEW adult AS SELECT id FROM person WHERE id > 0");
    execute(reference, "CREATE TABLE person (id INT PRIMARY KEY)", "CREATE VIEW adult AS SELECT id FROM person WHERE id > 1");

    assertEquals(1, diff(target, reference));

    List<String> lines = Files.readAllLines(out(), UTF_8);
    assertEquals(1, lines.size());
    // Both view definitions appear as MySQL stores them, without the database name, so the only
    // difference left is the literal 0 versus 1.
    assertTrue(lines.get(0), lines.get(0).endsWith("\tselect `person`.`id` AS `id` from `person` where `person`.`id` > 0"
        + "\tselect `person`.`id` AS `id` from `person` where `person`.`id` > 1"));
  }
}
