package com.dorrevia.interact;

import static com.dorrevia.WebApp.signIn;
import static com.dorrevia.WebApp.sql;
import static com.dorrevia.WebApp.value;
import static org.junit.Assert.assertEquals;

import com.dorrevia.WebApp;
import com.dorrevia.utils.DateUtil;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class InterUtilTest {
	static String admin;

	@BeforeClass
	public static void data() throws Exception {
		sql("replace into WB_USER (USERNAME,PASSWORD,REAL_NAME,CODE,SCOPE,DEPT,ROLENAME,ROOT_PATH) values ('staff','staff','员工甲','0100','sales','销售','员工','staff')",
				"delete from WB_SALARY where SCOPE='util'",
				"insert into WB_SALARY (WB_DATE,CODE,SCOPE) values ('2026-01-31','a','util'),('2026-02-28','b','util'),('2026-02-28','c','util')");
		admin = signIn("admin", "admin");
	}

	static String[] out(String params) throws Exception {
		return label(WebApp.get("action=dorrevia/application/test/util.xwl&m=" + params, admin).body);
	}

	static String[] label(String body) {
		return body.substring(body.indexOf("<label id=\"out\">") + 16, body.lastIndexOf("</label>")).split("¦", -1);
	}

	@Test
	public void comparesDatesAndYears() throws Exception {
		assertEquals("_true", out("compareEqual&_leftValue=a&_rightValue=a")[0]);
		assertEquals("", out("compareEqual&_leftValue=a&_rightValue=b")[0]);
		String[] o = out("setDateWhereSql&startDate=2026-02-01&endDate=2026-03-01");
		assertEquals(" and WB_DATE >= {?timestamp.startDate?} and WB_DATE < {?timestamp.endDate?}¦2", o[1] + "¦" + o[2]);
		assertEquals("¦3", String.join("¦", out("setDateWhereSql&startDate=2026-02-01")[1], out("setDateWhereSql&startDate=2026-02-01")[2]));
		Date now = new Date();
		o = out("setCurrentYear");
		assertEquals(DateUtil.formatStdDate(DateUtil.incYear(now, -1)) + "¦" + DateUtil.formatStdDate(now), o[3] + "¦" + o[4]);
		o = out("setCurrentYear&startDate=2020-01-01&endDate=2020-02-01");
		assertEquals("2020-01-01¦2020-02-01", o[3] + "¦" + o[4]);
		o = out("getDateItemList");
		assertEquals("[\"2026-02-28\"],[\"2026-01-31\"]¦2026-02-28", o[6] + "¦" + o[7]);
	}

	@Test
	public void setsOrDeletesThePicture() throws Exception {
		String body = "--b3\r\nContent-Disposition: form-data; name=\"PIC\"; filename=\"me.png\"\r\n\r\nPNGDATA\r\n--b3--\r\n";
		String[] o = label(WebApp.send("action=dorrevia/application/test/util.xwl&m=setPicSql", admin, "multipart/form-data; boundary=b3", body.getBytes("utf-8")).body);
		assertEquals(",PIC={?blob.PIC?}", o[5]);
		assertEquals("PNGDATA", value("select PIC from WB_USER where USERNAME='staff'"));
		assertEquals("", out("setPicSql")[5]);
		assertEquals("PNGDATA", value("select PIC from WB_USER where USERNAME='staff'"));
		assertEquals(",PIC={?blob.PIC?}", out("setPicSql&delPicFlag=true")[5]);
		assertEquals(null, value("select PIC from WB_USER where USERNAME='staff'"));
	}
}
