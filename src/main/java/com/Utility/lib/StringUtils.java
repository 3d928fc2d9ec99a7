/*
 * Holds stateless string helpers backed by lookup tables that the static block fills once at class
 * load. getSearchEngine first tries an exact name in ENGINE_NAMES, then strips a URL down to its
 * host and matches ENGINE_HOSTS suffixes, then looks for google or yahoo labels. translate reads
 * COUNTRIES by region code and LANGUAGES by language code. The conversion and formatting helpers
 * map null and bad input to 0, "" or the visitor label instead of throwing.
 */
package com.Utility.lib;

import android.content.Context;
import android.content.res.AssetManager;

import com.BrinoRia.Enum.LanguageType;
import com.android.business.GlobalData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * String helpers: emptiness checks, lenient number conversion, visitor labels, search engine
 * keys, language names and the server base URL read from an asset.
 */
public class StringUtils {

	/** Label for a visitor without a name. */
	private static final String VISITOR = "访客";

	/** Mainland mobile number: 11 digits, "1" then 3 to 9. */
	private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");

	/**
	 * Host suffixes of the search engines, mapped to the keys GlobalData.getSearchEngineIcon
	 * knows. A host matches a suffix when it equals it or ends with "." plus it.
	 */
	private static final String[][] ENGINE_HOSTS = {
		{ "baidu.com", "baidu" },
		{ "soso.com", "soso" },
		{ "sogou.com", "sogou" },
		{ "youdao.com", "youdao" },
		{ "so.com", "360" },
		{ "360.cn", "360" },
		{ "360so.com", "360" },
		{ "haosou.com", "haosou" },
		{ "zhongsou.com", "zhongsou" },
		{ "woso.cn", "woso" },
		{ "woso.com", "woso" },
		{ "easou.com", "easou" },
		{ "sm.cn", "sm" },
		{ "bing.com", "bing" },
	};

	/** Engine names without a host (keys, SearchEngineType names, Chinese names). */
	private static final Map<String, String> ENGINE_NAMES = new HashMap<String, String>();

	/** Country codes (the region part of "zh-cn") to names, Chinese then English. */
	private static final Map<String, String[]> COUNTRIES = new HashMap<String, String[]>();

	/** Language codes to the name of the country they stand for, Chinese then English. */
	private static final Map<String, String[]> LANGUAGES = new HashMap<String, String[]>();

	static {
		// Each key maps to itself, so a referrer that already is an engine key is returned as is
		// by the exact lookup in getSearchEngine.
		String[] keys = { "baidu", "soso", "google", "yahoo", "bing", "sogou", "youdao", "360",
				"zhongsou", "woso", "haosou", "easou", "sm" };
		for (String key : keys)
			ENGINE_NAMES.put(key, key);
		// Aliases and Chinese names map to the same keys, and they are matched against the
		// lower-cased, trimmed input.
		ENGINE_NAMES.put("yaho", "yahoo");
		ENGINE_NAMES.put("360so", "360");
		ENGINE_NAMES.put("百度", "baidu");
		ENGINE_NAMES.put("搜搜", "soso");
		ENGINE_NAMES.put("谷歌", "google");
		ENGINE_NAMES.put("雅虎", "yahoo");
		ENGINE_NAMES.put("必应", "bing");
		ENGINE_NAMES.put("搜狗", "sogou");
		ENGINE_NAMES.put("有道", "youdao");
		ENGINE_NAMES.put("中搜", "zhongsou");
		ENGINE_NAMES.put("沃搜", "woso");
		ENGINE_NAMES.put("好搜", "haosou");
		ENGINE_NAMES.put("宜搜", "easou");
		ENGINE_NAMES.put("神马", "sm");

		// Both "gb" and "uk" are kept so that either region code gives the United Kingdom names.
		country("cn", "中国", "China");
		country("tw", "中国台湾", "Taiwan, China");
		country("hk", "中国香港", "Hong Kong, China");
		country("mo", "中国澳门", "Macao, China");
		country("sg", "新加坡", "Singapore");
		country("us", "美国", "United States");
		country("gb", "英国", "United Kingdom");
		country("uk", "英国", "United Kingdom");
		country("ca", "加拿大", "Canada");
		country("au", "澳大利亚", "Australia");
		country("nz", "新西兰", "New Zealand");
		country("in", "印度", "India");
		country("jp", "日本", "Japan");
		country("kr", "韩国", "Korea");
		country("fr", "法国", "France");
		country("de", "德国", "Germany");
		country("it", "意大利", "Italy");
		country("es", "西班牙", "Spain");
		country("pt", "葡萄牙", "Portugal");
		country("br", "巴西", "Brazil");
		country("mx", "墨西哥", "Mexico");
		country("ru", "俄罗斯", "Russia");
		country("nl", "荷兰", "Netherlands");
		country("th", "泰国", "Thailand");
		country("vn", "越南", "Vietnam");
		country("my", "马来西亚", "Malaysia");
		country("id", "印度尼西亚", "Indonesia");
		country("ph", "菲律宾", "Philippines");

		language("zh", "中国", "China");
		language("en", "英语国家", "English-speaking country");
		language("ja", "日本", "Japan");
		language("ko", "韩国", "Korea");
		language("fr", "法国", "France");
		language("de", "德国", "Germany");
		language("it", "意大利", "Italy");
		language("es", "西班牙", "Spain");
		language("pt", "葡萄牙", "Portugal");
		language("ru", "俄罗斯", "Russia");
		language("nl", "荷兰", "Netherlands");
		language("th", "泰国", "Thailand");
		language("vi", "越南", "Vietnam");
		language("ms", "马来西亚", "Malaysia");
		language("id", "印度尼西亚", "Indonesia");
		language("ar", "阿拉伯国家", "Arab country");
	}

