/*
 * Evaluates one stored condition (a subject type, a comparison mode, a numeric operand and a text
 * operand) against a phone number and an optional DisplayItem. The result is 0 when the subject or
 * value can't be got, 1 when the test holds and 2 when it fails. A condition round-trips through
 * DataInputStream and DataOutputStream as two bytes, a long and a UTF string. Subjects come from
 * the number or entry, from a clock, or from contacts looked up through ContactsContract. The
 * clock, the contact lookup, its names and its group titles live in static fields shared by every
 * instance, and resetCache must run before clock rules and again before a different number is
 * evaluated. matches dispatches on the mode, while evaluateNumeric, matchesName and matchesPattern
 * each run one of its branches directly.
 */
package com.wellenix.callerid;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.format.Time;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

final class CallRule {

    /**
     * MODE_POSITIVE and MODE_NEGATIVE are the codes of "=" and "!=". The evaluation code uses the
     * other matchMode codes, 3 to 8, as plain literals.
     */
    static final int MODE_NONE = 0;
    static final int MODE_POSITIVE = 1;
    static final int MODE_NEGATIVE = 2;

    /**
     * Selects the subject: 1 contact presence, 9 entry kind, 8 number or entry prefix, 10 hour, 11
     * weekday, 5 entry label, 4, 6 and 7 entry codes, 3 contact names, 2 contact group titles; any
     * other code gives 0 from the comparison branches.
     */
    int ruleType;
    /**
     * 1 and 2 test equality (2 negated), 3 and 4 a regex search (4 negated), 5 to 8 a numeric
     * order where 5 is >, 6 is <, 7 is >= and 8 is <=; types 1 and 9 read it only paired with
     * value.
     */
    int matchMode;
    /**
     * Numeric operand for equality and order tests; for types 1 and 9 it picks, together with
     * matchMode, which outcome counts as a match.
     */
    long value;
    /**
     * Text operand: a substring for modes 1 and 2, a java.util.regex pattern for modes 3 and 4;
     * write hands it to writeUTF, which throws NullPointerException on null.
     */
    String pattern;


    CallRule(int ruleType, int matchMode, long value, String pattern) {
        this.ruleType = ruleType;
        this.matchMode = matchMode;
        this.value = value;
        this.pattern = pattern;
    }

    /**
     * Reads the fields in the order write emits them; read() returns a byte as 0 to 255, or -1 at
     * end of stream without throwing, while readLong and readUTF throw EOFException when input
     * runs out.
     */
    CallRule(DataInputStream r) throws IOException {
        ruleType = r.read();
        matchMode = r.read();
        value = r.readLong();
        pattern = r.readUTF();
    }

    /**
     * Assigned only in resetCache; rule types 10 and 11 read it, so without a prior resetCache
     * they hit a NullPointerException.
     */
    private static Time clock;
    /**
     * Filled by the first hasContactMatch call and kept until resetCache; it is not keyed on the
     * number, so a later call with another number gets the first number's result.
     */
    private static String[] matchedLookups;
    /**
     * Display names of the matched contacts, each followed by a comma.
     */
    private static String matchedNames;
    /**
     * Group titles of the matched contacts, each followed by a comma, or empty when they belong to
     * none; filled lazily by getGroupNames.
     */
    private static String matchedGroups;

    /**
     * Captures the time once, so every clock rule in a pass sees the same hour and weekday, and
     * drops the contact caches so the next lookup queries again.
     */
    static void resetCache() {
        clock = new Time();
        clock.setToNow();
        matchedLookups = null;
        matchedNames = null;
        matchedGroups = null;
    }

