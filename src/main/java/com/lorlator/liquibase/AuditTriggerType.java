/*
 * Maps each audit trigger kind to the one-letter code that dbCode() returns.
 */
package com.lorlator.liquibase;

public enum AuditTriggerType {
  INSERT("I"),
  UPDATE("U"),
  DELETE("D");

  private final String dbCode;

  private AuditTriggerType(String dbCode) {
    this.dbCode = dbCode;
  }

  public String dbCode() {
    return dbCode;
  }
}