	private static void country(String code, String zh, String en) {
		COUNTRIES.put(code, new String[] { zh, en });
	}

	private static void language(String code, String zh, String en) {
		LANGUAGES.put(code, new String[] { zh, en });
	}

	/**
	 * True for null or "". Whitespace is not trimmed, so " " is not empty.
	 */
	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/** Same as {@link #isEmpty(CharSequence)}. */
	public static boolean isNullOrEmpty(CharSequence s) {
		return isEmpty(s);
	}

	/**
	 * Form check: true for null, "" or text that is only whitespace. The form values are sent
	 * trimmed, so a field of spaces counts as not filled in.
	 */
	public static boolean checkIsEmptyString(CharSequence s) {
		// trim removes every character up to U+0020, so tabs and newlines also count as blank.
		return s == null || isEmpty(s.toString().trim());
	}

	/**
	 * Converts a number or its text (trimmed; "12.7" gives 12) to int. null or bad input gives 0.
	 */
	public static int toInt(Object value) {
		// The cast keeps the low 32 bits, so a value beyond int range wraps: 4294967297 gives 1.
		return (int) toLong(value);
	}

	/**
	 * Converts a number or its text (trimmed; "12.7" gives 12) to long. null or bad input gives
	 * 0.
	 */
	public static long toLong(Object value) {
		if (value == null)
			return 0;
		// longValue truncates toward zero, so 12.7 as a Double gives 12 and -12.7 gives -12.
		if (value instanceof Number)
			return ((Number) value).longValue();
		String s = value.toString().trim();
		if (s.length() == 0)
			return 0;
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			try {
				// The double parse accepts forms that Long.parseLong rejects, such as "1e3" (1000)
				// or "12.7". A value past long range saturates, so "1e30" gives Long.MAX_VALUE.
				double d = Double.parseDouble(s);
				return Double.isNaN(d) ? 0 : (long) d;
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	/** The value's text, or "" for null. */
	public static String toStringValue(Object value) {
		return value == null ? "" : value.toString();
	}

	/** Joins parts with sep between them; null parts give "" and null elements are skipped. */
	public static String join(String sep, String[] parts) {
		if (parts == null)
			return "";
		if (sep == null)
			sep = "";
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part == null)
				continue;
			// The separator is added only once something has been written, so leading empty parts
			// vanish: join(",", {"", "a"}) gives "a", while {"a", "", "b"} gives "a,,b".
			if (sb.length() > 0)
				sb.append(sep);
			sb.append(part);
		}
		return sb.toString();
	}

