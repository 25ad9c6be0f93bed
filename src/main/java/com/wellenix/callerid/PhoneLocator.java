/*
 * Resolves a phone number to descriptive items by searching two raw resources, cached as byte
 * arrays: a data array of big-endian 16-, 24- and 40-bit fields, and a word array of strings
 * reached through a table of 3-byte pointers. The data array begins with a header; readOffsetAt(i)
 * gives the start of table i, and each lookup reads only its own table. locate first removes a "+"
 * or "00" prefix and searches a digit tree of records. It then tries, in a fixed order, a
 * five-digit prefix, the mobile table, the landline table, the range table and a short-number
 * tree, and each matcher turns any failure into null. lookupItems walks the same tables as a
 * browsable hierarchy, picking a reader from an item's kind and its level or count.
 */
package com.wellenix.callerid;

import android.content.Context;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static; the only shared state is the two weakly cached resource arrays, which
 * every reader obtains through loadData and loadWords.
 */
final class PhoneLocator {

    /**
     * find() is used, so the match need not start at index 0; group 1 is the six digits after a
     * "1" whose first digit is 3, 4, 5, 7 or 8, so "13912345678" yields "391234".
     */
    private static final Pattern MOBILE_PATTERN = Pattern
            .compile("1([34578][0-9]{5})([0-9]{0,4}|$)");

    /**
     * Group 1 is a three-digit area code starting "01" or "02" or a four-digit one starting "03"
     * to "09", and group 5 holds the 5 to 9 digits that follow or is empty at the end:
     * "075512345678" gives "0755" and "12345678".
     */
    private static final Pattern LANDLINE_PATTERN = Pattern
            .compile("((0(1|2)[0-9]{1})|(0[3456789][0-9]{2}))([0-9]{5,9}|$)");

    /**
     * Held weakly so the garbage collector may reclaim the array; loadData rereads the resource
     * whenever get() returns null.
     */
    private static WeakReference<byte[]> dataRef = null;

    /**
     * Cache for the word resource, with the same reload rule as dataRef.
     */
    private static WeakReference<byte[]> wordRef = null;

    /**
     * Header entries are 5 bytes long and start at byte 2: a 2-byte word index, then a 3-byte
     * table offset. Index 3 therefore reads the offset from bytes 19 to 21.
     */
    static int readOffsetAt(byte[] bytes, int index) {
        final int offset = (index * 5) + 4;
        return readMedium(bytes, offset);
    }

    /**
     * Reads one segment record: the byte at offset is skipped, then a 3-byte minCode at +1, a
     * 2-byte maxCode at +4, a 3-byte serial at +6 and a 2-byte word index at +9. Unlike
     * readSegments, it does not follow the next pointer at +11.
     */
    static Segment readSegment(byte[] dataBytes, byte[] wordBytes, int offset)
            throws UnsupportedEncodingException {
        int minCode = readMedium(dataBytes, offset + 1);
        int maxCode = readShort(dataBytes, offset + 4);
        int serial = readMedium(dataBytes, offset + 6);
        int wordIndex = readShort(dataBytes, offset + 9);
        String label = readString(wordBytes, wordIndex, true);
        return new Segment(minCode, maxCode, serial, label);
    }

    /**
     * Returns the number without its leading "+" or "00", or null when neither prefix is present
     * or the input is shorter than 3 chars. "+8613..." gives "8613...", "0086..." gives "86..."
     * and "0755..." gives null.
     */
    private static String stripInternational(String number) {
        String shortnum = null;
        if (number.length() >= 3) {
            char ch = number.charAt(0);
            if (ch == '0') {
                ch = number.charAt(1);
                if (ch == '0') {
                    // starts with "00"
                    shortnum = number.substring(2);
                } else {
                    // starts with "0*"
                }
            } else if (ch == '+') {
                // starts with "+"
                shortnum = number.substring(1);
            } else {
                // starts with something other than "+" and "0"
            }
        }
        return shortnum;
    }

    /**
     * Word index 0 means no string and gives "" without touching the array. Otherwise index*3
     * holds a 3-byte pointer p. With the flag true, the length byte is at p+1 and the text starts
     * at p+2. With the flag false, the lookup first jumps ahead by the value of byte p and reads
     * the second string stored there. Example: if b[p] is 5 and b[p+1] is 3, true reads bytes
     * p+2..p+4, and false reads its length from p+6. Both cases are decoded as UTF-8.
     */
    static String readString(byte[] bytes, int index, boolean utf8)
            throws UnsupportedEncodingException {
        if (index == 0) {
            return "";
        }
        index = readMedium(bytes, index * 3);
        if (!utf8) {
            index += bytes[index] & 0xff;
        }
        int len = bytes[++index] & 0xff;
        return new String(bytes, index + 1, len, "UTF-8");
    }

