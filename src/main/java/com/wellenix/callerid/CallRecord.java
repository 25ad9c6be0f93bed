/*
 * Mutable holder for one record's codes, kind and text, read by DisplayItem.
 */
package com.wellenix.callerid;

final class CallRecord {
	int primaryCode;
	int secondaryCode;
	int kind;
	String area;
	String province;
	String country;
	String prefix;
	String number;
	String note;
}
