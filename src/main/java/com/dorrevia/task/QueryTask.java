/*
 * Quartz job that runs a stored query by name and saves its result as a row in WB_QUERYFILE. The
 * job name gives the WB_QUERY entry holding the SQL text and an optional data connection name, and
 * the job description gives tab-separated name/value parameters. SQL starting with "!" is launched
 * as an external command instead, and a fixed select takes its place. The query result is turned
 * into bytes, and a second Query inserts them with the current time and the full job name on the
 * system connection.
 */
package com.dorrevia.task;

import com.dorrevia.common.UserRequest;
import com.dorrevia.controls.Query;
import com.dorrevia.utils.DateUtil;
import com.dorrevia.utils.DbUtil;
import com.dorrevia.utils.StringUtil;
import com.dorrevia.utils.SysUtil;
import com.dorrevia.utils.TaskUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.StringTokenizer;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 数据任务的任务实现
 */
public class QueryTask implements Job {

    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap dataMap = context.getJobDetail().getJobDataMap();
        Connection connection = null;
        Connection conn2 = null;
        PreparedStatement statement = null;
        long start = System.currentTimeMillis();
        String jobName = context.getJobDetail().getName();
        InputStream is = null;
        try {
            connection = DbUtil.getConnection(dataMap.getString("sys.sysJndi"));
            // Everything from " (" on is dropped for the lookup, so "Daily (2)" finds "Daily"; the
            // full name is still used in the logs and as the stored title.
            int pos = jobName.indexOf(" (");
            String key;
            if (pos != -1)
                key = jobName.substring(0, pos);
            else
                key = jobName;
            statement = connection.prepareStatement("select WB_SQL,WB_JNDI from WB_QUERY where WB_NAME=?");
            statement.setString(1, key);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                UserRequest request = new UserRequest();
                request.setAttribute("sys.fieldSeparator", dataMap.getString("sys.fieldSeparator"));
                String sql = rs.getString(1);
                String jndi = rs.getString(2);
                String para = context.getJobDetail().getDescription();
                // 生成userRequest
                request.setAttribute("jndi.taskJndi", connection);
                if (StringUtil.isEmpty(jndi))
                    request.setAttribute("jndi.dataJndi", connection);
                else {
                    conn2 = DbUtil.getConnection(jndi);
                    request.setAttribute("jndi.dataJndi", conn2);
                }
                // Each tab-separated item is split by StringUtil into a name and a value and set
                // as a request attribute before the command or query is built.
                if (!StringUtil.isEmpty(para)) {
                    for (String t : StringUtil.split(para, "\t")) {
                        request.setAttribute(StringUtil.getNamePart(t), StringUtil.getValuePart(t));
                    }
                }
                // 外部命令执行模式
                if (sql.length() > 1 && sql.substring(0, 1).equals("!")) {
                    Runtime.getRuntime().exec(buildCommand(request, sql.substring(1)));
                    sql = "select 'execute complete' as \"Result\" from WB_DUAL";
                }
                Query query = new Query();
                ResultSet resultSet = null;
                String text = "";
                query.setRequest(request);
                query.sql = sql;
                query.jndi = "dataJndi";
                query.setName("query.data");
                query.type = "execute";
                query.create();
                // A return attribute, when set, takes precedence over query.data. A ResultSet
                // becomes separated text, and any other object is stored as a labelled message.
                Object obj = request.getAttribute("return");
                if (obj != null) {
                    if (obj instanceof ResultSet)
                        resultSet = (ResultSet) obj;
                    else
                        text = "返回结果：" + obj.toString();
                } else {
                    obj = request.getAttribute("query.data");
                    if (obj instanceof ResultSet)
                        resultSet = (ResultSet) obj;
                    else
                        text = "影响记录：" + obj.toString();
                }
                if (resultSet != null) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    try {
                        // Uses the field separator from the request and the date formats from the
                        // job data; the result set is closed even when serializing fails.
                        DbUtil.resultSetToStream(resultSet, os, null,
                                StringUtil.getSeparator(request),
                                dataMap.getString("sys.longDateFormat"),
                                dataMap.getString("sys.shortDateFormat"));
                        is = new ByteArrayInputStream(os.toByteArray());
                    } finally {
                        DbUtil.closeResultSet(resultSet);
                        os.close();
                    }
                } else
                    is = new ByteArrayInputStream(text.getBytes());
                Query q = new Query();
                q.setRequest(request);
                request.setAttribute("sys.now", DateUtil.dateToString(new Date()));
                request.setAttribute("WB_TITLE", jobName);
                request.setAttribute("dataStream", is);
                // The placeholders read sys.now as a timestamp, WB_TITLE, and dataStream as a
                // blob, so all three must be set on the request before create runs.
                q.sql = "insert into WB_QUERYFILE values({?timestamp.sys.now?},{?WB_TITLE?},{?blob.dataStream?})";
                q.type = "update";
                q.jndi = "taskJndi";
                q.setName("query.insertQuery");
                q.create();
                String spent = Long.toString((System.currentTimeMillis() - start) / 1000);
                TaskUtil.logTask(dataMap, "执行 [" + jobName + "] 完成，耗时" + spent + "秒", 1);
            } else
                TaskUtil.logTask(dataMap, "执行 [" + jobName + "] 时，找不到查询 [" + key + "]", 2);
        } catch (Exception ex) {
            TaskUtil.logTask(dataMap, "执行 [" + jobName + "] 失败。" + SysUtil.getShortError(ex), 2);
        } finally {
            if (statement != null) DbUtil.closeStatement(statement);
            // The stream is closed only here, after the insert that reads it.
            if (is != null) SysUtil.closeInputStream(is);
            if (connection != null) DbUtil.closeConnection(connection, false);
            if (conn2 != null) DbUtil.closeConnection(conn2, false);
        }
    }

    /**
     * 按空白拆分命令行后逐项替换参数，参数值始终作为单个参数传递
     */
    private static String[] buildCommand(UserRequest request, String command) throws Exception {
        // StringTokenizer's default delimiters are space, tab, newline, carriage return and form
        // feed, and a run of them counts as one; for example, "cmd  -f x" yields three array
        // slots.
        StringTokenizer st = new StringTokenizer(command);
        String[] cmd = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens(); i++)
            cmd[i] = StringUtil.replaceParameters(request, st.nextToken());
        return cmd;
    }
}
