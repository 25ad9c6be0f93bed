/*
 * Turns rule text into RuleGroup objects in two passes. tokenize splits the text into one
 * RuleParser per line, each holding that line's RuleTokens, using a small state machine for words,
 * quoted strings, backslash escapes and # comments, and mapping known words to keyword kinds
 * through KEYWORDS. parseRules then has each line's parser build a group, where a line reads as an
 * action keyword followed by conditions joined by "and". initKeywords must run before tokenize,
 * because addToken looks words up in the table it fills. On a syntax error the offending token's
 * errorState is set and stays on that token.
 */
package com.wellenix.callerid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

final class RuleParser {

	/**
	 * Lexer states for tokenize; STATE_COMMENT also means "this line is finished" and ends the
	 * inner loop on its next pass.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_COMMENT = 1;
	private static final int STATE_WORD = 2;
	private static final int STATE_QUOTED = 3;

	// Token kinds. Keyword tokens also carry a keyword code, other tokens
	// carry a 0 code; KIND_NONE marks text that could not be tokenized.
	final static int KIND_NONE = 0;
	final static int KIND_VALUE = 1;
	final static int KIND_COMMENT = 2;
	final static int KIND_RULE_START = 3;
	final static int KIND_LOGIC = 4;
	final static int KIND_EQUALITY = 5;
	final static int KIND_MATCH = 6;
	final static int KIND_COMPARE = 7;
	final static int KIND_SUBJECT = 8;
	final static int KIND_FIELD = 9;
	final static int KIND_TIME = 10;
	final static int KIND_TARGET_TYPE = 11;
	final static int KIND_TARGET_NUMBER = 12;

	/**
	 * Filled by initKeywords; maps a lower-case word to {token kind, keyword code}. Until it is
	 * filled, every word stays KIND_VALUE.
	 */
	private static final HashMap<String, int[]> KEYWORDS = new HashMap<String, int[]>();

	/**
	 * Tokens of one source line, in order; parseCondition and buildRule index into this list and
	 * may set errorState on its entries.
	 */
	final ArrayList<RuleToken> tokens = new ArrayList<RuleToken>(8);

	/**
	 * Clears buf, copies text from pos up to but not including the next newline, and returns where
	 * it stopped: the newline's index, or end.
	 */
	private static int readLine(CharSequence text, int pos, int end,
			StringBuilder buf) {
		buf.setLength(0);
		for (; pos < end; pos++) {
			final char ch = text.charAt(pos);
			if (ch == '\n')
				break;
			else
				buf.append(ch);
		}
		return pos;
	}

