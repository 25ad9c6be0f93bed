/*
 * Builds list rows from call records, segment arrays and labels, and renders each row as a
 * spannable, plain display text or a multi-line copy text. Each static factory picks a KIND_
 * constant and fills two int slots, index and rank, whose meaning the per-kind getters decode. All
 * string assembly goes through sharedBuilder, which Segment.join also uses, and every user empties
 * it before returning. The label prefixes come from string resources and stay null until
 * loadLabels runs; appending a null String to a StringBuilder writes "null", so loadLabels must
 * run before the factories that use them.
 */
package com.wellenix.callerid;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

final class DisplayItem {

	/**
	 * Factories map to kinds as follows: forCode gives SECTION; forNumber and fromSegment give
	 * BRANCH; fromTitledSegments gives LANDLINE; fromSegments gives MOBILE; fromLabel and fromText
	 * give RANGE; fromTitledText gives SHORT; fromRecord and fromRecordWithPrefix give COUNTRY.
	 */
	static final int KIND_SECTION = 0;
	static final int KIND_BRANCH = 1;
	static final int KIND_TITLED = 2;
	static final int KIND_LANDLINE = 3;
	static final int KIND_MOBILE = 4;
	static final int KIND_RANGE = 5;
	static final int KIND_SHORT = 6;
	static final int KIND_COUNTRY = 7;

	private static String iLabel;
	private static String nLabel;
	private static String macLabel;
	private static String codeLabel;
	private static String zipLabel;
	private static String digitLabel;

	/**
	 * Callers share this one builder with Segment.join, so its uses must not interleave, for
	 * example across threads, and each must end with setLength(0).
	 */
	static final StringBuilder sharedBuilder = new StringBuilder();

