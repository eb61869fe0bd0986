package ralrarex.android.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * テキストユーティリティー
 *
 */
public final class TextUtil {

	/**
	 * テキストに対して左側から指定されたキャラクターの羅列を付加する。
	 *
	 * @param text
	 *            テキスト
	 * @param length
	 *            文字列の長さ
	 * @param code
	 *            キャラクター
	 * @return キャラクターの羅列が付加されたテキスト
	 */
	public static String padLeft(String text, int length, char code) {
		String paddingText = "";
		String codeStr = "" + code;
		// Width is the code's byte length in the default charset, so length counts bytes. A
		// multibyte code can overshoot length.
		int codeLength = codeStr.getBytes().length;

		// If text already has length bytes or more, no padding is added.
		for(int i = text.getBytes().length; i < length; i += codeLength) {
			paddingText += code;
		}
		return paddingText + text;
	}

	public static String fillTemplate(String text, String line) {
		int count = 0;

		for(String part : split(line, "\t", false)) {
			// Placeholders are numbered from <0> in tab-column order. Empty columns still use up a
			// number.
			text = replaceAll(text, "<" + count + ">", Localizer.convertText(part, false));
			count++;
		}
		return text;
	}

	/**
	 * テキストを置き換える。
	 *
	 * @param text
	 *            元になるテキスト
	 * @param match
	 *            マッチするテキスト
	 * @param change
	 *            変換の為のテキスト
	 * @return 置換済みのテキスト
	 */
	public static String replaceAll(String text, String match, String change) {
		int from = 0;
		for(; ; ) {
			// The search goes on after the inserted change, so a change that contains match is
			// not searched again; an empty match loops forever.
			int index = text.indexOf(match, from);

			if(index == -1)
				break;

			text = text.substring(0, index) + change + text.substring(index + match.length());
			from = index + change.length();
		}
		return text;
	}

	public static String decodeText(byte[] data) {
		String charsetName = detectCharset(data);

		//
		// null の場合は既定の文字コードのものとして扱う。
		//

		if(charsetName != null) {
			try {
				return new String(data, charsetName);
			} catch(Exception e) {
				// 文字コード特定エラー
			}
		}
		// Falls back to the platform default charset when no charset is detected or its name is
		// not supported.
		return new String(data);
	}

	/**
	 * テキストを分割する。
	 *
	 * @param text
	 *            テキスト
	 * @param delim
	 *            デリミタ
	 * @param trim
	 *            デリミタで区切られたテキストをトリムするか
	 * @return 分割済みテキスト
	 */
	public static String[] split(String text, String delim, boolean trim) {
		// Null or empty text gives an empty array. Any other text gives one more part than there
		// are delimiters, so "a,," gives "a", "", "".
		if(text == null || text.length() == 0) {
			return new String[0];
		}
		GrowableList<String> ret = new GrowableList<String>();
		int index = 0;

		for(; ; ) {
			int index2 = text.indexOf(delim, index);
			String part;

			if(index2 == -1) {
				part = "" + text.substring(index);
			} else {
				part = "" + text.substring(index, index2);
				index = index2 + delim.length();
			}
			if(trim) {
				part = part.trim();
			}
			ret.add(part);
			if(index2 == -1) {
				break;
			}
		}
		String[] arr = new String[ret.size];

		for(int i = 0; i < arr.length; i++) {
			arr[i] = (String) ret.elements[i];
		}
		return arr;
	}

	public static String[] split(String text, String delim) {
		return split(text, delim, true);
	}

	public static String[] readLines(ResourceArchive resArc, String resPath) throws IOException {
		InputStream in = null;

		try {
			in = resArc.open(resPath);

			if(in == null) {
				return null;
			}
			byte[] data = StreamIO.readAll(in);
			// Decoded with the default charset. A trailing newline yields a final empty line, and
			// with CRLF endings each line keeps its "\r".
			return split(new String(data), "\n", false);
		} finally {
			if(in != null) {
				in.close();
			}
		}
	}

	// 文字コードを判定する

