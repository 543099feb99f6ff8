package com.dorrevia.interact;

import static com.dorrevia.WebApp.get;
import static com.dorrevia.WebApp.signIn;
import static com.dorrevia.WebApp.sql;
import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.text.SimpleDateFormat;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MailBoxTest {
	static GreenMail mail;
	static String admin;

	@BeforeClass
	public static void server() throws Exception {
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(110, "127.0.0.1", "pop3"), new ServerSetup(143, "127.0.0.1", "imap") });
		mail.start();
		GreenMailUser user = mail.setUser("mail@localhost", "mail", "mail");
		String[][] messages = { { "张三 <zs@example.com>", "一", "2026-01-01" }, { "plain@example.com", "二", "2026-01-02" },
				{ "李四 <ls@example.com>", "三", "2026-01-03" } };
		for (String[] m : messages) {
			MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
			message.setFrom(new InternetAddress(m[0]));
			message.setSubject(m[1], "utf-8");
			message.setSentDate(new SimpleDateFormat("yyyy-MM-dd").parse(m[2]));
			message.setText("正文", "utf-8");
			user.deliver(message);
		}
		Store store = Session.getInstance(new Properties()).getStore("imap");
		store.connect("127.0.0.1", "mail", "mail");
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_WRITE);
		inbox.getMessage(2).setFlag(Flags.Flag.SEEN, true);
		store.close();
		admin = signIn("admin", "admin");
	}

	@AfterClass
	public static void stop() {
		mail.stop();
	}

	static JSONObject list(String type, String desc, String params) throws Exception {
		sql("delete from WB_MAIL where USERNAME='admin'");
		sql("insert into WB_MAIL values ('admin','" + type + "','127.0.0.1','mail','mail','" + desc + "')");
		return new JSONObject(get("action=dorrevia/application/test/mail.xwl" + params, admin).body);
	}

	static String column(JSONObject list, String key) {
		JSONArray row = list.getJSONArray("row");
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < row.length(); i++)
			buf.append(i > 0 ? "," : "").append(row.getJSONObject(i).get(key));
		return buf.toString();
	}

	@Test
	public void listsTheInboxOverImap() throws Exception {
		JSONObject list = list("imap", "1", "");
		assertEquals(3, list.getInt("total"));
		assertEquals("一,二,三", column(list, "subject"));
		assertEquals("张三,plain@example.com,李四", column(list, "from"));
		assertEquals("张三<zs@example.com>,plain@example.com,李四<ls@example.com>", column(list, "fromAll"));
		assertEquals("1,0,1", column(list, "isNew"));
		assertEquals("2026-01-01 00:00:00", list.getJSONArray("row").getJSONObject(0).getString("sentDate"));
	}

	@Test
	public void pagesOrdersAndReadsPop3() throws Exception {
		assertEquals("二", column(list("imap", "1", "&start=1&limit=1"), "subject"));
		assertEquals("三,二,一", column(list("imap", "2", ""), "subject"));
		assertEquals("三,二", column(list("imap", "1", "&sort=sentDate&dir=DESC&start=0&limit=2"), "subject"));
		assertEquals("0,0,0", column(list("pop3", "1", ""), "isNew"));
		sql("delete from WB_MAIL where USERNAME='admin'");
		assertEquals("{total:0,row:[]}", get("action=dorrevia/application/test/mail.xwl", admin).body);
	}
}