	// Parses a single condition ("field op operand") starting at 'start' and
	// appends the corresponding CallRule; returns the position right after.
	private int parseCondition(ArrayList<CallRule> rules, int start, int end)
			throws Exception {
		if (start >= end)
			throw new Exception();
		final ArrayList<RuleToken> toks = tokens;

		// errorState codes set here: 2 means the token cannot start a condition, 4 a missing or
		// unfit operator, 5 a missing or unfit operand; buildRule adds 1 for a bad line start and
		// 3 for a bad connective.
		final RuleToken firstToken = toks.get(start++);
		final int firstKind = firstToken.kind;
		if (firstKind != KIND_SUBJECT && firstKind != KIND_FIELD
				&& firstKind != KIND_TIME) {
			firstToken.errorState = 2;
			throw new Exception();
		}

		// A missing operator is reported on the subject token itself, since there is no second
		// token to mark.
		if (start >= end) {
			firstToken.errorState = 4;
			throw new Exception();
		}
		final RuleToken secondToken = toks.get(start++);
		final int secondKind = secondToken.kind;
		if (secondKind != KIND_EQUALITY && secondKind != KIND_MATCH
				&& secondKind != KIND_COMPARE) {
			secondToken.errorState = 4;
			throw new Exception();
		}

		if (start >= end) {
			secondToken.errorState = 5;
			throw new Exception();
		}
		final RuleToken thirdToken = toks.get(start++);
		final int thirdKind = thirdToken.kind;
		if (thirdKind != KIND_VALUE && thirdKind != KIND_TARGET_TYPE
				&& thirdKind != KIND_TARGET_NUMBER) {
			thirdToken.errorState = 5;
			throw new Exception();
		}

		// keyword operands use their code; other operands are parsed as a
		// number unless they are a pattern, and stay Long.MAX_VALUE otherwise
		long operand = Long.MAX_VALUE;
		if (thirdKind == KIND_TARGET_TYPE
				|| thirdKind == KIND_TARGET_NUMBER) {
			operand = thirdToken.code;
		} else if (secondKind != KIND_MATCH) {
			try {
				operand = Long.parseLong(thirdToken.text);
			} catch (Exception e) {
			}
		}

		// check subject & field & operand
		switch (firstKind) {
		// Subjects accept only = and !=, and the operand kind must fit the subject: caller =
		// contact passes, caller = mobile marks mobile with errorState 5.
		case KIND_SUBJECT:
			if (secondKind != KIND_EQUALITY) {
				secondToken.errorState = 4;
				throw new Exception();
			}
			// "caller" takes a contact type, "phone" a number type
			if (firstToken.code == 1) {
				if (thirdKind != KIND_TARGET_TYPE) {
					thirdToken.errorState = 5;
					throw new Exception();
				}
			} else if (firstToken.code == 9) {
				if (thirdKind != KIND_TARGET_NUMBER) {
					thirdToken.errorState = 5;
					throw new Exception();
				}
			}
			break;
		// For example, group > 3 marks > with errorState 4, while country > 3 passes.
		case KIND_FIELD:
			final int field = firstToken.code;
			// "group", "name" and "city" cannot be compared numerically
			if ((field == 2
					|| field == 3
					|| field == 5)
					&& secondKind == KIND_COMPARE) {
				secondToken.errorState = 4;
				throw new Exception();
			}
			break;
		// hour and weekday take =, != or a comparison, but not ~ or !~.
		case KIND_TIME:
			if (secondKind == KIND_MATCH) {
				secondToken.errorState = 4;
				throw new Exception();
			}
			break;
		}

		// check operator & operand
		switch (secondKind) {
		// The pattern is compiled only to check it; the compiled form is dropped and CallRule gets
		// the raw text. An invalid pattern is rethrown after marking the operand.
		case KIND_MATCH:
			try {
				Pattern.compile(thirdToken.text);
			} catch (Exception e) {
				thirdToken.errorState = 5;
				throw e;
			}
			break;
		// Comparisons need a numeric operand; a keyword operand such as unknown fails here too,
		// since its text does not parse.
		case KIND_COMPARE:
			try {
				Long.parseLong(thirdToken.text);
			} catch (Exception e) {
				thirdToken.errorState = 5;
				throw e;
			}
			break;
		}

		// The rule holds the subject or field code, the operator code from KEYWORDS (1 to 8), the
		// numeric or keyword operand, and the operand's text.
		rules.add(new CallRule(firstToken.code, secondToken.code, operand,
				thirdToken.text));
		return start;
	}

	/**
	 * Returns null for lines that are empty, comment-only or start with an empty value such as "",
	 * and throws after marking a token for anything else that is not a well-formed rule.
	 */
	private RuleGroup buildRule(int line) throws Exception {
		RuleGroup r = null;
		final int n = tokens.size();
		if (n == 0)
			;
		else {
			final RuleToken firstToken = tokens.get(0);
			final int firstKind = firstToken.kind;
			// A rule keyword alone on a line fails the n >= 2 test and falls to the final else, so
			// a bare block gets errorState 1.
			if (n >= 2 && firstKind == KIND_RULE_START) {
				final int action = firstToken.code;
				final ArrayList<CallRule> rules = new ArrayList<CallRule>(4);
				// For block caller = unknown and hour > 20 # note, the first condition uses tokens
				// 1 to 3 and returns 4; and at 4 leads to tokens 5 to 7, returning 8; the comment
				// at 8 ends the loop.
				int pos = parseCondition(rules, 1, n);
				for (;;) {
					if (pos >= n)
						break;
					final RuleToken ltk = tokens.get(pos++);
					// A trailing and with nothing after it fails pos < n and lands in the else
					// with errorState 3.
					if (ltk.kind == KIND_LOGIC && pos < n)
						pos = parseCondition(rules, pos, n);
					else if (ltk.kind == KIND_COMMENT)
						break;
					else {
						ltk.errorState = 3;
						throw new Exception();
					}
				}
				r = new RuleGroup(line, action,
						rules.toArray(new CallRule[rules.size()]));
			} else if (firstKind == KIND_COMMENT) {
				;
			} else if (firstKind == KIND_VALUE && firstToken.text.length() == 0) {
				;
			} else {
				firstToken.errorState = 1;
				throw new Exception();
			}
		}
		return r;
	}

