/*
 * Pins the expected output of StringUtils and DateUtil helpers for visitor labels, search engines,
 * phone numbers, language names, number parsing, blank checks and date formatting. It runs under
 * Robolectric because GlobalData.getSearchEngineIcon needs the application, while the rest are
 * plain static calls.
 */
package com.Utility.lib;

import static org.junit.Assert.*;

import com.BrinoRia.Enum.LanguageType;
import com.android.business.GlobalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

/** The text helpers behind the visitor, chat and left-message rows. */
@RunWith(RobolectricTestRunner.class)
public class StringUtilsDateUtilTest {
	@Test
	public void visitorLabels() {
		// formatLocation trims the name and puts the location in brackets before it. An empty name
		// leaves only the bracket, and a null location leaves only the name.
		assertEquals("[上海] 张三", StringUtils.formatLocation(" 张三 ", "上海", null));
		assertEquals("[上海]", StringUtils.formatLocation("", "上海", null));
		assertEquals("张三", StringUtils.formatLocation("张三", null, null));
		assertEquals("[北京] v1", StringUtils.getIpLocation("v1", "北京", null));
		assertEquals("首页", StringUtils.formatName("首页", "北京", null));
		// A blank name falls back to the location followed by 访客, and to 访客 alone when there is no
		// location.
		assertEquals("北京访客", StringUtils.formatName(" ", "北京", null));
		assertEquals("访客", StringUtils.formatName(null, "", null));
		assertEquals("李四", StringUtils.getDisplayName("李四", "v-1", null));
		// Without a name, the display name is 访客 plus the last six characters of the id, for
		// example 567890 from abc-1234567890. For site_v1 it is the part after the underscore, v1.
		assertEquals("访客567890", StringUtils.getDisplayName(" ", "abc-1234567890", null));
		assertEquals("访客v1", StringUtils.getDisplayName(null, "site_v1", null));
		assertEquals("访客", StringUtils.getDisplayName(null, null, null));
	}

	@Test
	public void searchEngineKeysHaveIcons() {
		GlobalData global = (GlobalData) RuntimeEnvironment.getApplication();
		// Pairs each referrer or engine name with the key expected from both getSearchEngine and
		// formatSearchEngine in either language. Every key must have an icon.
		String[][] cases = { { "http://www.baidu.com/s?wd=鞋子", "baidu" }, { "https://www.google.com.hk/search?q=x", "google" },
				{ "http://search.yahoo.co.jp/", "yahoo" }, { "cn.bing.com", "bing" }, { "https://www.so.com/s?q=1", "360" },
				{ "http://www.sogou.com:80/web", "sogou" }, { "http://m.sm.cn/s", "sm" }, { "百度", "baidu" }, { "360so", "360" } };
		for (String[] c : cases) {
			assertEquals(c[0], c[1], StringUtils.getSearchEngine(c[0], LanguageType.en));
			assertEquals(c[1], StringUtils.formatSearchEngine(c[0], LanguageType.zh_cn));
			assertNotNull(c[1], global.getSearchEngineIcon(c[1]));
		}
		// The host decides the engine: baidu.com inside a query string, or as the end of another
		// host name, is not matched. A null referrer gives an empty key.
		assertEquals("", StringUtils.getSearchEngine("http://www.example.com/?q=baidu.com", LanguageType.en));
		assertEquals("", StringUtils.getSearchEngine("http://notbaidu.com/", LanguageType.en));
		assertEquals("", StringUtils.getSearchEngine(null, LanguageType.en));
		assertNull(global.getSearchEngineIcon(""));
	}

