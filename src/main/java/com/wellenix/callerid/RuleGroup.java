package com.wellenix.callerid;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class RuleGroup implements Comparable<RuleGroup> {

    static final int ACTION_ALLOW = 1;
    static final int ACTION_BLOCK = 4;
    static final int ACTION_MUTE = 7;

    // Returns the first group whose rules all report 1 (passed), or null.
    static RuleGroup match(Context context, DisplayItem entry, String number,
            RuleGroup... list) {
        CallRule.resetCache();

        // Groups are tried in list order and the first full match wins, so list order sets
        // precedence.
        for (RuleGroup v : list) {
            // A group with no rules keeps result 1 and so matches every call.
            int result = 1;

            for (CallRule r : v.rules) {
                if ((result = r.matches(context, entry, number)) != 1) {
                    break;
                }
            }
            if (result == 1) {
                return v;
            }
        }
        return null;
    }

    static void writeAll(DataOutputStream dos, RuleGroup... g)
            throws IOException {

        // write keeps only the low 8 bits, so group count, line, action and rule count must fit
        // in 0 to 255; 300 would read back as 44.
        dos.write(g.length);

        for (RuleGroup r : g) {
            dos.write(r.line);
            dos.write(r.action);
            dos.write(r.rules.length);

            for (CallRule u : r.rules) {
                dos.writeByte(u.ruleType);
                dos.writeByte(u.matchMode);
                dos.writeLong(u.value);
                dos.writeUTF(u.pattern);
            }
        }
    }

    static RuleGroup[] readAll(DataInputStream dis) throws IOException {

        // read returns -1 at end of stream, and a negative array size throws
        // NegativeArraySizeException.
        final RuleGroup[] g = new RuleGroup[dis.read()];

        for (int i = 0; i < g.length; ++i) {
            g[i] = new RuleGroup(dis);
        }

        return g;
    }

    RuleGroup(int line, int action, CallRule... rules) {

        this.line = line;
        this.action = action;
        // A null rules array becomes empty, which match treats as passing.
        this.rules = rules == null ? new CallRule[0] : rules;
    }

    final int getLine() {
        return line;
    }

    private final int line;

    public final int compareWith(RuleGroup o) {
        return o == null ? 1 : (action - o.action) == 0 ? line - o.line
                : action - o.action;
    }

    final void writeTo(DataOutputStream dos) throws IOException {

        dos.write(line);
        dos.write(action);
        dos.write(rules.length);

        for (CallRule r : rules) {
            dos.writeByte(r.ruleType);
            dos.writeByte(r.matchMode);
            dos.writeLong(r.value);
            dos.writeUTF(r.pattern);
        }
    }

    /* package */final int getAction() {
        return action;
    }

    private final CallRule[] rules;
    private final int action;

    @Override
    public final int compareTo(RuleGroup o) {
        // Sorts by action, then line, both ascending; action 3 against 5 gives -2. Null sorts
        // first.
        return o == null ? 1 : (action - o.action) == 0 ? line - o.line
                : action - o.action;
    }

    /**
     * Reads fields in the order writeTo writes them: line, action, rule count, then each rule.
     */
    RuleGroup(DataInputStream dis) throws IOException {
        line = dis.read();
        action = dis.read();

        final CallRule[] v = new CallRule[dis.read()];

        for (int i = 0; i < v.length; ++i) {
            v[i] = new CallRule(dis);
        }

        rules = v;
    }

}
