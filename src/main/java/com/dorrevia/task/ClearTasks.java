/*
 * Quartz job that deletes non-recurring WB_DO entries, meaning those with a null INTERVAL_TYPE,
 * whose END_DATE is more than 180 days before now. It takes the connection from sys.sysJndi and
 * runs one parameterized delete. It then logs status 1 with the elapsed whole seconds, or status 2
 * with the short error, and closes the statement and connection in finally.
 */
package com.dorrevia.task;

import com.dorrevia.utils.DateUtil;
import com.dorrevia.utils.DbUtil;
import com.dorrevia.utils.SysUtil;
import com.dorrevia.utils.TaskUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 清空180天以前结束的非循环任务（WB_DO）
 */
public class ClearTasks implements Job {

    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap dataMap = context.getJobDetail().getJobDataMap();
        Connection connection = null;
        PreparedStatement statement = null;
        long start = System.currentTimeMillis();
        String jobName = context.getJobDetail().getName();
        try {
            connection = DbUtil.getConnection(dataMap.getString("sys.sysJndi"));
            // Recurring rows stay whatever their END_DATE, because any non-null INTERVAL_TYPE
            // fails the first condition.
            statement = connection.prepareStatement("delete from WB_DO where INTERVAL_TYPE is null and END_DATE < ?");
            statement.setTimestamp(1, new Timestamp(DateUtil.incDay(new Date(), -180).getTime()));
            statement.executeUpdate();
            String spent = Long.toString((System.currentTimeMillis() - start) / 1000);
            TaskUtil.logTask(dataMap, "执行 [" + jobName + "] 完成，耗时" + spent + "秒", 1);
        } catch (Exception ex) {
            TaskUtil.logTask(dataMap, "执行 [" + jobName + "] 失败。" + SysUtil.getShortError(ex), 2);
        } finally {
            if (statement != null) DbUtil.closeStatement(statement);
            DbUtil.closeConnection(connection, false);
        }
    }
}
