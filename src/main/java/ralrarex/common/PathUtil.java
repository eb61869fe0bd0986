/*
 * Holds static settings and builds the server page addresses. init takes the directory of the jar
 * address property, or a fallback, and appends page names with fixed query parameters. It then
 * overwrites jarUrl and homeUrl with fixed values, choosing homeUrl by whether the locale is
 * Japanese. toAssetName maps old resource extensions to asset ones, and getPlatform caches a
 * platform property.
 */
package ralrarex.common;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.TextUtil;

public final class PathUtil {
	public static int revision;
	private static String platform;
	
	public static String toAssetName(String source) {
		String replaced = source;
		// The extensions are replaced anywhere in the name, not only at its end.
		replaced = TextUtil.replaceAll(replaced, ".gif", ".png");
		replaced = TextUtil.replaceAll(replaced, ".mld", ".ogg");
		return replaced;
	}
	
	public static String registUrl, rankingUrl;
	public static String registScoreUrl, getScoreUrl;
	public static String dataUrl, homeUrl, extraUrl, saveUrl, jarUrl;
	
	public static void init() {
		String lang = "animestudio_android_enL";
		int und = lang.indexOf('_');
		if(und != -1) lang = lang.substring(0, und);
		// The server's pages sit beside the jar; the setting MIDlet-Jar-URL (a Java system property
		// or manifest meta-data) moves them, e.g. to the stand-in server in stubs/server.
		jarUrl = IApplication.getInstance().getProperty("MIDlet-Jar-URL");
		if(jarUrl == null) jarUrl = "http://download.example/j7hjT4ua/gm75/animestudio_android_enL.jar";
		
		String href = jarUrl.substring(0, jarUrl.lastIndexOf('/') + 1);
		String host = href.substring(0, href.indexOf("/", 7)) + "/";
		registUrl = href + "regist.php?uid=" + 1 + "&sid=" + "PL91" + "&pid=" + 75;
		rankingUrl = href + "ranking.php?uid=" + 1 + "&sid=" + "PL91" + "&pid=" + 75;
		registScoreUrl = href + "regist_score.php?uid=" + 1 + "&sid=" + "PL91" + "&pid=" + 75;
		getScoreUrl = href + "get_score.php?uid=" + 1 + "&sid=" + "PL91" + "&pid=" + 75;
		dataUrl = href + "903/";
		homeUrl = host + "?uid=" + 1 + "&sid=" + "PL91" + "&from=" + "gm75";
		saveUrl = href + "save.php?uid=" + 1 + "&sid=" + "PL91" + "&pid=" + 75;
		
		// The derived pages keep the property's base, while jarUrl and homeUrl are replaced with
		// fixed values here.
		jarUrl = "http://download.example/j7hjT4ua/gm75/animestudio_android_enL.jar";
		if(Localizer.isJapanese()) {
			homeUrl = "http://download.example/android/?pid=75&from=on50"; 
		}
		else {
			homeUrl = "http://download.example/android/en/?pid=75&from=on50";
		}
	}
	
	public static String getPlatform() {
		// The result is cached only when non-null; a missing property is looked up again on the
		// next call.
		if(platform != null) return platform;
		platform = IApplication.getInstance().getProperty("microedition.platform");
		return platform;
	}
	
	public static boolean enabled = true;
	public static int mode = 1;
	public static String carrier = "NULLGWDOCOMO"; // null gateway
	public static boolean debug = false;
	// 言語指定: -1 は端末のロケールに従う, 0 日本語, 1 それ以外
	public static int languageOverride = -1;
	private static boolean flags[] = null;
}
