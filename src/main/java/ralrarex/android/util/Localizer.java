/*
 * Translates strings using two static lookup tables. table is a plain list of key and value pairs,
 * and indexedTable holds pairs grouped by key length. convertText turns backslashes into ¥, checks
 * the bucket for the text's length, and falls back to a linear scan of table. No translation
 * happens when the language resolves to 0 (Japanese). The language comes from an explicit setting,
 * then PathUtil.languageOverride, then the default Locale, and it is cached after the first
 * lookup. getLanguageDir maps that index to a resource folder name.
 */
package ralrarex.android.util;

import java.util.Locale;
import java.util.Vector;

import ralrarex.common.PathUtil;

public final class Localizer {

	public static String translate(String src) {
		if (Localizer.table != null) {
			for (int i = 0; i < Localizer.table.length; i++) {
				if (src.equals(Localizer.table[i][0])) {
					src = Localizer.table[i][1];
					break;
				}
			}
		}
		return src;
	}

	public static String convertForDisplay(String src) {
		return Localizer.convertText(src, true);
	}

	/**
	 * Backslashes become ¥ first so keys stored in that form match. Text containing a backspace
	 * only has the backspaces stripped and is not translated. Without a tab, the text is tried as
	 * is and then with newlines as <br>. A hit is detected by reference inequality, which relies
	 * on an unchanged string being returned as the same object. Japanese text is not translated.
	 */
	public static String convertText(String src, boolean forDisplay) {
		src = TextUtil.replaceAll(src, "\\", "¥");
		if (src.indexOf(8) != -1) {
			src = TextUtil.replaceAll(src, "\b", "");
		} else if (Localizer.indexedTable != null && !isJapanese()) {
			if (src.contains("\t")) {
				if (!forDisplay) {
					// Tabs become the two-character ¥t so the whole line, tabs included, is looked
					// up as one key. The tabs are restored afterwards.
					src = TextUtil.replaceAll(src, "\t", "¥t");
					src = translateByLength(src);
					src = TextUtil.replaceAll(src, "¥t", "\t");
				} else {
					// For display, each tab-separated piece is translated on its own and the
					// pieces are rejoined with tabs. For example, "A\tB" becomes the translation
					// of A, a tab, then the translation of B.
					String[] strs = TextUtil.split(src, "\t", true);
					src = "";
					for (int i = 0; i < strs.length; i++) {
						if (i != 0) {
							src += "\t";
						}
						src += translateByLength(strs[i]);
					}
				}
			} else {
				String tmp = translateByLength(src);
				if (tmp != src) {
					src = tmp;
				} else {
					// The lookup is retried with newlines as <br> for keys stored that way. For
					// example, "a\nb" is looked up as "a<br>b".
					String withBreaks = TextUtil.replaceAll(src, "\n", "<br>");
					tmp = translateByLength(withBreaks);
					if (tmp != withBreaks) {
						src = tmp;
					}
				}
			}
		}
		return src;
	}

	public static void setTable(String[][] table) {
		Localizer.table = table;
		if (Localizer.table != null) {
			for (int i = 0; i < Localizer.table.length; i++) {
				// Keys and values are rewritten in the caller's array, so the caller sees the ¥
				// form afterwards.
				Localizer.table[i][0] = TextUtil.replaceAll(Localizer.table[i][0], "\\", "¥");
				Localizer.table[i][1] = TextUtil.replaceAll(Localizer.table[i][1], "\\", "¥");
			}
		}
	}

	public static void buildIndex(String[][] table) {
		Localizer.indexedTable = null;
		if (table != null) {
			int maxSize = 0;
			for (int j = 0; j < table.length; j++) {
				if (maxSize < table[j][0].length()) {
					maxSize = table[j][0].length();
				}
			}
			// There is one bucket per key length, from 0 up to the longest key. For example, keys
			// of lengths 3 and 5 give six buckets, and buckets 0, 1, 2 and 4 stay null.
			Vector[] temp = new Vector[maxSize + 1];
			for (int j = 0; j < table.length; j++) {
				int sz = table[j][0].length();
				if (temp[sz] == null) {
					temp[sz] = new Vector();
				}
				temp[sz].add(table[j]);
				if (!Localizer.isJapanese()) {
					// Each row is stored in its bucket by reference, so this rewrite also shows
					// there. Swapping one character for one keeps each key's length, so the row
					// stays in the right bucket.
					table[j][0] = TextUtil.replaceAll(table[j][0], "\\", "¥");
					table[j][1] = TextUtil.replaceAll(table[j][1], "\\", "¥");
				}
			}
			Localizer.indexedTable = new String[temp.length][][];
			for (int j = 0; j < Localizer.indexedTable.length; j++) {
				if (temp[j] != null) {
					Localizer.indexedTable[j] = new String[temp[j].size()][];
					for (int k = 0; k < Localizer.indexedTable[j].length; k++) {
						Localizer.indexedTable[j][k] = (String[]) temp[j].elementAt(k);
					}
				}
			}
		}
	}

	public static boolean isJapanese() {
		return Localizer.detectLanguage() == 0;
	}

	/** 本体記録の言語(0 日本語, 1 それ以外)に切り替える */
	public static void setLanguage(int language) {
		Localizer.language = language;
	}

	public static String getLanguageDir() {
		return Localizer.languageDirs[Localizer.detectLanguage()];
	}

	private static int detectLanguage() {
		// A language already set here, or by setLanguage, is returned as is. Detection below runs
		// only while the value is -1.
		if (Localizer.language != -1) {
			return Localizer.language;
		}
		if (PathUtil.languageOverride == -1) {
			Locale locale = Locale.getDefault();
			// Only Japan or plain Japanese as the default locale gives 0. Any other locale gives
			// 1.
			if (Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale)) {
				Localizer.language = 0;
			} else {
				Localizer.language = 1;
			}
		} else {
			Localizer.language = PathUtil.languageOverride;
		}
		return Localizer.language;
	}

	private static String translateByLength(String src) {
		int length = src.length();
		// A length beyond the longest key, or one with no bucket, returns src itself. convertText
		// detects that case by identity.
		if (Localizer.indexedTable.length <= length || Localizer.indexedTable[length] == null) {
			return src;
		}
		for (int i = 0; i < Localizer.indexedTable[length].length; i++) {
			if (src.equals(Localizer.indexedTable[length][i][0])) {
				return Localizer.indexedTable[length][i][1];
			}
		}
		// With no hit in the bucket, this falls back to the plain table, which returns the same
		// object when nothing matches.
		src = translate(src);
		return src;
	}

	// ////////////////////////////////////////////////////////////////////////
	// static field
	// ///////////////////////////////////////////////////////////////////////

	protected static String[][] table;

	protected static String[][][] indexedTable;

	protected static int language = -1;

	/**
	 * Indexed by language: 0 is Japanese and 1 is any other.
	 */
	protected static final String[] languageDirs = new String[] { "Japanese.lproj", "English.lproj" };

}
