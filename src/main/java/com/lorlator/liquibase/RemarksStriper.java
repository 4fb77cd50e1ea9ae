/*
 * Clears remarks just before each change runs, editing the change objects in place. For a
 * create-table change it clears the table remark and its column remarks; for any other change with
 * columns it clears each column's remark.
 */
package com.lorlator.liquibase;

import liquibase.change.Change;
import liquibase.change.ChangeWithColumns;
import liquibase.change.ColumnConfig;
import liquibase.change.core.CreateTableChange;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.AbstractChangeExecListener;
import liquibase.database.Database;

final class RemarksStriper extends AbstractChangeExecListener {

  @Override
  public void willRun(Change change, ChangeSet changeSet, DatabaseChangeLog changeLog,
      Database database) {
    if (change instanceof CreateTableChange) {
      visit(((CreateTableChange) change));
    }

    // This is not an else branch: CreateTableChange also has columns, so both visits apply to it.
    if (change instanceof ChangeWithColumns) {
      visit(((ChangeWithColumns<ColumnConfig>) change));
    }
  }

  private void visit(ChangeWithColumns<ColumnConfig> changes) {
    // getColumns can return null, so it is checked before iterating.
    if (changes.getColumns() != null) {
      for (ColumnConfig col : changes.getColumns()) {
        col.setRemarks(null);
      }
    }
  }

  private void visit(CreateTableChange change) {
    change.setRemarks(null);
  }
}
