/*
 * Holds one call-log row in final fields, built either directly or from a cursor positioned on a
 * CallLog.Calls row. callCount and a list of related entries stay mutable so callers can group
 * entries.
 */
package com.dravilix.calltalk.parrot;

import android.database.Cursor;
import android.provider.CallLog;

import java.util.ArrayList;

public class CallLogEntry {
  public final String number;
  public final String cachedName;
  public final long date;
  public final long duration;
  public final int type;
  public final boolean isNew;
  /**
   * Starts at 1 in both constructors; nothing here changes it.
   */
  public int callCount;
  private ArrayList<CallLogEntry> mdetail;
  
  public CallLogEntry(String number, long date, long duration, int type) {
	mdetail = new ArrayList<CallLogEntry>();
	this.number = number;
    this.cachedName = null;
    this.isNew = false;
    this.date = date;
    this.duration = duration;
    this.type = type;
    callCount = 1;
  }

  public CallLogEntry(String number, String cachedName, long date, long duration, boolean isNew, int type) {
	mdetail = new ArrayList<CallLogEntry>();
	this.number = number;
    this.cachedName = cachedName;
    this.date = date;
    this.duration = duration;
    this.isNew = isNew;
    this.type = type;
    callCount = 1;
  }

  public static CallLogEntry fromCursor(Cursor c) {
    String number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
    // A stored number of "-1" becomes null, so callers must handle a missing number.
    if ("-1".equals(number)) {
      number = null;
    }

    String name = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME));
    long time = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));
    long duration = c.getLong(c.getColumnIndex(CallLog.Calls.DURATION));
    boolean isNew = false;
    // Only a NEW value of exactly 1 marks the entry as new; any other value leaves it false.
    if (c.getInt(c.getColumnIndex(CallLog.Calls.NEW)) == 1) {
      isNew = true;
    }
    int type = c.getInt(c.getColumnIndex(CallLog.Calls.TYPE));
    return new CallLogEntry(number, name, time, duration, isNew, type);
  }

public void setMdetail(ArrayList<CallLogEntry> mdetail) {
	this.mdetail = mdetail;
}

/**
 * Returns the stored list itself, so changes made to it change this entry.
 */
public ArrayList<CallLogEntry> getMdetail() {
	return mdetail;
}
}
