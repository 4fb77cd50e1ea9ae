/*
 * Drives a SnapshotCacheListener through a MultiChangeExecListener on an offline MySQL database,
 * the same nesting UpdateCmd uses. A snapshot is offered after willRun, and take then returns it
 * or null. The first test shows it surviving an insert but not a create table. The second test
 * shows it dropped after a failed run, a rollback, or a changeset that has an SQL visitor.
 */
package com.lorlator.liquibase;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import liquibase.change.core.CreateTableChange;
import liquibase.change.core.InsertDataChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.EmptyDatabaseSnapshot;
import liquibase.sql.visitor.AppendSqlVisitor;
import org.junit.Test;

/** The snapshot cache as UpdateCmd joins it: a SnapshotCacheListener inside a MultiChangeExecListener. */
public class SnapshotCacheListenerTest {
  /**
   * JUnit builds a new instance for each test, so every test starts with its own listener,
   * changeset and snapshot.
   */
  final Database database;
  final MultiChangeExecListener listener = new MultiChangeExecListener();
  final ChangeSet changeSet = new ChangeSet("1", "t", false, false, "db/changelog.xml", null, null, null);
  final DatabaseSnapshot snapshot;

  public SnapshotCacheListenerTest() throws Exception {
    database = DatabaseFactory.getInstance().openDatabase("offline:mysql", null, null, null, new ClassLoaderResourceAccessor());
    snapshot = new EmptyDatabaseSnapshot(database);
    // Only the cache listener is added, so every callback below reaches it through the multi
    // listener.
    listener.add(new SnapshotCacheListener(database));
  }

  /**
   * The tests expect offer to succeed once willRun has been signalled for the changeset.
   */
  void offerWithinChangeSet() {
    listener.willRun(changeSet, null, database, ChangeSet.RunStatus.NOT_RAN);
    assertTrue(SnapshotCacheListener.offer(snapshot));
  }

  @Test
  public void reusesTheSnapshotUntilAChangeThatIsNotSafe() {
    offerWithinChangeSet();
    // After an insert and an executed changeset, take still returns the very same snapshot.
    listener.ran(new InsertDataChange(), changeSet, null, database);
    listener.ran(changeSet, null, database, ChangeSet.ExecType.EXECUTED);
    assertSame(snapshot, SnapshotCacheListener.take(database));

    // A create table change drops it, and take then returns null.
    listener.ran(new CreateTableChange(), changeSet, null, database);
    assertNull(SnapshotCacheListener.take(database));
  }

  @Test
  public void dropsTheSnapshotAfterSqlVisitorsFailureAndRollback() {
    offerWithinChangeSet();
    // A failed run drops the snapshot.
    listener.runFailed(changeSet, null, database, new Exception());
    assertNull(SnapshotCacheListener.take(database));

    offerWithinChangeSet();
    // A rollback drops it too, so each case needs a fresh offer first.
    listener.rolledBack(changeSet, null, database);
    assertNull(SnapshotCacheListener.take(database));

    offerWithinChangeSet();
    // The visitor stays on this shared changeset, and an executed changeset that has one drops the
    // snapshot.
    changeSet.addSqlVisitor(new AppendSqlVisitor());
    listener.ran(changeSet, null, database, ChangeSet.ExecType.EXECUTED);
    assertNull(SnapshotCacheListener.take(database));
  }
}
