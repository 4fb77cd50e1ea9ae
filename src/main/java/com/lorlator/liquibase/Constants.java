/*
 * Holds the names and numbers shared across the code: three priority levels, the ESIGN column
 * names, the audit column names and the audit id sequence name.
 */
package com.lorlator.liquibase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface Constants {
  public static final int PRIORITY_DEFAULT = 1;
  public static final int PRIORITY_DATABASE = 5;
  /**
   * One above PRIORITY_DATABASE; in Liquibase's priority-based selection the higher value wins.
   */
  public static final int PRIORITY_NETD_OVERRIDE = 6;
  public final static String ESIGN_UPDATER_LEGAL_NAME = "updater_legal_name";
  public final static String ESIGN_UPDATE_MEANING_TEXT = "update_meaning_text";
  public final static String ESIGN_LAST_UPDATER_UID = "last_updater_uid";
  public final static String ESIGN_LAST_UPDATED = "last_updated";

  /**
   * Read-only list in declaration order; add or remove calls throw UnsupportedOperationException.
   */
  public final static List<String> ESIGN_COLUMNS = Collections.unmodifiableList(
      Arrays.asList(ESIGN_UPDATER_LEGAL_NAME, ESIGN_UPDATE_MEANING_TEXT, ESIGN_LAST_UPDATER_UID,
          ESIGN_LAST_UPDATED));

  public final static String AUD_DATETIME = "aud_datetime";
  public final static String AUD_ACTION = "aud_action";
  public final static String AUD_USERID = "aud_userid";
  public final static String AUD_ID = "aud_id";
  public static final String AUDIT_ID_SEQ = "audit_id_seq";
}