	/**
	 * Returns one parser per line, empty lines included; empty text gives an empty list, and text
	 * ending in a newline yields no extra parser, because offset then equals the length.
	 */
	static ArrayList<RuleParser> tokenize(CharSequence text) {
		final ArrayList<RuleParser> parsers = new ArrayList<RuleParser>();

		final StringBuilder buf = new StringBuilder(128);
		final int len = text.length();
		int lineNum = 0;

		char ch;

		for (int offset = 0; offset < len;) {
			final RuleParser p = new RuleParser();

			// Past 255 lines, everything left becomes a single comment token with empty text on
			// one final parser, so buildRule ignores it.
			if (++lineNum > 0xff) {
				buf.setLength(0);
				p.addToken(RuleParser.KIND_COMMENT, offset, len, buf);
				parsers.add(p);
				break;
			}

			int tokenStart = offset;
			int pos = offset;
			int lineEnd;
			int n = RuleParser.STATE_NORMAL;
			for (;;) {
				if (n == RuleParser.STATE_COMMENT) {
					lineEnd = pos;
					break;
				}
				// End of text is read as a newline, so the last line closes an open word the same
				// way.
				ch = pos < len ? text.charAt(pos) : '\n';
				int pos0;
				final int isEscaped;
				// Only #, a double quote or a backslash may follow a backslash; the escaped
				// character is then handled with pos0 pointing at it.
				if (ch == '\\') {
					pos0 = pos + 1;
					ch = pos0 < len ? text.charAt(pos0) : '\n';
					if (ch != '#' && ch != '"' && ch != '\\') {
						// an unknown escape turns the rest of the line into
						// an invalid token
						lineEnd = readLine(text, pos, len, buf);
						p.addToken(RuleParser.KIND_NONE, pos, lineEnd, buf);
						buf.setLength(0);
						break;
					}
					isEscaped = 1;
				} else {
					pos0 = pos;
					isEscaped = 0;
				}

				switch (n) {
				case RuleParser.STATE_NORMAL:
					// An escaped character starts a word, with tokenStart on the backslash so the
					// token's range covers it.
					if (isEscaped != 0) {
						tokenStart = pos0 - 1;
						buf.append(ch);
						pos = pos0 + 1;
						n = RuleParser.STATE_WORD;
					} else if (ch == '\n') {
						n = RuleParser.STATE_COMMENT;
						pos = pos0;
					} else if (Character.isWhitespace(ch)
							|| Character.isSpaceChar(ch)) {
						pos = pos0 + 1;
					} else {
						switch (ch) {
						case '"':
							tokenStart = pos0;
							pos = pos0 + 1;
							n = RuleParser.STATE_QUOTED;
							break;

						// A comment token's text runs from # to the line end, # included.
						case '#':
							pos = readLine(text, pos0, len, buf);
							p.addToken(RuleParser.KIND_COMMENT, pos0, pos,
									buf);
							buf.setLength(0);
							n = RuleParser.STATE_COMMENT;
							break;

						default:
							tokenStart = pos0;
							buf.append(ch);
							pos = pos0 + 1;
							n = RuleParser.STATE_WORD;
							break;
						}
					}
					break;

				case RuleParser.STATE_WORD:
					if (isEscaped != 0) {
						buf.append(ch);
						pos = pos0 + 1;
					} else if (ch == '\n') {
						p.addToken(RuleParser.KIND_VALUE, tokenStart, pos0,
								buf);
						buf.setLength(0);
						n = RuleParser.STATE_COMMENT;
						pos = pos0;
					} else if (ch == '#' || ch == '"') {
						pos = readLine(text, pos0, len, buf);
						p.addToken(RuleParser.KIND_NONE, pos0, pos, buf);
						buf.setLength(0);
						n = RuleParser.STATE_COMMENT;
					} else if (Character.isWhitespace(ch)
							|| Character.isSpaceChar(ch)) {
						p.addToken(RuleParser.KIND_VALUE, tokenStart, pos0,
								buf);
						buf.setLength(0);
						n = RuleParser.STATE_NORMAL;
						pos = pos0 + 1;
					} else {
						buf.append(ch);
						pos = pos0 + 1;
					}
					break;

				case RuleParser.STATE_QUOTED:
					if (isEscaped != 0) {
						buf.append(ch);
						pos = pos0 + 1;
					} else if (ch == '"') {
						// The token's range includes both quotes but its text does not; quoted
						// text still goes through the keyword lookup in addToken, so "and" in
						// quotes reads as the and keyword.
						p.addToken(RuleParser.KIND_VALUE, tokenStart,
								pos0 + 1, buf);
						buf.setLength(0);
						n = RuleParser.STATE_NORMAL;
						pos = pos0 + 1;
					} else if (ch == '#' || ch == '\n') {
						pos = readLine(text, pos0, len, buf);
						p.addToken(RuleParser.KIND_NONE, pos0, pos, buf);
						buf.setLength(0);
						n = RuleParser.STATE_COMMENT;
					} else {
						buf.append(ch);
						pos = pos0 + 1;
					}
					break;

				default:
					pos = readLine(text, pos0, len, buf);
					p.addToken(RuleParser.KIND_NONE, pos0, pos, buf);
					buf.setLength(0);
					n = RuleParser.STATE_COMMENT;
					break;
				}
			}

			parsers.add(p);
			// lineEnd is the newline's index, or the text length on the last line, so adding 1
			// starts the next line or ends the loop.
			offset = lineEnd + 1;
		}

		return parsers;
	}