	private static String detectCharset(byte[] data) {
		// 文字コード判定
		String[] charset = new String[] { "UTF-8", "Shift_JIS" };

		// Empty data is reported as UTF-8, so decodeText never reaches its fallback for it.
		if(data.length == 0) {
			// 空の場合は UTF-8
			return charset[0];
		}

		//
		// 素直に変換を試す
		//
		for(int i = 0; i < charset.length; i++) {
			try {
				String str = new String(data, charset[i]);

				if(str.length() == 0) {
					continue;
				}

				boolean err = false;

				for(int j = 0; j < str.length(); j++) {
					// A decoder replaces bytes it cannot map with U+FFFD, so its presence means
					// this charset failed; ESC (JIS) and NUL (UTF-16) send the data to the checks below.
					if(str.charAt(j) == '\uFFFD' || str.charAt(j) == 0x1b || str.charAt(j) == 0) {
						err = true;
					}
				}

				if(!err) {
					return charset[i];
				}
			} catch(Exception e) {
				// 変換エラー
			}
		}

		//
		// ASCII
		//

		int length = data.length;
		boolean sub = false;

		for(int i = 0; i < length; i++) {
			int code = 0;

			// Control bytes 0..6, 0x7f or 0xff suggest binary or UTF-16 data. A zero byte followed
			// by a byte up to 0x7f is taken as UTF-16.
			if((code = data[i] & 0xff) <= 6 || code == 0x7f || code == 0xff) {
				if(code == 0 && i < length - 1 && (data[i + 1] & 0xff) <= 0x7f) {
					return "UTF-16";
				}
				sub = true;
			}
		}

		if(!sub) {
			boolean ascii = true;

			for(int i = 0; i < length; i++) {
				int code;

				// ESC (0x1b) is excluded from ASCII because it starts the JIS escape sequences
				// checked below.
				if((code = data[i] & 0xff) == 0x1b || 0x80 <= code) {
					ascii = false;
					break;
				}
			}

			if(ascii) {
				return "ASCII";
			}

			//
			// ESC ( B
			// ESC ( J
			// ESC $ @
			// ESC $ B
			//
			for(int i = 0; i < length - 2; i++) {
				int c1 = data[i] & 0xff;
				int c2 = data[i + 1] & 0xff;
				int c3 = data[i + 2] & 0xff;

				if(c1 == 0x1b) {
					if(c2 == 0x24 && c3 == 0x40) { // $@(JIS)
						return "JIS";
					} else if(c2 == 0x24 && c3 == 0x42) { // $B(JIS)
						return "JIS";
					} else if(c2 == 0x28 && (c3 == 0x42 || c3 == 0x4a)) { // (B(ASCII) (J(JISX0201-Roman)
						return "JIS";
					} else if(c2 == 0x28 && c3 == 0x49) { // (I(JISX0201-Kana)
						return "JIS";
					} else if(i < length - 3) {
						int c4 = data[i + 3] & 0xff;

						if(c2 == 0x24 && c3 == 0x28 && c4 == 0x44) { // $(D
							return "JIS";
						} else if(i < length - 5 && c2 == 0x26 && c3 == 0x40 && c4 == 0x1b && (data[i + 4] & 0xff) == 0x24 && (data[i + 5] & 0xff) == 0x42) { // &@ESC$B
							return "JIS";
						}
					}
				}
			}
			// Shift_JIS 用のカウントを調べる
			String shiftJIS = "Shift_JIS";
			int sjisNum = 0;

			for(int i = 0; i < length - 1; i++) {
				int c1 = data[i] & 0xff;
				int c2 = data[i + 1] & 0xff;

				//
				// 2バイトコード数をカウント
				//
				if((0x81 <= c1 && c1 <= 0x9f || 0xe0 <= c1 && c1 <= 0xfc)
						&& (0x40 <= c2 && c2 <= 0x7e || 0x80 <= c2 && c2 <= 0xfc)) {
					sjisNum += 2;
					// Skips the trail byte so it is not counted as the lead byte of another pair.
					i++;
				}
			}

			// UTF-8 用のカウントを調べる
			int utf8Num = 0;
			String utf8 = "UTF-8";

			for(int i = 0; i < length - 1; i++) {
				int c1 = data[i] & 0xff; // first byte
				int c2 = data[i + 1] & 0xff; //  second byte

				//
				// 最初のバイトが 11000000 から 11011111 かつ
				// ２バイト目が 10000000 から 10111111 の場合、UTF-8の特徴を含んでいる
				//
				if(c1 >= 0xC0 && c1 <= 0xDF) {
					if(c2 >= 0x80 && c2 <= 0xBF) {
						utf8Num += 2;
						i++;
						continue;
					}
				}
				if(i < length - 2) {
					// 3バイト文字をチェック
					int c3 = data[i + 2] & 0xff; // third byte

					if(c1 >= 0xE0 && c1 <= 0xEF) {
						if(c2 >= 0x80 && c2 <= 0xBF) {
							if(c3 >= 0x80 && c3 <= 0xBF) {
								utf8Num += 3;
								i += 2;
							}
						}
					}
				}
			}

			// カウントスコアの多い順に並べる。
			int[] scores = new int[] { utf8Num * 10, sjisNum * 10 };
			String[] encode = new String[] { utf8, shiftJIS };

			// UTF-8 判定優先
			{
				// The +1 breaks ties in favour of UTF-8. Scores are multiplied by 10 first so it
				// never outweighs a real count.
				scores[0]++;
			}

			// ソートする
			for(int i = 0; i < scores.length - 1; i++) {
				for(int j = scores.length - 1; j > i; j--) {
					if(scores[j - 1] < scores[j]) {
						int temp = scores[j];
						scores[j] = scores[j - 1];
						scores[j - 1] = temp;

						String tmp = encode[j];
						encode[j] = encode[j - 1];
						encode[j - 1] = tmp;
					}
				}
			}

			// ソートしたスコアの多い順に変換を試す。
			for(int i = 0; i < encode.length; i++) {
				try {
					String str = new String(data, encode[i]);

					// 不明なキャラクターが含まれていないか。
					boolean err = false;

					for(int j = 0; j < str.length(); j++) {
						if(str.charAt(j) == '\uFFFD') {
							err = true;
							break;
						}
					}

					if(!err) {
						return encode[i];
					}
				} catch(Exception e) {
					// 変換エラー
				}
			}
		}
		// Null tells decodeText to use the default charset.
		return null;
	}
}
