/*
 * Quartz job that deletes WB_LOG rows whose LOG_DATE is more than 180 days before the run, using
 * the connection named by sys.sysJndi in the job data. A successful run is logged through TaskUtil
 * with status 1 and the elapsed seconds. Any exception is caught and logged with status 2, so the
 * job never rethrows.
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
 * 清空180天以前的系统日志（WB_LOG）
 */
public class ClearLogs implements Job {

    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap dataMap = context.getJobDetail().getJobDataMap();
        Connection connection = null;
        PreparedStatement statement = null;
        long start = System.currentTimeMillis();
        String jobName = context.getJobDetail().getName();
        try {
            connection = DbUtil.getConnection(dataMap.getString("sys.sysJndi"));
            statement = connection.prepareStatement("delete from WB_LOG where LOG_DATE < ?");
            // The cutoff keeps the current time of day, so rows from the cutoff day that are
            // earlier in the day than now are deleted too.
            statement.setTimestamp(1, new Timestamp(DateUtil.incDay(new Date(), -180).getTime()));
            statement.executeUpdate();
            // Integer division, so a run shorter than one second reports 0.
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