	@Test
	public void phoneLanguageNumbersAndEmptiness() {
		assertTrue(StringUtils.isMobile("13812345678"));
		// Spaces, dashes and an 86 prefix are accepted. A second digit of 2 and a ten-digit number
		// are not.
		assertTrue(StringUtils.isMobile("+86 138-1234-5678"));
		assertTrue(StringUtils.isMobile("8613812345678"));
		assertFalse(StringUtils.isMobile("12812345678"));
		assertFalse(StringUtils.isMobile("1381234567"));
		assertFalse(StringUtils.isMobile(null));
		// translate takes the first language tag of a header value, in either case and with - or
		// _. It returns the country or language name in the given language, or an empty string
		// when the tag is unknown.
		assertEquals("中国", StringUtils.translate("zh-CN,zh;q=0.9", LanguageType.zh_cn));
		assertEquals("United States", StringUtils.translate("en-us", LanguageType.en));
		assertEquals("英语国家", StringUtils.translate("en", LanguageType.zh_cn));
		assertEquals("日本", StringUtils.translate("ja_JP", LanguageType.zh_cn));
		assertEquals("", StringUtils.translate("xx", LanguageType.zh_cn));
		// toInt trims the text and drops the fraction, so 12.7 gives 12. Unparsable, null or empty
		// input gives 0.
		assertEquals(12, StringUtils.toInt(" 12.7 "));
		assertEquals(0, StringUtils.toInt("abc"));
		assertEquals(0, StringUtils.toInt(null));
		assertEquals(0, StringUtils.toInt(""));
		// toLong reaches beyond int range, and trailing letters give 0.
		assertEquals(9999999999L, StringUtils.toLong("9999999999"));
		assertEquals(0, StringUtils.toLong("1x"));
		assertTrue(StringUtils.isEmpty(null) && StringUtils.isEmpty("") && StringUtils.isNullOrEmpty(""));
		// isEmpty does not treat whitespace as empty, while checkIsEmptyString does.
		assertFalse(StringUtils.isEmpty(" "));
		assertTrue(StringUtils.checkIsEmptyString(" \t"));
		assertFalse(StringUtils.checkIsEmptyString(" a"));
	}

	private static Date at(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.clear();
		// Calendar months start at 0, hence month - 1. clear() zeroes the milliseconds, and the
		// seconds are fixed at 7, which the formats with seconds show as :07.
		c.set(year, month - 1, day, hour, minute, 7);
		return c.getTime();
	}

	@Test
	public void dates() {
		assertEquals("上午 09:05", DateUtil.formatTime(at(2026, 3, 1, 9, 5), "上午", "下午"));
		// formatTime uses a 12-hour clock: 12:30 counts as afternoon, and 0:15 is shown as 12:15
		// with the morning marker. Empty markers leave the time without a leading space.
		assertEquals("下午 12:30", DateUtil.formatTime(at(2026, 3, 1, 12, 30), "上午", "下午"));
		assertEquals("上午 12:15", DateUtil.formatTime(at(2026, 3, 1, 0, 15), "上午", "下午"));
		assertEquals("PM 11:59", DateUtil.formatTime(at(2026, 3, 1, 23, 59), "AM", "PM"));
		assertEquals("11:59", DateUtil.formatTime(at(2026, 3, 1, 23, 59), "", ""));
		assertEquals("", DateUtil.formatTime(null, "上午", "下午"));
		assertEquals("2026-03-01 09:05:07", DateUtil.format(DateUtil.FORMAT_DATE_TIME, at(2026, 3, 1, 9, 5)));
		assertEquals("09:05:07", DateUtil.format(DateUtil.TIME_FORMAT, at(2026, 3, 1, 9, 5)));
		assertEquals("", DateUtil.format(DateUtil.TIME_FORMAT, null));
		assertEquals("2099-12-31", DateUtil.formatDate(at(2099, 12, 31, 23, 59)));
		// daysBetween is the first date minus the second, in days. It gives 365 between a leap
		// year's first and last days and the negated value when the order is reversed. A month of
		// 13 or a null date gives 0.
		assertEquals(365, DateUtil.daysBetween("2024-12-31", "2024-01-01"));
		assertEquals(-365, DateUtil.daysBetween("2024-01-01", "2024-12-31"));
		assertEquals(27027, DateUtil.daysBetween("2099-12-31", "2026-01-01"));
		assertEquals(0, DateUtil.daysBetween("2024-13-01", "2024-01-01"));
		assertEquals(0, DateUtil.daysBetween(null, "2024-01-01"));
	}
}
