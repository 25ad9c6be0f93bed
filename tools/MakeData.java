import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes res/raw/d (the number tables) and res/raw/t (the words) that PhoneLocator reads, from the
 * small list of entries below; ../shared/data-format.md sets out the layout.
 * Run from the project's root: java tools/MakeData.java res/raw
 */
public class MakeData {

	static final byte[] d = new byte[1 << 16];
	static int pos = 32;
	static final List<String[]> words = new ArrayList<>();

	static int word(String full, String shortForm) {
		for (int i = 1; i < words.size(); i++) {
			if (words.get(i)[0].equals(full)) {
				return i;
			}
		}
		words.add(new String[] { full, shortForm });
		return words.size() - 1;
	}

	static int word(String full) {
		return word(full, full);
	}

	static void put(int at, long value, int size) {
		for (int i = size - 1; i >= 0; i--, value >>= 8) {
			d[at + i] = (byte) value;
		}
	}

	static int emit(long value, int size) {
		put(pos, value, size);
		pos += size;
		return pos - size;
	}

	/** A tree node or chain segment with room for its children's pointers. */
	static int segment(int children, int division, int area, int zip, int title, int next) {
		int at = emit(children, 1);
		emit(division, 3);
		emit(area, 2);
		emit(zip, 3);
		emit(title, 2);
		emit(next, 3);
		pos += 3 * children;
		return at;
	}

	/** A book list: [count 1] then [unused 1][title word 2][value 3] rows. */
	static int list(int[][] rows) {
		int at = emit(rows.length, 1);
		for (int[] row : rows) {
			emit(0, 1);
			emit(row[0], 2);
			emit(row[1], 3);
		}
		return at;
	}

	static int pointers(int countSize, int... targets) {
		int at = emit(targets.length, countSize);
		for (int target : targets) {
			emit(target, 3);
		}
		return at;
	}

	static int country(int code, String idd, String ndd, String digits, String region, String name) {
		int at = emit(code, 2);
		emit(0xFFFF, 2);
		emit(word(idd), 2);
		emit(word(ndd), 2);
		emit(word(digits), 2);
		emit(1, 1);
		emit(word(region), 2);
		emit(word(name), 2);
		return at;
	}

	/** Country-code trie node: [child flag 2][record count 2][10 children 3 each][records 3 each]. */
	static int codeNode(int[] children, int... records) {
		int at = emit(children == null ? 0 : 1, 2);
		emit(records.length, 2);
		for (int i = 0; children != null && i < 10; i++) {
			emit(children[i], 3);
		}
		for (int record : records) {
			emit(record, 3);
		}
		return at;
	}

	/** Short-number trie node: [entry 3][child flag 1][10 children 3 each]. */
	static int shortNode(int entry, int[] children) {
		int at = emit(entry, 3);
		emit(children == null ? 0 : 1, 1);
		for (int i = 0; children != null && i < 10; i++) {
			emit(children[i], 3);
		}
		return at;
	}

	static int[] child(int digit, int node, int[] children) {
		int[] c = children == null ? new int[10] : children;
		c[digit] = node;
		return c;
	}