	/**
	 * Reads the text of the asset assetName (UTF-8, a leading BOM dropped, trimmed). The app
	 * keeps the chat server base URL in such an asset, e.g. "http://host/", with the trailing
	 * slash, since callers append "mws/...". A missing asset gives "" (and is logged).
	 */
	public static String readAsset(String assetName, AssetManager assets) {
		if (isEmpty(assetName) || assets == null)
			return "";
		InputStream in = null;
		try {
			in = assets.open(assetName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole asset is read into memory before decoding, so a multi-byte character is
			// never split across buffers.
			StreamUtil.copy(in, out);
			String text = new String(out.toByteArray(), "UTF-8");
			// A UTF-8 BOM decodes to U+FEFF, which trim does not remove, so it is cut here to keep
			// it out of the URL.
			if (text.startsWith("\uFEFF"))
				text = text.substring(1);
			return text.trim();
		} catch (IOException e) {
			ErrorLogger.getInstance().logError("StringUtils_readAsset " + assetName, e);
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The server base URL: configPath itself when it already is an http(s) URL, otherwise the
	 * text of the asset it names (see {@link #readAsset(String, AssetManager)}).
	 */
	public static String resolveUrl(String configPath, AssetManager assets) {
		if (configPath == null)
			return "";
		String path = configPath.trim();
		// Locale.US keeps the scheme check from depending on the device locale, and the returned
		// URL keeps its original case.
		String lower = path.toLowerCase(Locale.US);
		if (lower.startsWith("http://") || lower.startsWith("https://"))
			return path;
		// Anything that is not an absolute http(s) URL is treated as an asset name, such as the
		// default "server.config" in AppSettings.
		return readAsset(path, assets);
	}

	/**
	 * Name shown for a visitor conversation: the title when given, else area + "访客"
	 * (e.g. "北京访客"), else "访客".
	 */
	public static String formatName(String title, String area, GlobalData global) {
		// A whitespace-only title falls through to the area, and a whitespace-only area falls
		// through to the bare label.
		if (!isEmpty(title) && title.trim().length() > 0)
			return title.trim();
		if (!isEmpty(area) && area.trim().length() > 0)
			return area.trim() + VISITOR;
		return VISITOR;
	}

	/**
	 * Location line of a visitor row: "[region] displayName". Without a region only the name
	 * is returned, without a name only "[region]".
	 */
	public static String formatLocation(String displayName, String region, GlobalData global) {
		String name = displayName == null ? "" : displayName.trim();
		String area = region == null ? "" : region.trim();
		// Examples: ("Guest 3", "Beijing") gives "[Beijing] Guest 3", ("", "Beijing") gives
		// "[Beijing]", ("Guest 3", null) gives "Guest 3", and both empty gives "".
		if (area.length() == 0)
			return name;
		if (name.length() == 0)
			return "[" + area + "]";
		return "[" + area + "] " + name;
	}

	/** Location line of a left message: "[areaInfo] fromInfo", as formatLocation. */
	public static String getIpLocation(String fromInfo, String areaInfo, GlobalData global) {
		return formatLocation(fromInfo, areaInfo, global);
	}

	/**
	 * Visitor name for the chat title: visitorName when given, else "访客" plus the last part of
	 * visitorId (after its last '-', '_', '.', ':', '|', '#' or space; at most its last 6
	 * characters), else "访客".
	 */
	public static String getDisplayName(String visitorName, String visitorId, GlobalData global) {
		if (!isEmpty(visitorName) && visitorName.trim().length() > 0)
			return visitorName.trim();
		String id = visitorId == null ? "" : visitorId.trim();
		// A run of separators splits as one. For "site-abc_12345678" the parts are site, abc and
		// 12345678, so last becomes "12345678", is cut to "345678", and the result is "访客345678".
		String[] parts = id.split("[-_.:|# ]+");
		String last = "";
		// Scanning back skips the empty part that a leading separator leaves. An empty id, or one
		// made only of separators, leaves last empty and gives just "访客".
		for (int i = parts.length - 1; i >= 0; i--) {
			if (parts[i].length() > 0) {
				last = parts[i];
				break;
			}
		}
		if (last.length() > 6)
			last = last.substring(last.length() - 6);
		return VISITOR + last;
	}

	/**
	 * Key of the search engine a referrer URL (or bare host, or engine name) comes from:
	 * "baidu", "soso", "google", "yahoo", "bing", "sogou", "youdao", "360", "zhongsou", "woso",
	 * "haosou", "easou" or "sm"; "" when none matches. The key does not depend on the language.
	 */
	public static String getSearchEngine(String referrerUrl, LanguageType language) {
		if (referrerUrl == null)
			return "";
		String s = referrerUrl.trim().toLowerCase(Locale.US);
		if (s.length() == 0)
			return "";
		// Exact names are tried before URL parsing, so "yaho" or a Chinese engine name maps
		// directly without being treated as a host.
		String name = ENGINE_NAMES.get(s);
		if (name != null)
			return name;
		String host = s;
		int scheme = host.indexOf("://");
		if (scheme >= 0)
			host = host.substring(scheme + 3);
		int end = host.length();
		for (char c : new char[] { '/', '?', '#' }) {
			int i = host.indexOf(c);
			if (i >= 0 && i < end)
				end = i;
		}
		host = host.substring(0, end);
		// User info is dropped only after the path is cut, so an '@' inside the query cannot move
		// the start of the host.
		int at = host.lastIndexOf('@');
		if (at >= 0)
			host = host.substring(at + 1);
		int port = host.indexOf(':');
		if (port >= 0)
			host = host.substring(0, port);
		if (host.length() == 0)
			return "";
		for (String[] entry : ENGINE_HOSTS) {
			if (host.equals(entry[0]) || host.endsWith("." + entry[0]))
				return entry[1];
		}
		// google.com, google.com.hk, google.co.jp ...; the same for yahoo.
		String dotted = "." + host + ".";
		// Wrapping the host in dots lets the label match as the first or last label too:
		// "google.com" becomes ".google.com.", while "mygoogle.com" does not match.
		if (dotted.contains(".google."))
			return "google";
		if (dotted.contains(".yahoo."))
			return "yahoo";
		return "";
	}

	/** Maps a referrer or engine string to its search engine key, as getSearchEngine. */
	public static String formatSearchEngine(String value, LanguageType language) {
		return getSearchEngine(value, language);
	}

	/**
	 * Name of the country a language code stands for, e.g. "zh-cn" gives "中国", "en-us" "美国",
	 * "ja" "日本" (English names for LanguageType.en). The region part is looked up first, then
	 * the language part; an Accept-Language list uses its first entry. Unknown codes give "".
	 */
	public static String translate(String languageCode, LanguageType language) {
		if (languageCode == null)
			return "";
		// The code is lower-cased and '_' becomes '-', so "zh_CN" and "zh-CN" both become "zh-cn".
		String code = languageCode.trim().toLowerCase(Locale.US).replace('_', '-');
		int cut = code.length();
		// Only the first entry of a list is kept: "en-US,en;q=0.9" is cut at the earliest of ',',
		// ';' or space, giving "en-us".
		for (char c : new char[] { ',', ';', ' ' }) {
			int i = code.indexOf(c);
			if (i >= 0 && i < cut)
				cut = i;
		}
		code = code.substring(0, cut);
		if (code.length() == 0)
			return "";
		String[] parts = code.split("-");
		String[] names = null;
		// Region parts are tried from the last back to the second, so "zh-hans-cn" finds "cn" and
		// "en-us" finds "us". The first part is not looked up in this loop.
		for (int i = parts.length - 1; i >= 1 && names == null; i--)
			names = COUNTRIES.get(parts[i]);
		// With no known region the language part decides: "en" gives the English-speaking group
		// and "ar" the Arab group.
		if (names == null)
			names = LANGUAGES.get(parts[0]);
		// Last, a bare region code such as "tw", which is not a language, is tried as a country.
		if (names == null)
			names = COUNTRIES.get(parts[0]);
		if (names == null)
			return "";
		// Only LanguageType.en picks the English name; any other value, null included, picks the
		// Chinese one.
		return language == LanguageType.en ? names[1] : names[0];
	}

	/**
	 * True for a mainland mobile number: 11 digits starting with 13 to 19. Spaces and '-' are
	 * ignored, and a "+86" or "86" prefix is allowed.
	 */
	public static boolean isMobile(String phone) {
		if (phone == null)
			return false;
		// Separators are removed before the prefix checks, so a number written with spaces, dashes
		// and "+86" still reaches the pattern as 11 digits.
		String s = phone.replace(" ", "").replace("-", "");
		if (s.startsWith("+86"))
			s = s.substring(3);
		else if (s.startsWith("86") && s.length() == 13)
			s = s.substring(2);
		return MOBILE.matcher(s).matches();
	}

	/** Screen height in pixels (display metrics heightPixels). */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