    /**
     * If the read fails, the null result is wrapped in a WeakReference whose get() is null, so the
     * next call tries the resource again.
     */
    static byte[] loadData(Context context) {
        byte[] bytes = null;
        if (dataRef != null) {
            bytes = dataRef.get();
        }
        if (bytes == null) {
            bytes = readRawResource(context, R.raw.d);
            dataRef = new WeakReference<byte[]>(bytes);
        }
        return bytes;
    }

    /**
     * Sizes the buffer from available() and loops until the buffer is full or read returns -1. If
     * the stream ends early, the trailing bytes stay zero. Any Throwable during the read gives
     * null, and errors on close are ignored.
     */
    private static byte[] readRawResource(Context context, int id) {
        byte[] bytes = null;
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(id);
            bytes = new byte[is.available()];
            int offset = 0, count;
            while (offset < bytes.length
                    && (count = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += count;
            }
        } catch (Throwable t) {
            bytes = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable t) {
                }
            }
        }
        return bytes;
    }

    /**
     * offset points to a 3-byte pointer to a list made of a count byte followed by 6-byte entries.
     * Each entry's byte 0 is unread, bytes 1-2 hold a word index for the title and bytes 3-5 hold
     * the value given to forNumber with the caller's type.
     */
    private static DisplayItem[] loadTypedItems(Context context, int offset,
            int type) throws UnsupportedEncodingException {
        byte[] dataBytes = loadData(context);
        byte[] wordBytes = loadWords(context);
        int pos = readMedium(dataBytes, offset);
        int count = dataBytes[pos++] & 0xff;
        DisplayItem[] items = new DisplayItem[count];
        for (int i = 0; i < count; i++, pos += 6) {
            int index = readShort(dataBytes, pos + 1);
            String title = readString(wordBytes, index, true);
            items[i] = DisplayItem.forNumber(type,
                    readMedium(dataBytes, pos + 3), title);
        }
        return items;
    }

    /**
     * Returns null for an unknown kind, level or count and for any exception, including a null
     * resource array.
     */
    static DisplayItem[] lookupItems(Context context, DisplayItem item) {
        try {
            if (item == null) {
                // A null item gives the top level: byte 1 holds the header count, and entries
                // whose word index is 0 are skipped, so the list can be shorter than that count.
                byte[] dataBytes = loadData(context);
                byte[] wordBytes = loadWords(context);
                int count = dataBytes[1] & 0xff;
                ArrayList<DisplayItem> list = new ArrayList<DisplayItem>(count);
                for (int i = 0; i < count; i++) {
                    int index = readShort(dataBytes, (i * 5) + 2);
                    if (index != 0) {
                        String title = readString(wordBytes, index, true);
                        int offset = readOffsetAt(dataBytes, i);
                        list.add(DisplayItem.forCode(i, offset, title));
                    }
                }
                return list.toArray(new DisplayItem[list.size()]);
            } else if (item.kind == DisplayItem.KIND_SECTION) {
                // Section items dispatch on their level and branch items on their count. Unknown
                // values, and any exception, give null.
                switch (item.getLevel()) {
                case 0:
                    return loadTypedItems(context, item.getPosition(), 7);
                case 1:
                    return loadTableOne(context, item.getPosition());
                case 4:
                    return loadTypedItems(context, item.getPosition(), 5);
                case 5:
                    return loadTypedItems(context, item.getPosition(), 6);
                }
            } else if (item.kind == DisplayItem.KIND_BRANCH) {
                switch (item.getCount()) {
                case 2:
                    return loadTableOne(context, item.getOrder());
                case 5:
                    return loadTableTwo(context, item.getOrder());
                case 6:
                    return loadTableThree(context, item.getOrder());
                case 7:
                    return loadIndexed(context, item.getOrder());
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * limit is the maximum number of items, with 0 or less meaning no cap, and a limit of exactly
     * 1 also selects the short form of every string. Returns null for inputs that have fewer than
     * two digits or that no table matches.
     */
    static DisplayItem[] locate(Context context, String number,
            int limit) {
        DisplayItem[] items = null;
        // Keeps only digits and '+', compacting them in place, so "(0755) 1234-5678" becomes
        // "075512345678".
        char[] buf = number.toCharArray();
        int i = 0;
        for (char c : buf) {
            if ((c >= '0' && c <= '9') || c == '+') {
                buf[i++] = c;
            }
        }
        number = new String(buf, 0, i);
        if (number.length() <= 1) {
            return items;
        }
        boolean extended = (limit != 1);
        byte[] dataBytes = loadData(context);
        byte[] wordBytes = loadWords(context);
        // strip prefix "+" or "00"
        String shortnum = stripInternational(number);
        CallRecord[] records = null;
        if (shortnum != null) {
            records = lookupRecords(dataBytes, wordBytes, shortnum, limit);
            // A miss, or a lone record whose primaryCode is 86, falls through to the domestic
            // matchers; any other record set is the answer.
            if ((records == null)
                    || (records.length == 1 && records[0].primaryCode == 86)) {
                if (records != null) {
                    // When fewer than 4 chars remain, the lone 86 record is returned as it is,
                    // because stripChinaCode would give "" for such a string.
                    if (shortnum.length() < 4) {
                        items = toItems(extended, shortnum, records);
                        return items;
                    } else {
                        // a single record for code 86: drop the country code
                        shortnum = stripChinaCode(shortnum);
                    }
                }
            } else {
                items = toItems(extended, shortnum, records);
                return items;
            }
        } else {
            // Without a "+" or "00" prefix, the filtered number is matched as it is.
            shortnum = number;
        }
        char ch = shortnum.charAt(0);
        int len = shortnum.length();
        // numbers beginning with 17, 12 or 10 may carry a five-digit prefix
        DisplayItem[] prefixItems = null;
        // For a number of 8 or more chars starting "17", "12" or "10", the first five digits are
        // looked up in the range table. Only a rank-1 hit strips them, so the rest, such as the
        // remaining 11 digits of a 16-digit number, is matched on its own. The prefix result is
        // also kept as the last fallback.
        if (ch == '1' && len >= 8) {
            char next = shortnum.charAt(1);
            if (next == '7' || next == '2' || next == '0') {
                prefixItems = matchRange(dataBytes, wordBytes, shortnum.substring(0, 5),
                        extended);
                if (prefixItems != null && prefixItems.length > 0 && prefixItems[0].getRank() == 1) {
                    shortnum = shortnum.substring(5);
                    ch = shortnum.charAt(0);
                    len = shortnum.length();
                    items = prefixItems;
                } else {
                    prefixItems = null;
                }
            }
        }
        // matchMobile's result replaces any prefix result, even when it is null; prefixItems still
        // holds the prefix match for the fallback at the end.
        if (ch == '1' && len >= 7) {
            items = matchMobile(dataBytes, wordBytes, shortnum, extended);
        }
        // A landline hit whose first item has a prefix of at least 3 chars is looked up again in
        // the range table. A range hit takes over the landline segments and is returned at once.
        if (ch == '0' && len >= 3) {
            items = matchLandline(dataBytes, wordBytes, shortnum, limit);
            if (items != null && items.length > 0) {
                String key = items[0].prefix;
                if (key.length() >= 3) {
                    DisplayItem[] sub = matchRange(dataBytes, wordBytes, key,
                            extended);
                    if (sub != null) {
                        Segment[] segs = items[0].segments;
                        for (DisplayItem itm : sub) {
                            itm.segments = segs;
                        }
                        items = sub;
                        return items;
                    }
                }
            }
        }
        if (items == null) {
            // Numbers not starting with '0' that nothing matched go to the range table as a whole.
            if (ch != '0' && len >= 3) {
                items = matchRange(dataBytes, wordBytes, shortnum, extended);
            }
        } else if (ch == '1' && items[0].getIndex() > 0) {
            // refine an indexed match from the range table, keeping its title and rank
            DisplayItem[] sub = matchRange(dataBytes, wordBytes, shortnum,
                    extended);
            if (sub != null && sub.length > 0) {
                sub[0].title = items[0].title;
                sub[0].rank = items[0].rank;
                items = sub;
            }
        }
        // The short-number tree is tried only after every other matcher missed.
        if (items == null && len >= 3) {
            items = matchShort(dataBytes, wordBytes, shortnum, extended);
        }
        if (items == null) {
            items = prefixItems;
        }
        return items;
    }

    /**
     * Builds one item per record and returns null, not an empty array, when records is null or
     * empty.
     */
    private static DisplayItem[] toItems(boolean extended, String shortnum,
            CallRecord... records) {
        DisplayItem[] items = null;
        if (records != null && records.length > 0) {
            items = new DisplayItem[records.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = DisplayItem.fromRecordWithPrefix(extended,
                        shortnum, records[i]);
            }
        }
        return items;
    }

    /**
     * Example "075512345678": 755 is binary-searched in the area index of table 2, whose entry
     * points to a count byte followed by 3-byte pointers to segment chains. The count is capped by
     * a positive limit. A count byte of 0 gives an empty array, while a failed pattern, search or
     * read gives null.
     */
    static DisplayItem[] matchLandline(byte[] dataBytes, byte[] wordBytes,
            String landline, int limit) {
        DisplayItem[] items;
        try {
            int code, pos, i;
            Matcher m = LANDLINE_PATTERN.matcher(landline);
            if (m.find()) {
                landline = m.group(5);
                code = Integer.parseInt(m.group(1));
                i = readOffsetAt(dataBytes, 2);
                i = readLandlineArea(dataBytes, i, code);
                // readLandlineArea gives -1 on a miss, and an offset of 0 is rejected the same
                // way.
                if (i <= 0) {
                    throw new Exception();
                }
                code = (dataBytes[i] & 0xff);
                if (limit > 0 && limit < code) {
                    code = limit;
                }
                items = new DisplayItem[code];
                pos = i + 1;
                boolean full = (limit != 1);
                // The strings at fixed word indices 2 and 5 are passed to every item, in short or
                // full form according to the limit.
                String areacode = readString(wordBytes, 2, full);
                String areaname = readString(wordBytes, 5, full);
                for (i = 0; i < items.length; i++) {
                    Segment[] segs = readSegments(dataBytes, wordBytes,
                            readMedium(dataBytes, pos), full);
                    items[i] = DisplayItem.fromTitledSegments(full,
                            landline, areacode, areaname, segs);
                    pos += 3;
                }

            } else {
                throw new Exception();
            }
        } catch (Throwable t) {
            items = null;
        }
        return items;
    }

    /**
     * Returns all matched {@link Segment}s( at most 3).
     * 
     * @param buf
     *            the data byte[] from where this method will read Segment(s)
     * @param wordBuf
     *            the word byte[] holding the segment titles
     * @param pos
     *            the offset to start reading segments
     * @param title
     *            the display title of each segment in output, true for full
     *            title, otherwise, the short one will be used.
     * @return the matched segments
     */
    static Segment[] readSegments(byte[] buf, byte[] wordBuf, int pos,
            boolean title) throws UnsupportedEncodingException {
        // Follows up to three linked records; a zero pointer or the sentinel ends the chain early,
        // so trailing slots stay null and callers always get an array of length 3.
        Segment[] segs = new Segment[3];
        for (int j = 0; j < segs.length; j++) {
            if (pos <= 0) {
                break;
            }
            int minCode = readMedium(buf, pos + 1);
            // A minCode of 0xFFFFFF marks the end of the chain, as does a pointer of zero.
            if (minCode == 0xFFffFF) {
                break;
            }
            int maxCode = readShort(buf, pos + 4);
            int serial = readMedium(buf, pos + 6);
            int kwd = readShort(buf, pos + 9);
            String label = readString(wordBuf, kwd, title);
            segs[j] = new Segment(minCode, maxCode, serial, label);
            // The 3-byte pointer at +11 links to the next segment record.
            pos = readMedium(buf, pos + 11);
        }
        return segs;
    }

    /**
     * Binary search over 5-byte entries (2-byte key, 3-byte pointer) that follow a 2-byte count;
     * the keys must be ascending. Returns the pointer of the matching key or -1.
     */
    static int readLandlineArea(byte[] dataBytes, int offset, int number) {
        int count = readShort(dataBytes, offset);
        offset += 2;
        int low = 0, high = count - 1;
        while (low <= high) {
            int curr = (low + high) >>> 1;
            int pos = offset + (curr * 5);
            int num = readShort(dataBytes, pos);
            if (num < number) {
                low = curr + 1;
            } else if (number < num) {
                high = curr - 1;
            } else {
                return readMedium(dataBytes, pos + 2);
            }
        }
        return -1;
    }

    /**
     * Example "13912345678": group 1 "391234" gives code 39, which selects a 3-byte pointer in
     * table 3, and range 1234, which is binary-searched there. Any exception leaves items null.
     */
    static DisplayItem[] matchMobile(byte[] dataBytes, byte[] wordBytes,
            String mobile, boolean full) {
        DisplayItem[] items = null;
        try {
            Matcher m = MOBILE_PATTERN.matcher(mobile);
            int range, code;
            if (m.find()) {
                range = Integer.parseInt(m.group(1));
                code = range / 10000;
                range = range % 10000;
                int i = readOffsetAt(dataBytes, 3);
                i = readMedium(dataBytes, i + (code * 3));
                i = readMobileRange(dataBytes, i, range);
                if (i < 0) {
                    throw new Exception();
                }
                // The flag is 1 only when the six digits are "380013", that is, code 38 and range
                // 13.
                int flag = range == 13 && code == 38 ? 1 : 0;
                // One 16-bit field packs two word indices: the top 4 bits and the low 12 bits, so
                // 0x2ABC gives 2 and 0xABC.
                int words = readShort(dataBytes, i + 2);
                int kwd = words >>> 12;
                String province = readString(wordBytes, kwd, full);
                String district = readString(wordBytes, words & 0xFFF, full);
                // The 3-byte pointer at +4 is the head of the entry's segment chain.
                range = readMedium(dataBytes, i + 4);
                Segment[] segs = readSegments(dataBytes, wordBytes, range, full);
                items = new DisplayItem[] { DisplayItem.fromSegments(flag,
                        mobile, kwd, province, district, segs) };
            } else {
                throw new Exception();
            }
        } catch (Throwable t) {
        }
        return items;
    }

    /**
     * @param dataBytes
     *            the input data byte[]
     * @param offset
     *            the start of a binary search table in the mobile table
     * @param number
     *            the tail 4 digits number of a mobile number
     * @return the offset of the serial of the input <code>number</code>
     */
    static int readMobileRange(byte[] dataBytes, int offset, int number) {
        // Entries are 7 bytes: a 2-byte key, the packed word indices at +2 and a chain pointer at
        // +4. The method returns the entry's start rather than a field, and matchMobile reads the
        // fields relative to it.
        int count = readShort(dataBytes, offset);
        offset += 2;
        int low = 0, high = count - 1;
        while (low <= high) {
            int curr = (low + high) >>> 1;
            int pos = offset + (curr * 7);
            int num = readShort(dataBytes, pos);
            if (num < number) {
                low = curr + 1;
            } else if (number < num) {
                high = curr - 1;
            } else {
                return pos;
            }
        }
        return -1;
    }

    /**
     * Returns the byte as an unsigned value from 0 to 255.
     */
    static char readChar(byte[] datBytes, int offset) {
        return (char) (datBytes[offset] & 0xff);
    }

    /**
     * A record is 15 bytes: two 2-byte codes, three 2-byte word indices, a kind byte at +10 and
     * two more word indices at +11 and +13. longKeyword chooses which of the two stored strings
     * each index yields.
     */
    private static CallRecord readRecord(byte[] dataBytes, byte[] wordBytes,
            int offset, boolean longKeyword) throws UnsupportedEncodingException {
        CallRecord record = new CallRecord();
        record.primaryCode = readShort(dataBytes, offset);
        record.secondaryCode = readShort(dataBytes, offset + 2);
        int keyWordIndex = readShort(dataBytes, offset + 4);
        record.area = readString(wordBytes, keyWordIndex, longKeyword);
        keyWordIndex = readShort(dataBytes, offset + 6);
        record.province = readString(wordBytes, keyWordIndex, longKeyword);
        keyWordIndex = readShort(dataBytes, offset + 8);
        record.country = readString(wordBytes, keyWordIndex, longKeyword);
        record.kind = dataBytes[offset + 10] & 0xff;
        keyWordIndex = readShort(dataBytes, offset + 11);
        record.prefix = readString(wordBytes, keyWordIndex, longKeyword);
        keyWordIndex = readShort(dataBytes, offset + 13);
        record.number = readString(wordBytes, keyWordIndex, longKeyword);

        return record;
    }

    /**
     * Uses the same filter as the start of locate: only digits and '+' are kept.
     */
    private static String digitsOnly(String phone) {
        char[] buf = phone.toCharArray();
        int i = 0;
        for (char c : buf) {
            if ((c >= '0' && c <= '9') || c == '+') {
                buf[i++] = c;
            }
        }
        return new String(buf, 0, i);
    }

    /**
     * Same caching scheme as loadData, applied to the word resource.
     */
    static byte[] loadWords(Context context) {
        byte[] bytes = null;
        if (wordRef != null) {
            bytes = wordRef.get();
        }
        if (bytes == null) {
            bytes = readRawResource(context, R.raw.t);
            wordRef = new WeakReference<byte[]>(bytes);
        }
        return bytes;
    }

    /**
     * order points to a 2-byte count followed by that many 3-byte record pointers; records are
     * always read with long strings.
     */
    private static DisplayItem[] loadIndexed(Context context, int order)
            throws UnsupportedEncodingException {
        byte[] dataBytes = loadData(context);
        byte[] wordBytes = loadWords(context);
        int count = readShort(dataBytes, order);
        DisplayItem[] items = new DisplayItem[count];
        for (int i = 0; i < count; i++) {
            int offset = readMedium(dataBytes, order + 2 + i * 3);
            CallRecord record = readRecord(dataBytes, wordBytes, offset, true);
            items[i] = DisplayItem.fromRecord(record);
        }
        return items;
    }

    /**
     * Unknown levels give null.
     */
    private static DisplayItem[] loadByLevel(Context context, DisplayItem item)
            throws UnsupportedEncodingException {
        DisplayItem[] rets = null;
        // Same dispatch as the KIND_SECTION case of lookupItems.
        switch (item.getLevel()) {
        case 0:
            rets = loadTypedItems(context, item.getPosition(), 7);
            break;
        case 1:
            rets = loadTableOne(context, item.getPosition());
            break;
        case 4:
            rets = loadTypedItems(context, item.getPosition(), 5);
            break;
        case 5:
            rets = loadTypedItems(context, item.getPosition(), 6);
            break;
        }
        return rets;
    }

    /**
     * Builds the same top-level list as the null-item branch of lookupItems.
     */
    private static DisplayItem[] loadAllIndex(Context context)
            throws UnsupportedEncodingException {
        byte[] dataBytes = loadData(context);
        byte[] wordBytes = loadWords(context);
        int i, j, count = dataBytes[1] & 0xff;
        ArrayList<DisplayItem> list = new ArrayList<DisplayItem>(count);
        for (i = 0; i < count; i++) {
            j = readShort(dataBytes, (i * 5) + 2);
            if (j != 0) {
                String title = readString(wordBytes, j, true);
                j = readOffsetAt(dataBytes, i);
                list.add(DisplayItem.forCode(i, j, title));
            }
        }
        return list.toArray(new DisplayItem[list.size()]);
    }

    /**
     * The count is a single byte at offset, and the 3-byte segment pointers begin 14 bytes later.
     * Each pointer is passed on with its segment.
     */
    private static DisplayItem[] loadTableOne(Context context, int offset)
            throws UnsupportedEncodingException {
        byte[] dataBytes = loadData(context);
        byte[] wordBytes = loadWords(context);
        int count = dataBytes[offset] & 0xff;
        DisplayItem[] items = new DisplayItem[count];
        offset += 14;
        for (int i = 0; i < count; i++, offset += 3) {
            int pos = readMedium(dataBytes, offset);
            Segment seg = readSegment(dataBytes, wordBytes, pos);
            items[i] = DisplayItem.fromSegment(pos, seg);
        }
        return items;
    }

    /**
     * Each entry holds a 40-bit number at +0, shown in decimal as the title, a rank byte at +6 and
     * a word index at +9; bytes +5, +7 and +8 are not read.
     */
    private static DisplayItem[] loadTableTwo(Context context, int offset)
            throws UnsupportedEncodingException {
        byte[] dataBytes = loadData(context);
        byte[] wordBytes = loadWords(context);
        int count = readShort(dataBytes, offset);
        DisplayItem[] items = new DisplayItem[count];

        offset += 2;
        for (int i = 0; i < count; i++, offset += 3) {
            final int pos = readMedium(dataBytes, offset);
            final String title = Long.toString(readLong(dataBytes, pos));
            final int rank = dataBytes[pos + 6] & 0xff;
            final int kwd = readShort(dataBytes, pos + 9);
            final String name = readString(wordBytes, kwd, true);
            items[i] = DisplayItem.fromLabel(title, rank, name);
        }
        return items;
    }

    /**
     * A count byte is followed by 3-byte pointers starting at offset+1. The flag byte at +2 serves
     * both as a word index for the label and as the flag value.
     */
    private static DisplayItem[] loadTableThree(Context context, int offset)
            throws UnsupportedEncodingException {
        byte[] dataBytes = loadData(context);
        byte[] wordBytes = loadWords(context);
        int count = dataBytes[offset] & 0xff;
        DisplayItem[] items = new DisplayItem[count];

        for (int i = 0; i < count; i++, offset += 3) {
            final int pos = readMedium(dataBytes, offset + 1);
            final String title = Integer.toString(readShort(dataBytes, pos));
            final int flag = dataBytes[pos + 2] & 0xff;
            final String label = readString(wordBytes, flag, true);
            int kwd = readShort(dataBytes, pos + 3);
            final String content = readString(wordBytes, kwd, true);
            kwd = readShort(dataBytes, pos + 5);
            String extra = readString(wordBytes, kwd, true);
            items[i] = DisplayItem.fromTitledText(true, title, flag, label,
                    content, extra);
        }
        return items;
    }

    /**
     * Long.parseLong throws on a '+' or on more than 19 digits, and the catch turns this into
     * null. Keys are 40 bits, at most 1099511627775, so numbers above that never match.
     */
    static DisplayItem[] matchRange(byte[] dataBytes, byte[] wordBytes,
            String number, boolean extended) {
        DisplayItem[] items = null;
        try {
            if (number.length() < 3) {
                throw new Exception();
            }
            long code = Long.parseLong(number);
            int i = readOffsetAt(dataBytes, 4);
            // Table 4's 2-byte entry count is 3 bytes past its header offset.
            i = readSmallSwitchboardIndex(dataBytes, i + 3, code);
            if (i <= 0) {
                throw new Exception();
            }
            int type = dataBytes[i + 5] & 0xff;
            int rank = dataBytes[i + 6] & 0xff;
            int kwd = readShort(dataBytes, i + 7);
            String province = readString(wordBytes, kwd, extended);
            kwd = readShort(dataBytes, i + 9);
            String district = readString(wordBytes, kwd, extended);
            items = new DisplayItem[] { DisplayItem.fromText(extended,
                    number, type, rank, province, district) };
        } catch (Throwable t) {
            items = null;
        }
        return items;
    }

    static int readSmallSwitchboardIndex(byte[] dataBytes, int offset,
            long number) {
        // Returns the start of the matching entry or -1; an empty table (count 0) skips the loop.
        int count = readShort(dataBytes, offset);
        offset += 2;
        int low = 0, high = count - 1, curr, pos;
        long num;
        while (low <= high) {
            curr = (low + high) >>> 1;
            // Entries are 11 bytes each: a 40-bit key followed by type, rank and two word indices.
            // The keys must be sorted ascending.
            pos = offset + (curr * 11);
            num = readLong(dataBytes, pos);
            if (num < number) {
                low = curr + 1;
            } else if (number < num) {
                high = curr - 1;
            } else {
                return pos;
            }
        }
        return -1;
    }

    /**
     * Walks a digit tree from the root whose pointer is 3 bytes into table 0. A node has a 2-byte
     * child flag, a 2-byte record count and ten 3-byte child pointers from +4. i and key remember
     * the deepest node with records and its depth.
     */
    static CallRecord[] lookupRecords(byte[] dataBytes, byte[] wordBytes,
            String shortnum, int limit) {
        try {
            int pos, i, area = readMedium(dataBytes, readOffsetAt(dataBytes, 0) + 3);
            int key, count = shortnum.length();
            for (pos = 0, i = 0, key = 0; pos < count; pos++) {
                // The walk stops at a missing node or at one whose child flag is zero.
                if (area == 0 || readShort(dataBytes, area) == 0) {
                    break;
                }
                area = readMedium(dataBytes, area + 4 + (3 * (shortnum.charAt(pos) - '0')));
                if (area != 0 && readShort(dataBytes, area + 2) > 0) {
                    i = area;
                    key = pos + 1;
                }
            }
            // Falling off the tree through a null child returns to the deepest node that had
            // records.
            if (area == 0) {
                area = i;
                pos = key;
            }
            if (area <= 0) {
                throw new Exception();
            }

            CallRecord[] records = null;
            count = readShort(dataBytes, area + 2);
            // A final node with no records falls back to that deepest earlier node, if one exists.
            if (count == 0 && i != area && i != 0) {
                // partial match only
                count = readShort(dataBytes, i + 2);
                area = i;
                pos = key;
            }
            if (count <= 0) {
                throw new Exception();
            }
            boolean longKeyword = limit != 1;
            if (limit <= 0 || limit >= count) {
                limit = count;
            }
            // Record pointers follow the ten child pointers (4 + 30 = 34) when the node has
            // children, and follow the 4-byte header otherwise.
            i = area + ((readShort(dataBytes, area) > 0) ? 34 : 4);
            // pref holds the digits used to reach the chosen node; if that node is reached through
            // '8' and '6', every record's note is "86".
            String pref = shortnum.substring(0, pos);
            records = new CallRecord[limit];
            for (key = 0; key < limit; key++, i += 3) {
                area = readMedium(dataBytes, i);
                records[key] = readRecord(dataBytes, wordBytes, area, longKeyword);
                records[key].note = pref;
            }
            return records;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the byte as an unsigned value from 0 to 255.
     */
    static int readUnsignedByte(byte[] bytes, int index) {
        return bytes[index] & 0xff;
    }

    /**
     * Input shorter than 4 chars, or not starting with "86", gives "".
     */
    private static String stripChinaCode(String inum) {
        char[] buf = inum.toCharArray();
        int i = buf.length;
        if (i >= 4) {
            // Example: "8613912345678" gives "13912345678", and "86755..." gives "0755...".
            if (buf[0] == '8' && buf[1] == '6') {
                // this is an alignment of number (86)number
                int j = 2;
                if (buf[2] != '1' || buf[3] == '0') {
                    // not a mobile number, (860)1xxxx
                    // or not a normal phone number, (861)0xxxx
                    // keep a leading "0" in front of the rest
                    buf[1] = '0';
                    j = 1;
                }
                // j is 2 for "861" followed by a digit other than '0', and 1 otherwise; in that
                // case the overwritten '6' becomes the leading "0", so "86101234" gives "0101234".
                inum = new String(buf, j, i - j);
            } else {
                // this is NOT an alignment of number (86)number
                inum = "";
            }
        } else {
            inum = "";
        }
        return inum;
    }

    /**
     * Unknown counts give null; case 7 is last, so it needs no break.
     */
    private static DisplayItem[] loadByKind(Context context, DisplayItem item)
            throws UnsupportedEncodingException {
        DisplayItem[] rets = null;
        // Same dispatch as the KIND_BRANCH case of lookupItems.
        switch (item.getCount()) {
        case 2:
            rets = loadTableOne(context, item.getOrder());
            break;
        case 5:
            rets = loadTableTwo(context, item.getOrder());
            break;
        case 6:
            rets = loadTableThree(context, item.getOrder());
            break;
        case 7:
            rets = loadIndexed(context, item.getOrder());
        }
        return rets;
    }

    /**
     * Walks a second digit tree from 3 bytes into table 5. A node's 3-byte entry pointer is at +0,
     * a nonzero byte at +3 means it has children, and its child pointers start at +4. key tracks
     * the deepest node with an entry.
     */
    static DisplayItem[] matchShort(byte[] dataBytes, byte[] wordBytes,
            String shortnum, boolean longTitle) {
        DisplayItem[] items = null;
        try {
            if (shortnum.length() < 3) {
                throw new Exception();
            }
            int area = readMedium(dataBytes, readOffsetAt(dataBytes, 5) + 3);
            // walk the digit tree
            int i, key, count = shortnum.length();
            for (i = 0, key = 0; i < count; i++) {
                if (area == 0 || dataBytes[area + 3] == 0) {
                    break;
                }
                area = readMedium(dataBytes, area + 4 + (3 * (shortnum.charAt(i) - '0')));
                if (area != 0 && readMedium(dataBytes, area) > 0) {
                    key = area;
                }
            }

            // Falling off the tree returns to the deepest node that had an entry.
            if (area == 0) {
                area = key;
            }
            if (area <= 0) {
                throw new Exception();
            }

            int entry = readMedium(dataBytes, area);
            // A final node with no entry falls back to the deepest earlier node that has one.
            if (entry == 0 && key != area && key != 0) {
                entry = readMedium(dataBytes, key);
            }
            if (entry <= 0) {
                throw new Exception();
            }

            // i is reused here: the entry's byte at +2 is both a word index and the value passed
            // as the item's type.
            i = dataBytes[entry + 2] & 0xff;
            int index = readShort(dataBytes, entry + 3);
            int tail = readShort(dataBytes, entry + 5);
            String province = readString(wordBytes, i, longTitle);
            String areaName = readString(wordBytes, index, longTitle);
            String district = readString(wordBytes, tail, longTitle);
            items = new DisplayItem[] { DisplayItem.fromTitledText(longTitle,
                    shortnum, i, province, areaName, district) };
            return items;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Big-endian unsigned 16-bit value; the mask removes the sign extension of the first byte, so
     * 0xFF 0x01 gives 65281.
     */
    static int readShort(byte[] bytes, int index) {
        int v = (bytes[index] << 8) | (bytes[index + 1] & 0xff);
        return v & 0xffFF;
    }

    /**
     * Big-endian unsigned 24-bit value from 0 to 16777215; 0xFFFFFF serves as the end sentinel in
     * readSegments.
     */
    static int readMedium(byte[] bytes, int index) {
        return ((bytes[index++] & 0xff) << 16)
                | ((bytes[index++] & 0xff) << 8) | (bytes[index] & 0xff);
    }

    /**
     * The first byte is not masked, so its sign carries into the signed 32-bit result.
     */
    static int readInt(byte[] bytes, int index) {
        return (bytes[index++] << 24) | ((bytes[index++] & 0xff) << 16)
                | ((bytes[index++] & 0xff) << 8) | (bytes[index] & 0xff);
    }

    // 40-bit big-endian value: the first byte is the highest
    static long readLong(byte[] bytes, int index) {
        // The low four bytes are combined in int arithmetic, so a high bit in bytes[index+1] makes
        // v negative. The 0xffFFffFFL mask restores it: bytes 00 80 00 00 01 give 2147483649.
        long v = (bytes[index + 1] << 24) | ((bytes[index + 2] & 0xff) << 16)
                | ((bytes[index + 3] & 0xff) << 8) | (bytes[index + 4] & 0xff);
        return (v & 0xffFFffFFL) | ((bytes[index] & 0xffL) << 32);
    }
}
