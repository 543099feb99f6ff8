package com.dorrevia.interact;

import static com.dorrevia.WebApp.get;
import static com.dorrevia.WebApp.signIn;
import static com.dorrevia.WebApp.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WidgetsTest {
	static HttpServer service;
	static String admin;

	@BeforeClass
	public static void start() throws Exception {
		service = weather.WeatherService.start(0, "stubs/weather/cities.xml");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(service.getAddress().getPort()));
		admin = signIn("admin", "admin");
	}

	@AfterClass
	public static void stop() {
		System.clearProperty("http.proxyHost");
		service.stop(0);
	}

	@Test
	public void forecastForACity() throws Exception {
		assertEquals("{total:0,row:[]}", get("action=dorrevia/application/test/weather.xwl", admin).body);
		JSONObject w = new JSONObject(get("action=dorrevia/application/test/weather.xwl&city=Beijing", admin).body);
		assertEquals("北京当前： 晴  3°C  湿度： 20%  风向：北、风速：4 米/秒", w.getJSONObject("current").getString("condition"));
		assertEquals("/ig/images/weather/sunny.gif", w.getJSONObject("current").getString("icon"));
		JSONArray row = w.getJSONArray("row");
		assertEquals(2, row.length());
		assertEquals("周五", row.getJSONObject(1).getString("day"));
		assertEquals(-5, row.getJSONObject(1).getInt("low"));
		assertEquals(6, row.getJSONObject(1).getInt("high"));
		assertEquals("多云", row.getJSONObject(1).getString("condition"));
		w = new JSONObject(get("action=dorrevia/application/test/weather.xwl&city=hong+kong", admin).body);
		assertEquals("北京当前： 多云  20°C  湿度： 70%  风向：南、风速：2 米/秒", w.getJSONObject("current").getString("condition"));
	}

	static String label(int k) {
		return k == -1 ? "" : k == 0 ? "今天" : k == 1 ? "明天" : k == 2 ? "后天" : "一周内";
	}

	/**
	 * The first of the next seven days whose day of week (weekly) or of month (monthly) is in the
	 * span, or -1.
	 */
	static int firstDay(boolean weekly) {
		Calendar c = Calendar.getInstance();
		for (int k = 0; k < 7; k++, c.add(Calendar.DATE, 1)) {
			int dow = c.get(Calendar.DAY_OF_WEEK), day = c.get(Calendar.DAY_OF_MONTH);
			if (weekly ? dow == Calendar.SATURDAY || dow == Calendar.SUNDAY : day >= 28 || day <= 3)
				return k;
		}
		return -1;
	}

	@Test
	public void remindersForTheNextSevenDays() throws Exception {
		String row = "('admin',%s,'%s',%s,'高',%s,'t1','t2')";
		String[] rows = { String.format(row, "now() - interval 1 day", "once", "now() + interval 1 day", "null"),
				String.format(row, "now() + interval 47 hour", "soon", "now() + interval 49 hour", "null"),
				String.format(row, "now() + interval 119 hour", "week", "now() + interval 121 hour", "null"),
				String.format(row, "'2020-01-01'", "daily", "'2020-01-01 01:00:00'", "'1'"),
				String.format(row, "'2020-01-01'", "past", "'2020-01-02'", "null"),
				String.format(row, "'2020-01-01'", "past", "'2020-01-02'", "null"),
				String.format(row, "'2026-01-03'", "weekend", "'2026-01-04 23:00:00'", "'2'"),
				String.format(row, "'2026-01-28'", "monthEnd", "'2026-02-03'", "'3'"),
				String.format(row, "now() - interval 1 year - interval 1 hour", "yearly", "now() - interval 1 year + interval 1 hour", "'4'"),
				String.format(row, "'2020-01-01'", "never", "'2030-01-01'", "'9'") };
		sql("delete from WB_DO", "insert into WB_DO values " + String.join(",", rows));
		JSONObject all = new JSONObject(get("action=dorrevia/application/test/remind.xwl&tag=hasTag1", admin).body);
		assertEquals(9, all.getInt("total"));
		JSONArray list = all.getJSONArray("row");
		List<String> titles = new ArrayList<String>();
		String lastDay = "";
		for (int i = 0; i < list.length(); i++) {
			JSONObject r = list.getJSONObject(i);
			titles.add(r.getString("TITLE"));
			String expected = r.getString("TITLE").equals("weekend") ? label(firstDay(true))
					: r.getString("TITLE").equals("monthEnd") ? label(firstDay(false))
							: "once daily yearly".contains(r.getString("TITLE")) ? "今天" : r.getString("TITLE").equals("soon") ? "后天"
									: r.getString("TITLE").equals("week") ? "一周内" : "";
			assertEquals(r.getString("TITLE"), expected, r.getString("DT"));
			assertEquals("t1", r.getString("WB_TAG1"));
			assertFalse(r.has("WB_TAG2"));
			if (!r.getString("TD").isEmpty()) {
				assertTrue(r.getString("TD").compareTo(lastDay) >= 0);
				lastDay = r.getString("TD");
			} else
				lastDay = "9";
		}
		assertTrue(titles.toString(), titles.indexOf("daily") < titles.indexOf("once") && titles.indexOf("soon") < titles.indexOf("week"));
		assertEquals("[never, past]", titles.subList(7, 9).toString());

		JSONObject page = new JSONObject(get("action=dorrevia/application/test/remind.xwl&tag=none&start=1&limit=2", admin).body);
		assertEquals(9, page.getInt("total"));
		assertEquals(titles.get(1), page.getJSONArray("row").getJSONObject(0).getString("TITLE"));
		assertEquals(titles.get(2), page.getJSONArray("row").getJSONObject(1).getString("TITLE"));
		assertEquals(2, page.getJSONArray("row").length());
		assertFalse(page.getJSONArray("row").getJSONObject(0).has("WB_TAG1"));
		assertEquals(3, new JSONObject(get("action=dorrevia/application/test/remind.xwl&tag=none&limit=3", admin).body).getJSONArray("row").length());
	}
}
