/*
 * Runs end-to-end tests through WebApp against the test database, covering the sign-in challenge,
 * the forum page, access refusal, error pages and logging, and a multipart upload. The class setup
 * empties and reseeds the forum tables and adds a second user whose role does not grant the forum
 * module. Each test then signs in as needed and checks both the HTML returned and, where relevant,
 * rows written by the server.
 */
package com.dorrevia.common;

import static com.dorrevia.WebApp.get;
import static com.dorrevia.WebApp.signIn;
import static com.dorrevia.WebApp.sql;
import static com.dorrevia.WebApp.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrevia.WebApp;
import com.dorrevia.WebApp.Response;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void data() throws Exception {
		// The tables are emptied before inserting, so reruns start from the same rows. Post 8 and
		// its reply exist only so the thread-7 page can be shown to leave them out.
		sql("create table if not exists T_POST (ID int, POSTER varchar(50), POST_DATE datetime, CONTENT text)",
				"create table if not exists T_REPLY (POST_ID int, REPLIER varchar(50), REPLY_DATE datetime, CONTENT text)",
				"delete from T_POST", "delete from T_REPLY",
				"insert into T_POST values (7,'张三','2026-01-02 08:00:00','<b>正文</b>'),(8,'李四','2026-01-03 08:00:00','别的')",
				"insert into T_REPLY values (7,'王<五>','2026-01-02 09:00:00','第一条'),(7,'赵六','2026-01-02 10:00:00','第二条'),(8,'x','2026-01-03 09:00:00','别的回复')",
				"replace into WB_USER (USERNAME,PASSWORD,REAL_NAME,CODE,SCOPE,DEPT,ROLENAME,ROOT_PATH) values ('staff','staff','员工甲','0100','sales','销售','员工','staff')");
	}

	@Test
	public void signsInThenServesTheForumThread() throws Exception {
		Response r = get("action=dorrevia/application/test/bbs.xwl&postId=7", null);
		// Without a session the module answers 401 with the login form. The form's hidden target
		// is the requested URL, HTML-escaped, so & becomes &amp;.
		assertEquals(401, r.status);
		assertTrue(r.body.contains("name=\"password\""));
		assertTrue(r.body.contains("value=\"/main?action=dorrevia/application/test/bbs.xwl&amp;postId=7\""));
		assertEquals(200, WebApp.post("action=dorrevia/system/login.xwl", null, "username=admin&password=wrong").status);
		assertTrue(WebApp.post("action=dorrevia/system/login.xwl", null, "username=admin&password=wrong").body.contains("用户名或密码错误"));

		r = get("action=dorrevia/application/test/bbs.xwl&postId=7", signIn("admin", "admin"));
		assertEquals(200, r.status);
		// The post content is written unescaped, while the replier's name below is escaped.
		// Passing the body as the message shows the page when the check fails.
		assertTrue(r.body, r.body.contains("<p><b>发帖人&nbsp;&nbsp;张三&nbsp;&nbsp;2026-01-02 08:00:00</b></p><p><b>正文</b></p>"));
		assertTrue(r.body.contains("<p><b>1#&nbsp;&nbsp;王&lt;五&gt;&nbsp;&nbsp;2026-01-02 09:00:00"));
		assertTrue(r.body.indexOf("第一条") < r.body.indexOf("2#&nbsp;&nbsp;赵六"));
		assertFalse(r.body.contains("别的"));
		// Takes the text between "background-image:url(", which is 21 characters long, and the
		// next ")\" class=". It then checks that file exists under ROOT.
		String image = r.body.substring(r.body.indexOf("background-image:url(") + 21, r.body.indexOf(")\" class="));
		assertTrue(image, WebApp.file(image).isFile());
	}

	@Test
	public void refusesAUserWithoutTheRoleAndAPathOutsideTheRoot() throws Exception {
		Response r = get("action=dorrevia/application/test/bbs.xwl&postId=7", signIn("staff", "staff"));
		// The staff user lacks the needed role, so the page answers 500 with the refusal text and
		// no thread content.
		assertEquals(500, r.status);
		assertTrue(r.body.contains("拒绝访问。"));
		assertFalse(r.body.contains("发帖人"));
		// An action path climbing out with ".." is refused even before any sign-in.
		assertTrue(get("action=../pom.xml", null).body.contains("拒绝访问。"));
	}

	@Test
	public void showsTheExceptionPageOrTheShortTextAndLogsBoth() throws Exception {
		// The log is cleared so the counts below are exact for this test.
		sql("delete from WB_LOG");
		String admin = signIn("admin", "admin");
		Response r = get("action=dorrevia/application/test/error.xwl", admin);
		assertEquals(500, r.status);
		assertTrue(r.body.contains("<label id=\"shortError\" style=\"display:block;font-weight:bold\">被考核人员已经存在。</label>"));
		// The full error page carries both the short message label and the stack trace.
		assertTrue(r.body.contains("at com.dorrevia.interact.TestAdmin.checkDefined"));
		r = get("action=dorrevia/application/test/errorMark.xwl", admin);
		assertEquals("被考核人员已经存在。", r.body);
		// Each of the two requests logs one type-3 entry, giving 2. Only error.xwl adds a type-1
		// entry, giving 1.
		assertEquals("2", value("select count(*) from WB_LOG where LOG_TYPE=3 and MSG='被考核人员已经存在。' and USER_NAME='admin'"));
		assertEquals("1", value("select count(*) from WB_LOG where LOG_TYPE=1 and MSG='dorrevia/application/test/error.xwl'"));
	}

	@Test
	public void keepsAnUploadedFileOnTheRequest() throws Exception {
		// Earlier uploads are removed so the count at the end is exactly 1.
		sql("delete from WB_QUERYFILE where WB_TITLE='上传.txt'");
		String b = "----b1";
		String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"note__hv\"\r\n\r\n备注\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"C:\\\\tmp\\\\上传.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n内容abc\r\n--" + b + "--\r\n";
		// a={#b#} is expanded once in the SQL, so the {#…#} in the value stays text.
		Response r = WebApp.send("action=dorrevia/application/test/upload.xwl&a=%7B%23b%23%7D&b=%7B%23sys.user%23%7D", signIn("admin", "admin"),
				"multipart/form-data; boundary=" + b, body.getBytes("utf-8"));
		// 9 is the UTF-8 byte length of 内容abc: two 3-byte characters plus three ASCII bytes. The
		// stored title is only the part after the last backslash of the sent filename.
		assertTrue(r.body, r.body.contains("<label id=\"size\">9:备注</label><label id=\"data\">内容abc</label><label id=\"twice\">{#sys.user#}</label>"));
		assertEquals("1", value("select count(*) from WB_QUERYFILE where WB_TITLE='上传.txt'"));
	}
}