	/**
	 * With an empty detail, the whole text gets a LineSpacingSpan. Otherwise the result is text, a
	 * newline and detail, and the grey span runs from text.length() to the end, covering the
	 * newline and the detail. For text "ab" and detail "cd" that gives "ab\ncd" with grey over
	 * 2..5. detail must not be null.
	 */
	final CharSequence toSpannable() {
		final StringBuilder builder = sharedBuilder;
		Spannable out;
		if (detail.length() <= 0) {
			out = new SpannableString(text);
			LineSpacingSpan span = new LineSpacingSpan();
			out.setSpan(span, 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		} else {
			builder.append(this.text).append('\n').append(this.detail);
			out = new SpannableString(builder);
			out.setSpan(new ForegroundColorSpan(0xFFA0A0A0),
					this.text.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Resetting here keeps the next user of sharedBuilder starting from empty.
		builder.setLength(0);
		return out;
	}

	/**
	 * Returns detail, which may be null, when text is null or empty. KIND_MOBILE rows show text
	 * alone unless plain is set.
	 */
	final CharSequence toDisplayText(boolean plain) {
		final String first = this.text;
		final String second = this.detail;
		if (null == first || 0 == first.length()) {
			return second;
		}
		if (KIND_MOBILE != this.kind || plain) {
			if (null != second && second.length() > 0) {
				StringBuilder builder = sharedBuilder;
				builder.append(first).append('\n').append(second);
				String result = builder.toString();
				builder.setLength(0);
				return result;
			}
		}
		return first;
	}

	/**
	 * title is set by fromSegments and fromTitledSegments to their title argument and by
	 * fromTitledText to its tag; any other row returns fallback unless a caller assigns title.
	 */
	final String titleOr(String fallback) {
		if (null == this.title) {
			return fallback;
		}
		return this.title;
	}

	/**
	 * Lines are joined with '\n': an optional code/prefix line for MOBILE and LANDLINE, then text,
	 * then detail. prefix, text and detail must not be null.
	 */
	final String toCopyText() {
		final StringBuilder builder = sharedBuilder;
		if (KIND_MOBILE == this.kind) {
			if (prefix.length() > 0) {
				builder.append(prefix).append('\n');
			}
		} else if (KIND_LANDLINE == this.kind) {
			if (null != this.segments && null != this.segments[0]) {
				// The copied form puts a leading zero before maxCode, so 10 becomes "010". The 0xFFFF
				// "no code" marker is left out.
				if (0xFFFFL != this.segments[0].maxCode) {
					builder.append('0').append(this.segments[0].maxCode);
				}
				// The space is added only when the code was already written, so a row whose code
				// is the marker gives "123" rather than " 123".
				if (this.prefix.length() > 0) {
					builder.append(builder.length() > 0 ? " " : "").append(this.prefix);
				}
			}
			// This newline is added for every LANDLINE row, so when neither code nor prefix was
			// written, the copy starts with an empty line.
			builder.append('\n');
		}
		if (this.text.length() > 0) {
			builder.append(this.text).append('\n');
		}
		if (this.detail.length() > 0) {
			builder.append(this.detail);
		}
		final String result = builder.toString();
		builder.setLength(0);
		return result;
	}

	/**
	 * Without a record this is 86, matching getRecordCode. The 0xFFFF "no code" marker
	 * becomes Long.MAX_VALUE.
	 */
	final long getLongCode() {
		long code = 86L;
		if (null != this.info) {
			code = this.info.primaryCode;
			if (0xFFFFL == code) {
				code = Long.MAX_VALUE;
			}
		}
		return code;
	}

	/**
	 * Long.MAX_VALUE means no value. It exceeds any int code. A non-null segments array must have
	 * a non-null first entry here.
	 */
	final long getSecondaryCode() {
		long result = Long.MAX_VALUE;
		if (null != this.segments) {
			int value = this.segments[0].maxCode;
			if (0xFFFFL != value) {
				result = value;
			}
		}
		return result;
	}

	/**
	 * Here minCode counts as absent only when it equals 0xFFFFFF.
	 */
	final long getMinCode() {
		long result = Long.MAX_VALUE;
		if (null != this.segments) {
			int value = this.segments[0].minCode;
			if (0xFFFFFFL != value) {
				result = value;
			}
		}
		return result;
	}

	/**
	 * If segments[0] has no cached text, join rebuilds it and caches it on the lowest-index
	 * segment with a label. The result is null when there are no segments or no labels.
	 */
	final String getLabel() {
		if (null == this.segments) {
			return null;
		}
		Segment first = this.segments[0];
		String cached = first.cachedText;
		if (null == cached) {
			cached = Segment.join(this.segments, null);
		}
		return cached;
	}

	/**
	 * For example, primaryCode 21 gives "21"; the 0xFFFF marker gives null.
	 */
	final String getRecordCode() {
		String result = null;
		if (null == this.info) {
			result = "86";
		} else {
			int code = this.info.primaryCode;
			if (0xFFFFL != code) {
				result = Integer.toString(code);
			}
		}
		return result;
	}

	/**
	 * A missing segments array gives "86", and a minCode of 0xFFFF gives null.
	 */
	final String getFirstCode() {
		String result = null;
		if (null == this.segments) {
			result = "86";
		} else {
			int value = this.segments[0].minCode;
			if (0xFFFFL != value) {
				result = Integer.toString(value);
			}
		}
		return result;
	}

	final String getSecondCode() {
		String result = null;
		if (null == this.segments) {
			result = "86";
		} else {
			int value = this.segments[0].maxCode;
			if (0xFFFFL != value) {
				result = Integer.toString(value);
			}
		}
		return result;
	}

	/**
	 * index and rank mean different things per kind, so each getter returns them only for its own
	 * kind. Otherwise it returns 0, or -1 for getLevel and getCount.
	 */
	final int getRank() {
		if (KIND_RANGE == this.kind) {
			return this.rank;
		}
		return 0;
	}

	final int getIndex() {
		if (KIND_MOBILE == this.kind) {
			return this.index;
		}
		return 0;
	}

	final int getLevel() {
		if (KIND_SECTION == this.kind) {
			return this.index;
		}
		return -1;
	}

	final int getPosition() {
		if (KIND_SECTION == this.kind) {
			return this.rank;
		}
		return 0;
	}

	final int getCount() {
		if (KIND_BRANCH == this.kind) {
			return this.index;
		}
		return -1;
	}

	final int getOrder() {
		if (KIND_BRANCH == this.kind) {
			return this.rank;
		}
		return 0;
	}

	final int kind;
	final String prefix;
	final String text;
	final String detail;
	String title;
	/**
	 * Factories store into index and rank: level and position for forCode, forNumber and fromText;
	 * 2 and position for fromSegment; level and count for fromSegments; only rank (position) for
	 * fromLabel and fromTitledText; rank 2 for fromTitledSegments.
	 */
	private int index;
	int rank;
	Segment[] segments;
	/**
	 * Set only by fromRecord and fromRecordWithPrefix; getLongCode and getRecordCode fall back to
	 * 86 when it is null.
	 */
	private CallRecord info;

	private DisplayItem(int kind, String prefix, String text, String detail) {
		this.kind = kind;
		this.prefix = prefix;
		this.text = text;
		this.detail = detail;
	}

	static DisplayItem forNumber(int level, int position, String title) {
		DisplayItem item = new DisplayItem(KIND_BRANCH, "", title, "");
		item.index = level;
		item.rank = position;
		return item;
	}

	static DisplayItem forCode(int level, int position, String title) {
		DisplayItem item = new DisplayItem(KIND_SECTION, "", title, "");
		item.index = level;
		item.rank = position;
		return item;
	}

	/**
	 * text is the label, followed by maxCode unless that is the marker, so label "L" with maxCode
	 * 10 gives "L 10". detail is codeLabel with minCode, plus zipLabel and the serial when serial
	 * is not 0xFFFFFF. index is fixed at 2.
	 */
	static DisplayItem fromSegment(int position, Segment segment) {
		StringBuilder builder = sharedBuilder;
		String text = segment.label;
		if (0xFFFFL != segment.maxCode) {
			builder.append(text).append(' ').append(segment.maxCode);
			text = builder.toString();
			builder.setLength(0);
		}
		builder.append(codeLabel).append(' ').append(segment.minCode);
		if (0xFFFFFFL != segment.serial) {
			builder.append("  ").append(zipLabel).append(' ');
			// Pads with zeros to six digits, so 1234 gives "001234", while 1234567 stays whole.
			builder.append(String.format("%06d", segment.serial));
		}
		String detail = builder.toString();
		builder.setLength(0);
		DisplayItem item = new DisplayItem(KIND_BRANCH, "", text, detail);
		item.index = 2;
		item.rank = position;
		return item;
	}

	/**
	 * join leaves the builder empty, so detail ("title tag") is built from a clean start. text
	 * lists the labels in reverse array order.
	 */
	static DisplayItem fromSegments(int level, String query, int count, String title, String tag, Segment[] segments) {
		String text = Segment.join(segments, "");
		StringBuilder builder = sharedBuilder;
		builder.append(title).append(' ').append(tag);
		String detail = builder.toString();
		builder.setLength(0);
		DisplayItem item = new DisplayItem(KIND_MOBILE, query, text, detail);
		item.index = level;
		item.rank = count;
		item.title = title;
		item.segments = segments;
		return item;
	}

	/**
	 * Records of kind 9 show only the number and primaryCode. Others append "-secondaryCode" only
	 * when primaryCode is present: number "N", 10 and 2 give "N 10-2".
	 */
	static DisplayItem fromRecord(CallRecord record) {
		StringBuilder builder = sharedBuilder;
		String text;
		String detail;
		if (9 == record.kind) {
			builder.append(record.number);
			if (0xFFFFL != record.primaryCode) {
				builder.append(' ').append(record.primaryCode);
			}
			text = builder.toString();
			builder.setLength(0);
			detail = "";
		} else {
			builder.append(record.number);
			if (0xFFFFL != record.primaryCode) {
				builder.append(' ').append(record.primaryCode);
				if (0xFFFFL != record.secondaryCode) {
					builder.append('-').append(record.secondaryCode);
				}
			}
			text = builder.toString();
			builder.setLength(0);
			// Each present part ends in a space, so detail may end with one when country is empty.
			if (null != record.area && record.area.length() > 0) {
				builder.append(iLabel).append(record.area).append(' ');
			}
			if (null != record.province && record.province.length() > 0) {
				builder.append(nLabel).append(record.province).append(' ');
			}
			if (null != record.country && record.country.length() > 0) {
				builder.append(digitLabel).append(record.country);
			}
			detail = builder.toString();
			builder.setLength(0);
		}
		DisplayItem item = new DisplayItem(KIND_COUNTRY, "", text, detail);
		item.info = record;
		return item;
	}

	static DisplayItem fromLabel(String label, int position, String prefix) {
		StringBuilder builder = sharedBuilder;
		builder.append(prefix).append(' ').append(label);
		String text = builder.toString();
		builder.setLength(0);
		DisplayItem item = new DisplayItem(KIND_RANGE, label, text, "");
		item.rank = position;
		return item;
	}

	static DisplayItem fromText(boolean detailed, String label, int level, int position, String prefix, String value) {
		String detail = "";
		if (detailed) {
			detail = prefix;
		}
		DisplayItem item = new DisplayItem(KIND_RANGE, label, value, detail);
		item.index = level;
		item.rank = position;
		return item;
	}

	/**
	 * When not detailed, text is empty, so toDisplayText returns only the detail, here the title.
	 */
	static DisplayItem fromTitledText(boolean detailed, String label, int position, String tag, String title, String value) {
		String detail = value;
		String text;
		if (detailed) {
			StringBuilder builder = sharedBuilder;
			builder.append(tag).append(' ').append(title);
			text = builder.toString();
			builder.setLength(0);
		} else {
			text = "";
			detail = title;
		}
		DisplayItem item = new DisplayItem(KIND_SHORT, label, text, detail);
		item.rank = position;
		item.title = tag;
		return item;
	}

	/**
	 * detailed kind-9 records show number and code. Others show "prefix number secondary" as text
	 * and a detail that starts with a space when mac is the marker. Non-detailed rows show only
	 * the number.
	 */
	static DisplayItem fromRecordWithPrefix(boolean detailed, String prefix, CallRecord record) {
		final int mac = record.primaryCode;
		StringBuilder builder = sharedBuilder;
		String text;
		String detail;
		if (detailed) {
			if (9 == record.kind) {
				builder.append(record.number);
				if (0xFFFFL != mac) {
					builder.append(' ').append(mac);
				}
				text = builder.toString();
				builder.setLength(0);
				detail = "";
			} else {
				builder.append(record.prefix).append(' ').append(record.number);
				if (0xFFFFL != record.secondaryCode) {
					builder.append(' ').append(record.secondaryCode);
				}
				text = builder.toString();
				builder.setLength(0);
				if (0xFFFFL != mac) {
					builder.append(macLabel).append(' ').append(mac);
				}
				if (null != record.area && record.area.length() > 0) {
					builder.append(' ').append(iLabel).append(record.area);
				}
				if (null != record.province && record.province.length() > 0) {
					builder.append(' ').append(nLabel).append(record.province);
				}
				if (null != record.country && record.country.length() > 0) {
					builder.append(' ').append(digitLabel).append(record.country);
				}
				detail = builder.toString();
				builder.setLength(0);
			}
		} else {
			text = record.number;
			detail = "";
		}
		String resolvedPrefix = prefix;
		// For mac 86 and prefix "86123" this drops 2 characters, giving "123". prefix must be at
		// least that long, or substring throws.
		if (9 != record.kind && 0xFFFFL != mac) {
			// skip as many leading characters as the code has digits
			resolvedPrefix = prefix.substring(mac > 99 ? 3 : (mac > 9 ? 2 : 1));
		}
		DisplayItem item = new DisplayItem(KIND_COUNTRY, resolvedPrefix, text, detail);
		item.info = record;
		return item;
	}

	/**
	 * Both branches join the segments; only detailed adds the "title tag" detail. toCopyText later
	 * reads segments[0].maxCode and label, which is stored as prefix.
	 */
	static DisplayItem fromTitledSegments(boolean detailed, String label, String title, String tag, Segment[] segments) {
		String text;
		String detail;
		StringBuilder builder;
		if (detailed) {
			text = Segment.join(segments, "");
			builder = sharedBuilder;
			builder.append(title).append(' ').append(tag);
			detail = builder.toString();
			builder.setLength(0);
		} else {
			text = Segment.join(segments, "");
			detail = "";
		}
		DisplayItem item = new DisplayItem(KIND_LANDLINE, label, text, detail);
		item.rank = 2;
		item.title = title;
		item.segments = segments;
		return item;
	}

	static void loadLabels(Context context) {
		Resources resources = context.getResources();
		macLabel = resources.getString(R.string.lab_pfx_mac);
		iLabel = resources.getString(R.string.lab_pfx_i);
		nLabel = resources.getString(R.string.lab_pfx_n);
		codeLabel = resources.getString(R.string.lab_pfx_code);
		zipLabel = resources.getString(R.string.lab_pfx_zip);
		digitLabel = resources.getString(R.string.lab_digit);
	}
}
