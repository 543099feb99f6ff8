package com.dorrevia.interact;

import static com.dorrevia.WebApp.get;
import static com.dorrevia.WebApp.signIn;
import static com.dorrevia.WebApp.sql;
import static com.dorrevia.WebApp.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrevia.utils.DateUtil;

import java.net.URLEncoder;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

public class AssessmentTest {
	String admin;

	@Before
	public void data() throws Exception {
		sql("replace into WB_USER (USERNAME,PASSWORD,REAL_NAME,CODE,SCOPE,DEPT,ROLENAME,ROOT_PATH) values ('staff','staff','员工甲','0100','sales','销售','员工','staff')",
				"delete from WB_TEST", "insert into WB_TEST (CODE,WB_DATE,WB_CREATOR,WB_CONTENT) values "
						+ "('0100','2026-12-01','0001','[{TS_TITLE:\"工作量<多>\",TS_RATE:\"60\"},{TS_TITLE:\"态度\",TS_RATE:\"\"}]'),('0200',null,'0300',null)");
		admin = signIn("admin", "admin");
	}

	String[] out(String params) throws Exception {
		String body = get("action=dorrevia/application/test/assess.xwl&m=" + params, admin).body;
		return body.substring(body.indexOf("<label id=\"out\">") + 16, body.lastIndexOf("</label>")).split("¦", -1);
	}

	@Test
	public void scoresSelfAndLeaderAndStoresTheRank() throws Exception {
		String[] o = out("getSelfResult&save=self&code=0100&subjectLengh=2&totalRate=60&totalEmpty=1&rd0=5&rd1=3&hd0=60&hd1=&submitMode=true");
		assertEquals("4¦5,3¦,WB_SELFRANK={?integer.rank?}", o[2] + "¦" + o[3] + "¦" + o[4]);
		assertEquals("5,3 4", value("select concat_ws(' ',WB_SELFRESULT,WB_SELFRANK) from WB_TEST where CODE='0100'"));
		o = out("getLeaderResult&save=leader&code=0100&subjectLengh=2&totalRate=60&totalEmpty=1&rd0=1&hd0=60");
		assertEquals("1¦1,0¦", o[2] + "¦" + o[3] + "¦" + o[4]);
		assertEquals("1,0 null", value("select concat_ws(' ',WB_LEADERRESULT,coalesce(WB_LEADERRANK,'null')) from WB_TEST where CODE='0100'"));
		String[][] ranks = { { "5", "5" }, { "4", "4" }, { "3", "3" }, { "2", "2" }, { "1", "1" } };
		for (String[] r : ranks)
			assertEquals(r[1], out("getSelfResult&subjectLengh=1&totalRate=0&totalEmpty=0&rd0=" + r[0])[2]);
		assertEquals(DateUtil.formatStdDate(DateUtil.incDay(DateUtil.incMonth(new Date(), -3), 1)) + "¦" + DateUtil.formatStdDate(new Date()),
				String.join("¦", out("initDate")[0], out("initDate")[1]));
	}

	@Test
	public void checksTheAssessedPersonIsNew() throws Exception {
		assertEquals("被考核人员已经存在。", get("action=dorrevia/application/test/assess.xwl&m=checkDefined&code=0100", admin).body);
		assertEquals("王五的考核内容已经由员工编号为 \"0300\" 的人员建立，请确认被考核人员是否归自己考核。",
				get("action=dorrevia/application/test/assess.xwl&m=checkDefined&code=0200&REAL_NAME=" + URLEncoder.encode("王五", "utf-8"), admin).body);
		assertTrue(get("action=dorrevia/application/test/assess.xwl&m=checkDefined&code=0999", admin).body.contains("<label id=\"out\">"));
	}

	@Test
	public void buildsTheSelfAndLeaderForms() throws Exception {
		assertEquals("<p class='font_bigbold'>管理员您好：考核人员还未给您制定考核内容。</p>", out("createSelfTest&code=0200")[5]);
		sql("update WB_USER set REAL_NAME='员工<甲>' where CODE='0100'");
		assertEquals("<p class='font_bigbold'>员工&lt;甲&gt;的考核自评还未完成，请先等待完成员工自评。</p>", out("createLeaderTest&code=0100")[5]);
		sql("update WB_TEST set WB_SELFRESULT='5,3' where CODE='0100'");
		String form = out("createSelfTest&code=0100")[5];
		assertTrue(form.startsWith("<p align='center' style='width:647' class='font_bigbold noscreen'>员工考核自评 - 管理员</p><form id='testForm' method='post' action=''>"
				+ "<p style='width:647'>1、工作量&lt;多&gt;</p><br><p><label for='op00'><input type='radio' name='rd0' id='op00' checked value='5'>优</label>"));
		assertTrue(form.contains("<input type='radio' name='rd1' id='op21' checked value='3'>中</label>"));
		assertTrue(form.endsWith("<input type='hidden' value='' name='hd1'><div class='noprint'><br><input type='hidden' value='2026-12-01 00:00:00' name='dt'>"
				+ "<input type='hidden' value='60.0' name='totalRate'><input type='hidden' value='1' name='totalEmpty'><input type='hidden' value='2' name='subjectLengh'>"
				+ "<input type='hidden' value='' id='submitMode' name='submitMode'>"));
		sql("update WB_TEST set WB_LEADERRESULT='1,2' where CODE='0100'");
		form = out("createLeaderTest&code=0100&dt=" + URLEncoder.encode("<x>'", "utf-8"))[5];
		assertTrue(form.startsWith("<p align='center' style='width:647' class='font_bigbold noscreen'>员工考核 - 员工&lt;甲&gt;</p>"));
		assertTrue(form.contains("id='op40' checked value='1'>劣") && form.contains("id='op31' checked value='2'>差"));
		assertTrue(form.contains("<input type='hidden' value='&lt;x&gt;&#39;' name='dt'><input type='hidden' value='0100' name='code'>"));
	}
}
