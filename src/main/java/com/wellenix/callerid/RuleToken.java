package com.wellenix.callerid;

/**
 * One word of a rule line as RuleParser reads it: its kind and keyword code, its span in the
 * editor text and its text. errorState is 0 until the parser marks the token at fault.
 */
final class RuleToken {

	final int kind;
	final int code;
	final int start;
	final int end;
	final String text;
	int errorState;

	RuleToken(int kind, int code, int start, int end, String text) {
		this.kind = kind;
		this.code = code;
		this.start = start;
		this.end = end;
		this.text = text;
	}
}
