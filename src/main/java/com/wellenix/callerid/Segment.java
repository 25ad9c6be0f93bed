/*
 * Holds one coded entry with its label. join concatenates labels from an array in reverse order,
 * using DisplayItem's shared builder.
 */
package com.wellenix.callerid;

final class Segment {

	final int minCode;
	final int maxCode;
	final int serial;
	final String label;
	String cachedText;

	Segment(int minCode, int maxCode, int serial, String label) {
		this.minCode = minCode;
		this.maxCode = maxCode;
		this.serial = serial;
		this.label = label;
	}
	
	/**
	 * Null entries and null labels are skipped. The result is cached on the lowest-index labelled
	 * segment, which is what getLabel checks. Labels "x","y","z" give "z y x".
	 */
	static String join(Segment[] items, String fallback) {
		if (null == items) {
			return fallback;
		}
		Segment last = null;
		final StringBuilder builder = DisplayItem.sharedBuilder;
		for (int i=items.length; --i>=0; ) {
			Segment current = items[i];
			if (null == current) {
				continue;
			}
			String label = current.label;
			if (null == label) {
				continue;
			}
			if (builder.length() > 0) {
				builder.append(' ');
			}
			builder.append(label);
			last = current;
		}
		if (null != last) {
			last.cachedText = builder.toString();
			builder.setLength(0);
			return last.cachedText;
		}
		return fallback;
	}
}
