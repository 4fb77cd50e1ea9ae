/*
 * Forwards every Liquibase change-execution event to a list of registered listeners, so several
 * listeners can act as one. Each callback passes its arguments unchanged to the delegates, in the
 * order they were added with add. If a delegate throws, the loop stops and later delegates miss
 * that event.
 */
package com.lorlator.liquibase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.database.Database;
import liquibase.exception.PreconditionErrorException;
import liquibase.exception.PreconditionFailedException;
import liquibase.precondition.core.PreconditionContainer;

public class MultiChangeExecListener implements ChangeExecListener {

  /**
   * CopyOnWriteArrayList lets add run while an event is being forwarded. The running loop keeps
   * iterating its snapshot, so a delegate added mid-event first receives the next event.
   */
  private List<ChangeExecListener> listener = new CopyOnWriteArrayList<>();

  public MultiChangeExecListener() {
  }

  @Override
  public void preconditionErrored(PreconditionErrorException error,
      PreconditionContainer.ErrorOption option) {
    for (ChangeExecListener delegate : listener) {
      delegate.preconditionErrored(error, option);
    }
  }

  @Override
  public void preconditionFailed(PreconditionFailedException failure,
      PreconditionContainer.FailOption option) {
    for (ChangeExecListener delegate : listener) {
      delegate.preconditionFailed(failure, option);
    }
  }

  @Override
  public void ran(Change change, ChangeSet changeSet, DatabaseChangeLog databaseChangeLog,
      Database database) {
    // Per-change event; the overload below, which takes an ExecType, is the per-changeset one.
    for (ChangeExecListener delegate : listener) {
      delegate.ran(change, changeSet, databaseChangeLog, database);
    }
  }

  @Override
  public void ran(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database,
      ChangeSet.ExecType execType) {
    for (ChangeExecListener delegate : listener) {
      delegate.ran(changeSet, databaseChangeLog, database, execType);
    }
  }

  @Override
  public void willRollback(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog,
      Database database) {
    for (ChangeExecListener delegate : listener) {
      delegate.willRollback(changeSet, databaseChangeLog, database);
    }
  }

  @Override
  public void rolledBack(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog,
      Database database) {
    for (ChangeExecListener delegate : listener) {
      delegate.rolledBack(changeSet, databaseChangeLog, database);
    }
  }

  @Override
  public void runFailed(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog,
      Database database, Exception exception) {
    for (ChangeExecListener delegate : listener) {
      delegate.runFailed(changeSet, databaseChangeLog, database, exception);
    }
  }

  @Override
  public void rollbackFailed(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog,
      Database database, Exception exception) {
    for (ChangeExecListener delegate : listener) {
      delegate.rollbackFailed(changeSet, databaseChangeLog, database, exception);
    }
  }

  @Override
  public void willRun(Change change, ChangeSet changeSet, DatabaseChangeLog databaseChangeLog,
      Database database) {
    // Per-change notice before a single change runs; the RunStatus overload below is the
    // per-changeset one.
    for (ChangeExecListener delegate : listener) {
      delegate.willRun(change, changeSet, databaseChangeLog, database);
    }
  }

  @Override
  public void willRun(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database,
      ChangeSet.RunStatus runStatus) {
    for (ChangeExecListener delegate : listener) {
      delegate.willRun(changeSet, databaseChangeLog, database, runStatus);
    }
  }

  /**
   * There is no duplicate check, so adding the same listener twice makes it receive each event
   * twice.
   */
  public void add(ChangeExecListener delegate) {
    listener.add(delegate);
  }
}
