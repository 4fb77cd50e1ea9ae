package com.lorlator.liquibase;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Helpers for the tests that run the programs on the MariaDB server that .ci/mariadb starts;
 * the system properties db.url, db.user and db.password point them at another server.
 */
abstract class MariaDbTestSupport {
  /**
   * The URL ends with "/", so appending a database name gives that database's URL.
   */
  static final String SERVER = System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/");
  static final String USER = System.getProperty("db.user", "netd");
  static final String PASSWORD = System.getProperty("db.password", "netd");

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Drops and creates the database, and returns its JDBC URL. */
  static String freshDatabase(String name) throws SQLException {
    try (Connection con = DriverManager.getConnection(SERVER, USER, PASSWORD);
        Statement st = con.createStatement()) {
      // Dropping first gives each test an empty database, even after an earlier run failed.
      st.execute("DROP DATABASE IF EXISTS " + name);
      st.execute("CREATE DATABASE " + name);
    }
    return SERVER + name;
  }

  /** Writes db/changelog.xml in the test's folder, with the netd namespace declared. */
  Path changelog(String changeSets) throws IOException {
    // The changelog sits one level below the folder root. A test that roots its resource accessor
    // there uses getParent() twice.
    Path file = folder.getRoot().toPath().resolve("db/changelog.xml");
    Files.createDirectories(file.getParent());
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"\n"
        + "    xmlns:netd=\"classpath:netd-liquidase-ext-1.0.xsd\"\n"
        + "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
        + "    xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog"
        + " http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-4.3.xsd\">\n"
        + changeSets + "</databaseChangeLog>\n";
    Files.write(file, xml.getBytes(UTF_8));
    return file;
  }

  /** Runs UpdateCmd as its main does, without the exit. */
  static int update(String url, Path changelog, Path outputFile, String context) throws Exception {
    // A missing output file is passed as the literal string "null".
    return UpdateCmd.mainNoExit(new String[] {url, USER, PASSWORD, changelog.toString(),
        outputFile == null ? "null" : outputFile.toString(), context});
  }

  /** Each row of the query's result as its values joined by '|'. */
  static List<String> query(String url, String sql) throws SQLException {
    List<String> rows = new ArrayList<>();
    try (Connection con = DriverManager.getConnection(url, USER, PASSWORD);
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery(sql)) {
      while (rs.next()) {
        StringBuilder row = new StringBuilder();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          // A SQL NULL is appended as the text "null". For example, a row with id 1 and no name
          // reads "1|null".
          row.append(i > 1 ? "|" : "").append(rs.getString(i));
        }
        rows.add(row.toString());
      }
    }
    return rows;
  }

  /**
   * Statements run in order on one connection. The first failure throws and the rest are skipped.
   */
  static void execute(String url, String... sqls) throws SQLException {
    try (Connection con = DriverManager.getConnection(url, USER, PASSWORD);
        Statement st = con.createStatement()) {
      for (String sql : sqls) {
        st.execute(sql);
      }
    }
  }
}