    /**
     * Caches the lookup keys and names on the first call; a null cursor or any Throwable leaves an
     * empty key array and empty names, so a failure reads as no match until resetCache. Keys fill
     * back to front: rows (k1, Ann), (k2, Bob) give keys [k2, k1] and names "Ann,Bob,".
     */
    static boolean hasContactMatch(Context context, String number) {
        if (matchedLookups == null) {
            Cursor c = null;
            try {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                ContentResolver resolver = context.getContentResolver();

                c = resolver.query(uri, new String[]{ContactsContract.PhoneLookup.LOOKUP_KEY, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

                if (c != null) {
                    StringBuilder sb = new StringBuilder();
                    String[] lookupKeys = new String[c.getCount()];

                    int i = lookupKeys.length;
                    while (c.moveToNext()) {
                        lookupKeys[--i] = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
                        sb.append(c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                        sb.append(',');
                    }
                    // Assigned only after the loop, so an exception mid-read discards partial rows
                    // and the fallback below stores empty results.
                    matchedLookups = lookupKeys;
                    matchedNames = sb.toString();
                }
            } catch (Throwable e) {
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            if (matchedLookups == null) {
                matchedLookups = new String[0];
            }
            if (matchedNames == null) {
                matchedNames = "";
            }
        }
        return matchedLookups.length > 0;
    }

    /**
     * Null when no contact matches, otherwise the cached comma-terminated names.
     */
    static String getContactNames(Context context, String number) {
        if (!hasContactMatch(context, number)) {
            return null;
        }
        return matchedNames;
    }

    /**
     * Collects titles in two query passes: the group row ids of every cached lookup key from
     * ContactsContract.Data, then each id's title from ContactsContract.Groups. Returns null when
     * no contact matches; a failing query is skipped, and a group shared by two matched contacts
     * is listed twice because ids are kept in a list, not a set.
     */
    static String getGroupNames(Context context, String number) {
        if (!hasContactMatch(context, number)) {
            return null;
        }

        if (matchedGroups == null) {
            Cursor c = null;
            ContentResolver resolver = context.getContentResolver();

            StringBuilder sb = new StringBuilder();

            // Selects GroupMembership rows whose lookup key equals the single bound argument; the
            // MIME type is inlined as a quoted literal.
            sb.append(ContactsContract.Data.MIMETYPE).append("='").append(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE).append("' and ").append(ContactsContract.Data.LOOKUP_KEY).append("=?");
            String groupSel = sb.toString();

            String[] groupCols = new String[]{ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID};
            // groupArgs and groupCols are reused for every query by overwriting index 0.
            String[] groupArgs = new String[1];

            ArrayList<String> groupIds = new ArrayList<String>();

            for (String key : matchedLookups) {
                groupArgs[0] = key;
                c = null;
                try {
                    c = resolver.query(ContactsContract.Data.CONTENT_URI, groupCols, groupSel, groupArgs, null);
                    if (c != null) {
                        while (c.moveToNext()) {
                            groupIds.add(c.getString(0));
                        }
                    }
                } catch (Throwable e) {
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            // Clears the builder for the second selection and then the titles; with no ids it
            // stays empty and the cached result is "".
            sb.setLength(0);
            if (groupIds.size() > 0) {
                sb.append(ContactsContract.Groups._ID).append("=?");
                groupSel = sb.toString();

                groupCols[0] = ContactsContract.Groups.TITLE;
                sb.setLength(0);
                for (String id : groupIds) {
                    groupArgs[0] = id;
                    c = null;
                    try {
                        c = resolver.query(ContactsContract.Groups.CONTENT_URI, groupCols, groupSel, groupArgs, null);
                        if (c != null) {
                            while (c.moveToNext()) {
                                sb.append(c.getString(0)).append(',');
                            }
                        }
                    } catch (Throwable e) {
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            }
            // Cached even when empty, so a contact without groups is not queried again until
            // resetCache.
            matchedGroups = sb.toString();
        }
        return matchedGroups;
    }

    /**
     * Types 1 and 9 are handled first whatever matchMode is; other types dispatch on matchMode,
     * and a mode outside 1 to 8 throws a plain Exception through sneakyThrow. entry may be null.
     */
    final int matches(Context context, DisplayItem entry, final String number) {
        boolean neg = matchMode == MODE_NEGATIVE;

        // Starts as a match; the type 1 and 9 branches only lower it to 2, so they return 0 only
        // for type 9 with a null entry.
        int matched = 1;

        if (ruleType == 1) {

            boolean matchedContact = hasContactMatch(context, number);
            // Mode 1 with value 2, or mode 2 with value 0, requires a contact match; every other
            // pairing requires its absence, so mode 1 with value 0 and a matching contact gives 2.
            if (matchMode == MODE_POSITIVE && value == 2L) {
                if (!matchedContact) {
                    matched = 2;
                }
            } else if (matchMode == MODE_NEGATIVE && value == 0L) {
                if (!matchedContact) {
                    matched = 2;
                }
            } else {
                if (matchedContact) {
                    matched = 2;
                }
            }
        } else if (ruleType == 9) {
            if (entry == null) {
                return 0;
            }
            boolean raw = false;
            if (entry.kind == DisplayItem.KIND_MOBILE) {
                raw = true;
            } else {
                // A short number counts only when the prefix starts with '1' and its second
                // character is not '2', so "13" counts and "12" does not. The prefix must then have
                // at least two characters.
                if (entry.kind == DisplayItem.KIND_SHORT && entry.prefix.charAt(0) == '1' && entry.prefix.charAt(1) != '2') {
                    raw = true;
                }
            }

            // Mode 1 with value 3, or mode 2 with value 4, requires raw to be true; any other
            // pairing requires it to be false.
            if (matchMode == MODE_POSITIVE && value == 3L) {
                if (!raw) {
                    matched = 2;
                }
            } else if (matchMode == MODE_NEGATIVE && value == 4L) {
                if (!raw) {
                    matched = 2;
                }
            } else {
                if (raw) {
                    matched = 2;
                }
            }
        } else if (matchMode == MODE_POSITIVE || matchMode == MODE_NEGATIVE) {
            // Long.MAX_VALUE: no value; Long.MIN_VALUE: compare the subject text instead
            String subject = null;
            long code = Long.MAX_VALUE;

            switch (ruleType) {
                default:
                    subject = null;
                    break;
                case 8:
                    if (entry != null) {
                        // Long.parseLong throws NumberFormatException for text with non-digits
                        // such as "555-1234", and the exception leaves this method.
                        code = Long.parseLong(entry.prefix);
                    } else if (number.length() > 0) {
                        code = Long.parseLong(number);
                    } else {
                        // An empty number has no numeric value, so it falls back to comparing an
                        // empty text subject.
                        subject = "";
                        code = Long.MIN_VALUE;
                    }
                    break;
                case 10:
                    // Time.hour runs 0 to 23.
                    code = clock.hour;
                    break;
                case 11:
                    // Time.weekDay counts Sunday as 0; mapping it to 7 gives Monday 1 through
                    // Sunday 7.
                    code = clock.weekDay == 0 ? 7 : clock.weekDay;
                    break;
                case 5:
                    if (entry != null) {
                        subject = entry.getLabel();
                        code = Long.MIN_VALUE;
                    }
                    break;
                case 4:
                    if (entry != null) {
                        code = entry.getLongCode();
                    }
                    break;
                case 6:
                    if (entry != null) {
                        code = entry.getMinCode();
                    }
                    break;
                case 7:
                    if (entry != null) {
                        code = entry.getSecondaryCode();
                    }
                    break;
                case 3:
                    // Null when no contact matches, which yields 0 below.
                    subject = getContactNames(context, number);
                    code = Long.MIN_VALUE;
                    break;
                case 2:
                    subject = getGroupNames(context, number);
                    code = Long.MIN_VALUE;
                    break;
            }

            // A value that parses to exactly Long.MAX_VALUE or Long.MIN_VALUE is read as that
            // marker.
            if (code == Long.MAX_VALUE) {
                matched = 0;
            } else if (code == Long.MIN_VALUE && subject == null) {
                matched = 0;
            } else {

                boolean eq = false;
                if (code == Long.MIN_VALUE) {
                    // Text equality means containment in either direction: pattern "Ann" equals
                    // subject "Ann,Bob,", and the reverse also holds. An empty subject equals only
                    // an empty pattern.
                    eq = (subject.length() > 0 && pattern.indexOf(subject) >= 0) || subject.indexOf(pattern) >= 0;
                } else {
                    // Exact equality: hour 9 against value 9 gives 1, against 10 gives 2, and mode
                    // 2 swaps both.
                    eq = code == value;
                }

                neg = matchMode == MODE_NEGATIVE;
                if (neg) {
                    eq = !eq;
                }
                matched = eq ? 1 : 2;
            }
        } else if (matchMode == 3 || matchMode == 4) {
            String subject = null;

            // Types 10 and 11 have no text form and fall to default, giving 0.
            switch (ruleType) {
                default:
                    subject = null;
                    break;
                case 8:
                    // The number stays text here, so an empty or non-digit number is searched
                    // rather than parsed.
                    subject = entry != null ? entry.prefix : number;
                    break;
                case 5:
                    if (entry != null) {
                        subject = entry.getLabel();
                    }
                    break;
                // The regex branch reads the text getters getRecordCode, getFirstCode and
                // getSecondCode, while numeric tests read getLongCode, getMinCode and
                // getSecondaryCode.
                case 4:
                    if (entry != null) {
                        subject = entry.getRecordCode();
                    }
                    break;
                case 6:
                    if (entry != null) {
                        subject = entry.getFirstCode();
                    }
                    break;
                case 7:
                    if (entry != null) {
                        subject = entry.getSecondCode();
                    }
                    break;
                case 3:
                    subject = getContactNames(context, number);
                    break;
                case 2:
                    subject = getGroupNames(context, number);
                    break;
            }

            if (subject == null) {
                matched = 0;
            } else {
                // Compiled on every call, so an invalid pattern throws PatternSyntaxException out
                // of this method; find() accepts a match anywhere, so "55" matches "0155" unless
                // anchored with ^ or $.
                boolean find = Pattern.compile(pattern).matcher(subject).find();

                neg = matchMode == 4;
                if (neg) {
                    find = !find;
                }
                matched = find ? 1 : 2;
            }
        } else if (matchMode == 8 || matchMode == 7 || matchMode == 6 || matchMode == 5) {
            long code = Long.MAX_VALUE;

            switch (ruleType) {
                case 8:
                    // Unlike the equality branch, an empty number gets no special case:
                    // parseLong("") throws NumberFormatException.
                    code = Long.parseLong(entry != null ? entry.prefix : number);
                    break;
                case 10:
                    code = clock.hour;
                    break;
                case 11:
                    code = clock.weekDay == 0 ? 7 : clock.weekDay;
                    break;
                case 7:
                    if (entry != null) {
                        code = entry.getSecondaryCode();
                    }
                    break;
                case 6:
                    if (entry != null) {
                        code = entry.getMinCode();
                    }
                    break;
                case 4:
                    if (entry != null) {
                        code = entry.getLongCode();
                    }
                    break;
                default:
                    code = Long.MAX_VALUE;
                    break;
            }

            if (code == Long.MAX_VALUE) {
                matched = 0;
            } else {

                boolean matchedFieldVal = false;
                // neg is false on entry, since matchMode is 5 to 8 here; modes 6 and 5 invert 7
                // and 8, so with hour 9 and value 18 mode 8 gives 1 and mode 5 gives 2.
                switch (matchMode) {
                    case 6:
                        neg = true;
                        // falls through: negated ">=" test
                    case 7:
                        matchedFieldVal = code >= value;
                        break;

                    case 5:
                        neg = true;
                        // falls through: negated "<=" test
                    case 8:
                        matchedFieldVal = code <= value;
                        break;

                    // Never reached: the enclosing test admits only modes 5 to 8.
                    default:
                        throw sneakyThrow(new Exception());
                }
                if (neg) {
                    matchedFieldVal = !matchedFieldVal;
                }
                matched = matchedFieldVal ? 1 : 2;
            }
        } else {
            // Reached for types other than 1 and 9 when matchMode is 0 or above 8; sneakyThrow
            // never returns, and the throw keyword only ends the branch for the compiler.
            throw sneakyThrow(new Exception());
        }
        return matched;
    }

    /**
     * Numeric order test without the mode dispatch and without a Context, so only types 8, 10, 11,
     * 4, 6 and 7 give a value. The mode is checked only after the value is found: a missing value
     * returns 0 even for a mode outside 5 to 8, which otherwise throws.
     */
    final int evaluateNumeric(DisplayItem entry, final String number) {
        long code = Long.MAX_VALUE;
        int matched;

        switch (ruleType) {
            case 8:
                code = Long.parseLong(entry != null ? entry.prefix : number);
                break;
            case 10:
                code = clock.hour;
                break;
            case 11:
                code = clock.weekDay == 0 ? 7 : clock.weekDay;
                break;
            case 7:
                if (entry != null) {
                    code = entry.getSecondaryCode();
                }
                break;
            case 6:
                if (entry != null) {
                    code = entry.getMinCode();
                }
                break;
            case 4:
                if (entry != null) {
                    code = entry.getLongCode();
                }
                break;
            default:
                code = Long.MAX_VALUE;
                break;
        }

        if (code == Long.MAX_VALUE) {
            matched = 0;
        } else {
            // Same operators as in matches: 8 <=, 7 >=, 5 >, 6 <; with Sunday (7) and value 5,
            // mode 5 gives 1 and mode 6 gives 2.
            switch (matchMode) {
                case 8:
                    matched = code <= value ? 1 : 2;
                    break;

                case 7:
                    matched = code >= value ? 1 : 2;
                    break;
                case 5:
                    matched = code > value ? 1 : 2;
                    break;

                case 6:
                    matched = code < value ? 1 : 2;
                    break;

                default:
                    throw sneakyThrow(new Exception());
            }
        }
        return matched;
    }

    /**
     * Writes the fields in the order the stream constructor reads them; writeByte keeps only the
     * low 8 bits, so -1 is written as 0xFF and read back as 255.
     */
    final void write(DataOutputStream w) throws IOException {
        w.writeByte(ruleType);
        w.writeByte(matchMode);
        w.writeLong(value);
        w.writeUTF(pattern);
    }

    /**
     * Equality branch of matches without its mode check: only mode 2 negates, and any other mode,
     * 3 for one, acts as mode 1. Types 1 and 9 fall to default and give 0.
     */
    final int matchesName(Context context, DisplayItem entry, final String number) {
        // Long.MAX_VALUE: no value; Long.MIN_VALUE: compare the subject text instead
        String subject = null;
        long code = Long.MAX_VALUE;

        switch (ruleType) {
            default:
                subject = null;
                break;
            case 10:
                code = clock.hour;
                break;
            case 11:
                code = clock.weekDay == 0 ? 7 : clock.weekDay;
                break;
            case 8:
                if (entry != null) {
                    code = Long.parseLong(entry.prefix);
                } else if (number.length() > 0) {
                    code = Long.parseLong(number);
                } else {
                    subject = "";
                    code = Long.MIN_VALUE;
                }
                break;
            case 6:
                if (entry != null) {
                    code = entry.getMinCode();
                }
                break;
            case 4:
                if (entry != null) {
                    code = entry.getLongCode();
                }
                break;
            case 7:
                if (entry != null) {
                    code = entry.getSecondaryCode();
                }
                break;
            case 5:
                if (entry != null) {
                    subject = entry.getLabel();
                    code = Long.MIN_VALUE;
                }
                break;
            case 3:
                subject = getContactNames(context, number);
                code = Long.MIN_VALUE;
                break;
            case 2:
                subject = getGroupNames(context, number);
                code = Long.MIN_VALUE;
                break;
        }

        // Stays 0 when the value is missing, or when a text subject is null.
        int matched = 0;
        if (code != Long.MAX_VALUE) {
            if (code != Long.MIN_VALUE || subject != null) {
                boolean eq = false;
                if (code == Long.MIN_VALUE) {
                    eq = (subject.length() > 0 && pattern.indexOf(subject) >= 0) || subject.indexOf(pattern) >= 0;
                } else {
                    eq = code == value;
                }

                if (matchMode == MODE_NEGATIVE) {
                    eq = !eq;
                }
                matched = eq ? 1 : 2;
            }
        }
        return matched;
    }

    /**
     * This is the regex search of matches without the mode check: matchMode 4 ("!~") negates the
     * result and any other mode uses it as is.
     */
    final int matchesPattern(Context context, DisplayItem entry, final String number) {
        String subject = null;

        switch (ruleType) {
            default:
                subject = null;
                break;
            case 8:
                // A null entry falls back to number as given.
                subject = entry != null ? entry.prefix : number;
                break;
            case 5:
                if (entry != null) {
                    subject = entry.getLabel();
                }
                break;
            case 4:
                if (entry != null) {
                    subject = entry.getRecordCode();
                }
                break;
            case 6:
                if (entry != null) {
                    subject = entry.getFirstCode();
                }
                break;
            case 7:
                if (entry != null) {
                    subject = entry.getSecondCode();
                }
                break;
            case 3:
                subject = getContactNames(context, number);
                break;
            case 2:
                subject = getGroupNames(context, number);
                break;
        }

        int matched = 0;
        if (subject != null) {
            // Same regex search as matches: compiled per call, find() anywhere in the subject.
            boolean find = Pattern.compile(pattern).matcher(subject).find();
            if (matchMode == 4) {
                find = !find;
            }
            matched = find ? 1 : 2;
        }
        return matched;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, and call sites infer T as
        // RuntimeException, so the checked Exception leaves methods that declare no throws clause.
        throw (T) thrown;
    }
}
