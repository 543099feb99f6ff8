/*
 * Drives the task scheduler through the test pages task.xwl and taskInfo.xwl, signed in as admin,
 * after seeding WB_TASK, WB_LOG and related tables directly with SQL. Every test starts with the
 * scheduler shut down and WB_TASK empty, and shuts the scheduler down again afterwards. call
 * returns a page body as it comes, info cuts the output label out of taskInfo.xwl, list parses a
 * task list as JSON, and task inserts one WB_TASK row. run starts a one-off task and polls WB_LOG
 * until that task has logged.
 */
package com.dorrevia.task;

import static com.dorrevia.WebApp.get;
import static com.dorrevia.WebApp.signIn;
import static com.dorrevia.WebApp.sql;
import static com.dorrevia.WebApp.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrevia.WebApp;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TaskTest {
	/**
	 * Placeholders in order: name, type, expression, start, class under com.dorrevia.task, status
	 * and description; start and description go in unquoted, so they must already be SQL literals.
	 * For example, task("t3",3,"8:30","'2099-01-01 00:00:00'","QueryTask",0,"d3") gives values
	 * ('t3',3,'8:30','2099-01-01 00:00:00',null,'com.dorrevia.task.QueryTask',0,'d3').
	 */
	static final String ROW = "insert into WB_TASK values ('%s',%d,'%s',%s,null,'com.dorrevia.task.%s',%d,%s)";
	String admin;

	@Before
	public void clean() throws Exception {
		admin = signIn("admin", "admin");
		// Shutting down before the delete means no job scheduled by an earlier test is left
		// running against a row that no longer exists.
		call("shutdownTasks", "");
		sql("delete from WB_TASK");
	}

	@After
	public void stop() throws Exception {
		call("shutdownTasks", "");
	}

	String call(String method, String params) throws Exception {
		return get("action=dorrevia/application/test/task.xwl&m=" + method + params, admin).body;
	}

	String info(String method, String params) throws Exception {
		String body = get("action=dorrevia/application/test/taskInfo.xwl&m=" + method + params, admin).body;
		// 16 is the length of the opening label tag, so the result is the text between the first
		// such tag and the first closing label tag.
		return body.substring(body.indexOf("<label id=\"out\">") + 16, body.indexOf("</label>"));
	}

	static void task(String name, int type, String express, String start, String cls, int status, String desc) throws Exception {
		// A null description becomes a bare SQL null, and any other value is wrapped in single
		// quotes without escaping, so no value may contain a quote.
		sql(String.format(ROW, name, type, express, start, cls, status, desc == null ? "null" : "'" + desc + "'"));
	}

	JSONObject list(String method, String params) throws Exception {
		// %25 decodes to %, which matches every task name; the 1 returned for the plain filter
		// "t3" further down shows that the filter narrows the list.
		return new JSONObject(call(method, "&findTskCombo=%25" + params));
	}

	static String enc(String text) throws Exception {
		return URLEncoder.encode(text, "utf-8");
	}

	@Test
	public void startsAllTasksAndListsThem() throws Exception {
		String later = "'2099-01-01 00:00:00'";
		// Row i is inserted with type i, so each type from 0 to 6 is paired with an expression of
		// its own form.
		String[][] rows = { { "t0", "30" }, { "t1", "5" }, { "t2", "1" }, { "t3", "8:30" }, { "t4", "2 8 30" }, { "t5", "15:8:30" }, { "t6", "1:1000" } };
		for (int i = 0; i < rows.length; i++)
			task(rows[i][0], i, rows[i][1], later, "QueryTask", 0, "d" + i);
		// Status 1 keeps this row from being scheduled, so its next run time is empty.
		task("off", 0, "1", later, "QueryTask", 1, null);
		task("c1", 0, "60", later, "ClearLogs", 0, null);
		call("startTasks", "");
		assertEquals("true|", info("getSchedulerStatus", ""));

		JSONObject all = list("getTaskList", "");
		// 9 rows: the seven t rows, plus off and c1.
		assertEquals(9, all.getInt("total"));
		JSONArray row = all.getJSONArray("row");
		// The rows come back in name order (c1, off, t0 to t6), so index 2 is t0, index 5 is t3
		// and index 8 is t6.
		assertEquals("off", row.getJSONObject(1).getString("name"));
		assertEquals("", row.getJSONObject(1).getString("next"));
		assertEquals("2099-01-01 00:00:00", row.getJSONObject(2).getString("next"));
		assertEquals("2099-01-01 08:30:00", row.getJSONObject(5).getString("next"));
		// With expression "2 8 30", t4's next run moves from the start day of 2099-01-01 to
		// 2099-01-05 at 08:30.
		assertEquals("2099-01-05 08:30:00", row.getJSONObject(6).getString("next"));
		// With expression "15:8:30", t5 runs on the 15th at 08:30.
		assertEquals("2099-01-15 08:30:00", row.getJSONObject(7).getString("next"));
		assertEquals("d6", row.getJSONObject(8).getString("desc1"));

		// start is a zero-based offset, so this page begins with the second row overall, off, and
		// limit caps the page at 2 rows while total still counts all 9.
		JSONObject page = list("getTaskList", "&start=1&limit=2");
		assertEquals(9, page.getInt("total"));
		assertEquals("off", page.getJSONArray("row").getJSONObject(0).getString("name"));
		assertEquals(2, page.getJSONArray("row").length());
		// Expects 8 of the 9 rows; c1 is the only row whose class is not QueryTask.
		assertEquals(8, list("getTaskByCls", "").getInt("total"));
		assertEquals(1, new JSONObject(call("getTaskList", "&findTskCombo=t3")).getInt("total"));

		call("shutdownTasks", "");
		assertEquals("false|", info("getSchedulerStatus", ""));
	}

	@Test
	public void refusesAWrongExpression() throws Exception {
		// Each entry is a type, an expression that does not fit that type, and the message that
		// startTaskByName is expected to return for it.
		String[][] rows = { { "3", "8", "日表达式错误。" }, { "4", "2:8", "周表达式错误。" }, { "5", "1", "月表达式错误。" }, { "6", "5", "次表达式错误。" } };
		for (String[] r : rows) {
			task("bad" + r[0], Integer.parseInt(r[0]), r[1], "null", "QueryTask", 0, null);
			assertEquals(r[2], call("startTaskByName", "&TASK_NAME=bad" + r[0]));
		}
	}

	@Test
	public void pausesRemovesRenamesAndMerges() throws Exception {
		String later = "'2099-01-01 00:00:00'";
		for (String name : new String[] { "p1", "p2", "p3" })
			task(name, 0, "10", later, "QueryTask", 0, null);
		for (String name : new String[] { "p1", "p2", "p3" })
			call("startTaskByName", "&TASK_NAME=" + name);
		// names is a URL-encoded array of objects with a name key; status=true pauses p1, which
		// clears its next run time in the list.
		call("pauseJobs", "&status=true&names=" + enc("[{name:'p1'}]"));
		assertEquals("", list("getTaskList", "").getJSONArray("row").getJSONObject(0).getString("next"));
		// status=false resumes the listed jobs; p2 was never paused and is included anyway.
		call("pauseJobs", "&status=false&names=" + enc("[{name:'p1'},{name:'p2'}]"));
		assertEquals("2099-01-01 00:00:00", list("getTaskList", "").getJSONArray("row").getJSONObject(0).getString("next"));

		// removeJob reads name keys from grid, while removeJobA reads TASK_NAME keys from
		// queryGrid; both leave the row in place but clear its next run time.
		call("removeJob", "&grid=" + enc("[{name:'p1'}]"));
		call("removeJobA", "&queryGrid=" + enc("[{TASK_NAME:'p2'}]"));
		JSONArray row = list("getTaskList", "").getJSONArray("row");
		assertEquals("", row.getJSONObject(0).getString("next"));
		assertEquals("", row.getJSONObject(1).getString("next"));

		// The row is renamed in SQL first, and updateTaskByName then moves the scheduled job from
		// the old name to the new one; start=2 skips p1 and p2, so row 0 is p3b.
		sql("update WB_TASK set TASK_NAME='p3b' where TASK_NAME='p3'");
		call("updateTaskByName", "&oldTask=p3&TASK_NAME=p3b");
		assertEquals("2099-01-01 00:00:00", list("getTaskList", "&start=2").getJSONArray("row").getJSONObject(0).getString("next"));
		sql("update WB_TASK set TASK_NAME='p3c' where TASK_NAME='p3b'");
		call("updateJob", "&oldName=p3b&name=p3c");
		row = list("getTaskList", "").getJSONArray("row");
		assertEquals("p3c", row.getJSONObject(2).getString("name"));
		assertEquals("2099-01-01 00:00:00", row.getJSONObject(2).getString("next"));
		call("startTaskByName", "&TASK_NAME=p1");
		call("startTaskByName", "&TASK_NAME=p2");
		call("startTaskByName", "&TASK_NAME=p3b");

		// With findCombo1 the merged text is the name followed by the findCombo1 value in
		// parentheses; without it only the name follows the bar.
		assertEquals("|report (daily)", info("mergeTaskQuery", "&findCombo1=report&name=daily"));
		assertEquals("|daily", info("mergeTaskQuery", "&name=daily"));
	}

	/**
	 * Runs the job once now through a WB_TASK row, and waits (10 s at most) for its log line.
	 */
	void run(String name, String cls, String desc) throws Exception {
		task(name, 6, "0:1000", "null", cls, 0, desc);
		// The name is URL-encoded because run is given names such as "report (daily)" that contain
		// spaces and parentheses.
		call("startTaskByName", "&TASK_NAME=" + enc(name));
		// The loop ends quietly if nothing has been logged after 100 polls, and the assertions
		// that follow then fail.
		for (int i = 0; i < 100 && value("select MSG from WB_LOG where MSG like '执行 [" + name + "]%'") == null; i++)
			Thread.sleep(100);
	}

	@Test
	public void clearLogsAndTasks() throws Exception {
		// Log rows 200 and 170 days old; WB_DO rows that ended 200 days ago with and without an
		// interval type, and one that ended 10 days ago.
		sql("delete from WB_LOG", "delete from WB_DO",
				"insert into WB_LOG values (now() - interval 200 day,'a','ip','old',1),(now() - interval 170 day,'a','ip','new',1)",
				"insert into WB_DO (TITLE,END_DATE,INTERVAL_TYPE) values ('old',now() - interval 200 day,null),"
						+ "('daily',now() - interval 200 day,'1'),('new',now() - interval 10 day,null)");
		run("clearLogs", "ClearLogs", null);
		// Only the 170-day row survives, so the log cutoff lies between 170 and 200 days.
		assertEquals("new", value("select group_concat(MSG) from WB_LOG where USER_NAME='a'"));
		// ClearLogs writes its own line as user system, ending in a whole number of seconds.
		assertTrue(value("select MSG from WB_LOG where USER_NAME='system'").matches("执行 \\[clearLogs\\] 完成，耗时\\d+秒"));
		run("clearTasks", "ClearTasks", null);
		// daily is kept despite its age because it has an interval type; old, which has none, is
		// removed.
		assertEquals("daily,new", value("select group_concat(TITLE order by TITLE) from WB_DO"));
	}

	@Test
	public void clearUsersOfExpiredScopes() throws Exception {
		File root = WebApp.file("WEB-INF/myfile/e/gone");
		root.mkdirs();
		new File(root, "a.txt").createNewFile();
		WebApp.file("WEB-INF/myfile/k/kept").mkdirs();
		new File(WebApp.file("WEB-INF/myfile/k/kept"), "b.txt").createNewFile();
		sql("delete from WB_EXPSCOPE", "delete from WB_USER where USERNAME in ('gone','kept')",
				"insert into WB_USER (USERNAME,SCOPE,ROOT_PATH) values ('gone','exp','e/gone'),('kept','live','k/kept')",
				"insert into WB_EXPSCOPE values ('exp',now() - interval 2 year),('exp2',now())");
		run("clearUsers", "ClearUsers", null);
		// The whole folder e is expected to be gone, not just e/gone.
		assertFalse(WebApp.file("WEB-INF/myfile/e").exists());
		assertTrue(WebApp.file("WEB-INF/myfile/k/kept/b.txt").exists());
		assertEquals("kept", value("select group_concat(USERNAME) from WB_USER where USERNAME in ('gone','kept')"));
		// Only the two-year-old scope exp is removed, along with the user gone and its files; kept
		// has scope live, which has no WB_EXPSCOPE row, and is left alone.
		assertEquals("exp2", value("select group_concat(SCOPE) from WB_EXPSCOPE"));
	}

	@Test
	public void queryTaskStoresTheResult() throws Exception {
		// Deleted first so that isDirectory further down shows that the cmd query created the
		// folder.
		File dir = new File(WebApp.file("WEB-INF").getAbsoluteFile(), "made by task");
		dir.delete();
		// Doubled quotes inside the SQL literals are single quotes in the stored query text; cmd's
		// text starts with ! and uses {#dir#}, and param uses one parameter that is given and two
		// that are not.
		sql("delete from WB_QUERY", "delete from WB_QUERYFILE", "delete from WB_LOG",
				"insert into WB_QUERY values ('report','select REAL_NAME,CODE from WB_USER where USERNAME={?user?}',null),"
						+ "('touch','update WB_DUAL set DUMMY=''X''',null),('cmd','!mkdir {#dir#}',null),"
						+ "('param','select {?given?} G,{?missing?} M,''{#missing#}'' T from WB_DUAL',null)");
		// The description holds tab-separated key=value pairs, which fill the {?user?}
		// placeholder; the unused x is ignored.
		run("report (daily)", "QueryTask", "user=admin\tx=1");
		run("touch", "QueryTask", null);
		run("cmd", "QueryTask", "dir=" + dir.getPath());
		run("nothing", "QueryTask", null);
		run("param", "QueryTask", "given=yes");
		// A select is stored as a tab-separated header line followed by one line per row.
		assertEquals("REAL_NAME\tCODE\n管理员\t0001", value("select WB_DATA from WB_QUERYFILE where WB_TITLE='report (daily)'"));
		assertEquals("影响记录：1", value("select WB_DATA from WB_QUERYFILE where WB_TITLE='touch'"));
		assertEquals("Result\nexecute complete", value("select WB_DATA from WB_QUERYFILE where WB_TITLE='cmd'"));
		assertTrue(dir.isDirectory());
		// The missing {?missing?} and {#missing#} both turn into empty values, so the M and T
		// columns are blank.
		assertEquals("G\tM\tT\nyes\t\t", value("select WB_DATA from WB_QUERYFILE where WB_TITLE='param'"));
		// No WB_QUERY row is named nothing, so the run logs an error with LOG_TYPE 2.
		assertEquals("执行 [nothing] 时，找不到查询 [nothing]", value("select MSG from WB_LOG where LOG_TYPE=2"));
	}
}