	public static void main(String[] args) throws IOException {
		words.add(new String[] { "", "" });
		// Carrier words must stay below 16 (the mobile rows keep them in 4 bits); 2 and 5 are
		// the two labels of every landline row.
		int mobile = word("China Mobile", "CMCC");
		int telecom = word("China Telecom", "CT");
		int unicom = word("China Unicom", "CU");
		int gsm = word("GSM");
		word("Fixed line", "Fixed");
		int wcdma = word("WCDMA");

		// Region tree (entry 1): division code, area code without 0, zip.
		int root = segment(3, 100000, 0xFFFF, 0xFFFFFF, word("China", "CN"), 0);
		int beijing = segment(0, 110000, 10, 100000, word("Beijing Municipality", "Beijing"), 0);
		int shanghai = segment(0, 310000, 21, 200000, word("Shanghai Municipality", "Shanghai"), 0);
		int guangdong = segment(2, 440000, 0xFFFF, 0xFFFFFF, word("Guangdong Province", "Guangdong"), 0);
		int guangzhou = segment(0, 440100, 20, 510000, word("Guangzhou City", "Guangzhou"), guangdong);
		int shenzhen = segment(0, 440300, 755, 518000, word("Shenzhen City", "Shenzhen"), guangdong);
		put(root + 14, beijing, 3);
		put(root + 17, shanghai, 3);
		put(root + 20, guangdong, 3);
		put(guangdong + 14, guangzhou, 3);
		put(guangdong + 17, shenzhen, 3);

		// Country codes (entry 0): records, the trie and the book's lists by region.
		int us = country(1, "011", "1", "10", "North America", "United States");
		int ca = country(1, "011", "1", "10", "North America", "Canada");
		int uk = country(44, "00", "0", "10", "Europe", "United Kingdom");
		int hk = country(852, "001", "", "8", "Asia", "Hong Kong");
		int cn = country(86, "00", "0", "11", "Asia", "China");
		int n44 = codeNode(child(4, codeNode(null, uk), null));
		int n85 = codeNode(child(2, codeNode(null, hk), null));
		int n8 = codeNode(child(6, codeNode(null, cn), child(5, n85, null)));
		int codeRoot = codeNode(child(8, n8, child(4, n44, child(1, codeNode(null, us, ca), null))));
		int codeList = list(new int[][] { { word("North America"), pointers(2, us, ca) },
				{ word("Europe"), pointers(2, uk) }, { word("Asia"), pointers(2, hk, cn) } });
		int entry0 = emit(codeList, 3);
		emit(codeRoot, 3);

		// Landline areas (entry 2), sorted by area code.
		int[][] areas = { { 10, beijing }, { 20, guangzhou }, { 21, shanghai }, { 755, shenzhen } };
		int[] chains = new int[areas.length];
		for (int i = 0; i < areas.length; i++) {
			chains[i] = pointers(1, areas[i][1]);
		}
		int entry2 = emit(areas.length, 2);
		for (int i = 0; i < areas.length; i++) {
			emit(areas[i][0], 2);
			emit(chains[i], 3);
		}

		// Mobile sections (entry 3): 1 + two digits + four digits, sorted within each section.
		int empty = emit(0, 2);
		int s38 = emit(2, 2);
		emit(13, 2);
		emit(mobile << 12 | gsm, 2);
		emit(beijing, 3);
		emit(1234, 2);
		emit(mobile << 12 | gsm, 2);
		emit(shenzhen, 3);
		int s39 = emit(1, 2);
		emit(1000, 2);
		emit(mobile << 12 | gsm, 2);
		emit(guangzhou, 3);
		int s86 = emit(1, 2);
		emit(1234, 2);
		emit(unicom << 12 | wcdma, 2);
		emit(shanghai, 3);
		int entry3 = pos;
		for (int i = 0; i < 100; i++) {
			emit(i == 38 ? s38 : i == 39 ? s39 : i == 86 ? s86 : empty, 3);
		}

		// Ranges (entry 4): service numbers and dialing prefixes (rank 1), sorted by key.
		int carrier = word("Carrier"), bank = word("Bank"), prefix = word("IP dialing");
		Object[][] ranges = { { 10000L, 1, 0, carrier, telecom }, { 10010L, 1, 0, carrier, unicom },
				{ 10086L, 1, 0, carrier, mobile }, { 17911L, 3, 1, prefix, word("China Unicom IP", "CU IP") },
				{ 17951L, 3, 1, prefix, word("China Mobile IP", "CMCC IP") },
				{ 95555L, 2, 0, bank, word("China Merchants Bank", "CMB") },
				{ 95588L, 2, 0, bank, word("Industrial and Commercial Bank", "ICBC") },
				{ 13800138000L, 1, 0, carrier, word("China Mobile test line", "CMCC test") } };
		int entry4 = emit(0, 3);
		emit(ranges.length, 2);
		int[] rangeRows = new int[ranges.length];
		for (int i = 0; i < ranges.length; i++) {
			rangeRows[i] = emit((Long) ranges[i][0], 5);
			for (int j = 1; j < 5; j++) {
				emit((Integer) ranges[i][j], j < 3 ? 1 : 2);
			}
		}
		put(entry4, list(new int[][] {
				{ word("Carriers"), pointers(2, rangeRows[0], rangeRows[1], rangeRows[2], rangeRows[7]) },
				{ word("Banks"), pointers(2, rangeRows[5], rangeRows[6]) },
				{ word("Dialing prefixes"), pointers(2, rangeRows[3], rangeRows[4]) } }), 3);

		// Short numbers (entry 5): [number 2][word 1][word 2][word 2] and their digit trie.
		int emergency = word("Emergency"), service = word("Service"), free = word("Free call");
		int[][] shorts = { { 110, emergency, word("Police"), free }, { 119, emergency, word("Fire"), free },
				{ 120, emergency, word("Ambulance"), free }, { 114, service, word("Directory enquiries"), word("Local rate") } };
		int[] entries = new int[shorts.length];
		for (int i = 0; i < shorts.length; i++) {
			entries[i] = emit(shorts[i][0], 2);
			emit(shorts[i][1], 1);
			emit(shorts[i][2], 2);
			emit(shorts[i][3], 2);
		}
		int[] c11 = child(0, shortNode(entries[0], null), null);
		child(9, shortNode(entries[1], null), c11);
		child(4, shortNode(entries[3], null), c11);
		int n12 = shortNode(0, child(0, shortNode(entries[2], null), null));
		int n1 = shortNode(0, child(2, n12, child(1, shortNode(0, c11), null)));
		int shortRoot = shortNode(0, child(1, n1, null));
		int shortList = list(new int[][] { { emergency, pointers(1, entries[0], entries[1], entries[2]) },
				{ service, pointers(1, entries[3]) } });
		int entry5 = emit(shortList, 3);
		emit(shortRoot, 3);

		// Header: the count at byte 1, then [title word 2][block 3] an entry; title 0 hides it.
		int[][] header = { { word("Country codes"), entry0 }, { word("Regions"), root }, { 0, entry2 },
				{ 0, entry3 }, { word("Service numbers"), entry4 }, { word("Short numbers"), entry5 } };
		d[0] = 1;
		d[1] = (byte) header.length;
		for (int i = 0; i < header.length; i++) {
			put(2 + i * 5, header[i][0], 2);
			put(4 + i * 5, header[i][1], 3);
		}
		try (FileOutputStream out = new FileOutputStream(args[0] + "/d")) {
			out.write(d, 0, pos);
		}

		// Words: a 3-byte pointer an index, then [skip 1][full length 1][full][short length 1][short].
		java.util.Arrays.fill(d, (byte) 0);
		pos = 3 * words.size();
		for (int i = 1; i < words.size(); i++) {
			put(3 * i, pos, 3);
			byte[] full = words.get(i)[0].getBytes(StandardCharsets.UTF_8);
			byte[] brief = words.get(i)[1].getBytes(StandardCharsets.UTF_8);
			emit(1 + full.length, 1);
			emit(full.length, 1);
			System.arraycopy(full, 0, d, pos, full.length);
			pos += full.length;
			emit(brief.length, 1);
			System.arraycopy(brief, 0, d, pos, brief.length);
			pos += brief.length;
		}
		try (FileOutputStream out = new FileOutputStream(args[0] + "/t")) {
			out.write(d, 0, pos);
		}
	}
}