	/**
	 * Must be called before tokenize; keys are lower case because addToken lowercases words before
	 * lookup. Calling it again only overwrites the same entries.
	 */
	static void initKeywords() {
		final HashMap<String, int[]> kws = KEYWORDS;
		kws.put("allow", new int[] { KIND_RULE_START, RuleGroup.ACTION_ALLOW });
		kws.put("block", new int[] { KIND_RULE_START, RuleGroup.ACTION_BLOCK });
		kws.put("mute", new int[] { KIND_RULE_START, RuleGroup.ACTION_MUTE });

		kws.put("and", new int[] { KIND_LOGIC, 0 });

		kws.put("=", new int[] { KIND_EQUALITY, 1 });
		kws.put("!=", new int[] { KIND_EQUALITY, 2 });

		kws.put("~", new int[] { KIND_MATCH, 3 });
		kws.put("!~", new int[] { KIND_MATCH, 4 });

		kws.put(">", new int[] { KIND_COMPARE, 5 });
		kws.put("<", new int[] { KIND_COMPARE, 6 });
		kws.put(">=", new int[] { KIND_COMPARE, 7 });
		kws.put("<=", new int[] { KIND_COMPARE, 8 });

		kws.put("unknown", new int[] { KIND_TARGET_TYPE, 0 });
		kws.put("contact", new int[] { KIND_TARGET_TYPE, 2 });
		kws.put("mobile", new int[] { KIND_TARGET_NUMBER, 3 });
		kws.put("land", new int[] { KIND_TARGET_NUMBER, 4 });

		kws.put("caller", new int[] { KIND_SUBJECT, 1 });
		kws.put("group", new int[] { KIND_FIELD, 2 });
		kws.put("name", new int[] { KIND_FIELD, 3 });
		kws.put("country", new int[] { KIND_FIELD, 4 });
		kws.put("city", new int[] { KIND_FIELD, 5 });
		kws.put("code", new int[] { KIND_FIELD, 6 });
		kws.put("zone", new int[] { KIND_FIELD, 7 });
		kws.put("num", new int[] { KIND_FIELD, 8 });
		kws.put("phone", new int[] { KIND_SUBJECT, 9 });
		kws.put("hour", new int[] { KIND_TIME, 10 });
		kws.put("weekday", new int[] { KIND_TIME, 11 });
	}

	/**
	 * Only KIND_VALUE tokens are looked up, case-insensitively, so BLOCK and Block both become the
	 * block keyword; comments and invalid text keep their kind and a 0 code.
	 */
	private void addToken(int kind, int pos0, int pos1, StringBuilder buf) {
		final String word = buf.toString();
		final int[] ck = kind == KIND_VALUE ? KEYWORDS.get(word
				.toLowerCase(Locale.US)) : null;
		if (ck == null) {
			tokens.add(new RuleToken(kind, 0, pos0, pos1, word));
		} else {
			tokens.add(new RuleToken(ck[0], ck[1], pos0, pos1, word));
		}
	}

	/**
	 * The zero-based line index is passed on as the group's line. A failure on any line makes the
	 * whole result null rather than a partial list, and the failing token keeps its errorState.
	 */
	static RuleGroup[] parseRules(ArrayList<RuleParser> parsers) {
		RuleGroup[] rules = null;
		try {
			final int lineNum = parsers.size();
			final ArrayList<RuleGroup> rl = new ArrayList<RuleGroup>();
			for (int n = 0; n < lineNum; n++) {
				final RuleGroup r = parsers.get(n).buildRule(n);
				if (r != null)
					rl.add(r);
			}
			// Groups follow RuleGroup's own ordering, so the result need not follow line order.
			Collections.sort(rl);
			rules = rl.toArray(new RuleGroup[rl.size()]);
		} catch (Throwable e) {
		}
		return rules;
	}

	/**
	 * Joins token texts with single spaces, wrapping any text that is empty or contains a space in
	 * double quotes, so an empty value prints as two quotes.
	 */
	@Override
	public final String toString() {
		final StringBuilder buf = new StringBuilder();
		for (RuleToken t : tokens) {
			if (buf.length() > 0)
				buf.append(' ');
			final String value = t.text;
			if (value.indexOf(' ') < 0 && value.length() != 0)
				buf.append(value);
			else
				buf.append('"').append(value).append('"');
		}
		return buf.toString();
	}
}
