/*
 * Quartz job that removes expired users in two stages, stopping at the first failure and logging
 * it with status 2. First it reads the ROOT_PATH of every WB_USER whose SCOPE appears in
 * WB_EXPSCOPE. It deletes those folders under the application's WEB-INF/myfile directory and then
 * removes empty folders there. Only then does it run the clearExpired.txt SQL file with a request
 * built from the job data.
 */
package com.dorrevia.task;

import com.dorrevia.common.UserRequest;
import com.dorrevia.utils.DateUtil;
import com.dorrevia.utils.DbUtil;
import com.dorrevia.utils.FileUtil;
import com.dorrevia.utils.StringUtil;
import com.dorrevia.utils.SysUtil;
import com.dorrevia.utils.TaskUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 删除失效用户（含根目录）
 */
public class ClearUsers implements Job {

    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap dataMap = context.getJobDetail().getJobDataMap();
        Connection connection = null;
        PreparedStatement statement = null;
        Date year = DateUtil.incYear(new Date(), -1);
        long start = System.currentTimeMillis();
        String jobName = context.getJobDetail().getName();
        try {
            UserRequest request = TaskUtil.getDataMapRequest(dataMap);
            // The date one year before now is stored formatted as oneYearAgo, so it is available
            // in the request passed to the SQL file run below.
            request.setAttribute("oneYearAgo", DateUtil.formatStdDate(year));
            connection = DbUtil.getConnection(dataMap.getString("sys.sysJndi"));
            // 删除所有失效客户的根目录
            statement = connection.prepareStatement("select ROOT_PATH from WB_USER a where ROOT_PATH "
                    + "is not null and exists (select 1 from WB_EXPSCOPE b where a.SCOPE=b.SCOPE)");
            ResultSet rs = statement.executeQuery();
            String root = request.getAttribute("sys.path").toString() + "WEB-INF/myfile";
            while (rs.next()) {
                String fn = rs.getString(1);
                // Empty paths are skipped because new File(root, "") resolves to root itself, and
                // deleting that would remove every user's folder.
                if (StringUtil.isEmpty(fn)) continue;
                File file = new File(root, fn);
                if (file.exists())
                    FileUtil.deleteFolder(file);
            }
            DbUtil.closeResultSet(rs);
            // Runs after the per-user deletes, so folders that those deletes left empty are
            // removed as well.
            FileUtil.clearEmptyFolder(new File(root));
            // 执行清除sql文件
            DbUtil.executeSqlFile(request, null, request.getAttribute("sys.path")
                    + "dorrevia/data/sql/clearExpired.txt", false, true, "utf-8");
            String spent = Long.toString((System.currentTimeMillis() - start) / 1000);
            TaskUtil.logTask(dataMap, "执行 [" + jobName + "] 完成，耗时" + spent + "秒", 1);
        } catch (Exception ex) {
            TaskUtil.logTask(dataMap, "执行 [" + jobName + "] 失败。" + SysUtil.getShortError(ex), 2);
        } finally {
            if (statement != null) DbUtil.closeStatement(statement);
            if (connection != null) DbUtil.closeConnection(connection, false);
        }
    }
}
