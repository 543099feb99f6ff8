/*
 * Manages scheduled tasks stored in the WB_TASK table against the default Quartz scheduler. It
 * lists rows one page at a time, each with its job's trigger fire times, and it builds JobDetail
 * and Trigger objects from rows to schedule them. It also deletes, resumes or reloads jobs named
 * in request parameters. Listing goes through getTasks and scheduling through loadTasks; both run
 * a Query and then read its ResultSet from a request attribute. Jobs are keyed by task name in the
 * scheduler's default group, with columns read by position: 1 name, 2 type, 3 expression, 4 start,
 * 5 end, 6 class, 7 status, 8 description.
 */
package com.dorrevia.task;

import com.dorrevia.common.XMLData;
import com.dorrevia.controls.Query;
import com.dorrevia.utils.DateUtil;
import com.dorrevia.utils.StringUtil;

import java.sql.ResultSet;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;
import org.quartz.impl.StdSchedulerFactory;

public class TaskControl {
    /**
     * Lists tasks of every class, filtered only by the findTskCombo name pattern.
     */
    public void getTaskList(HttpServletRequest request, HttpServletResponse response) throws Exception{
        getTasks(request, response, null);
    }
    
    //根据JAVA类名获取任务列表
    public void getTaskByCls(HttpServletRequest request, HttpServletResponse response) throws Exception{
        // Same listing, but only rows whose CLASS_NAME equals QueryTask.
        getTasks(request, response, "com.dorrevia.task.QueryTask");
    }
    
    //生成任务列表的内部函数
    private void getTasks(HttpServletRequest request, HttpServletResponse response, String clsName) throws Exception{
        Query query = new Query();
        Scheduler sched = StdSchedulerFactory.getDefaultScheduler();
        StringBuilder buffer = new StringBuilder();
        int count = 0;
        boolean first = true;
        int start,limit,end;
        String sstart = request.getParameter("start");
        String slimit = request.getParameter("limit");
        // start becomes a 1-based row number, so a request start of 0 with limit 20 keeps rows 1
        // to 20, and start 20 keeps rows 21 to 40.
        if(sstart == null){
            start = 1;
        }else{
            start = Integer.parseInt(sstart) + 1;
        }
        if(slimit == null){
            // Without a limit, end works out to Integer.MAX_VALUE - 1, so start + limit cannot
            // overflow.
            limit = Integer.MAX_VALUE - start;
        }else{
            limit = Integer.parseInt(slimit);
        }
        end = start + limit - 1;
        query.setRequest(request);
        if(clsName == null){
            query.sql = "select * from WB_TASK where TASK_NAME like {?findTskCombo?}";
        }else{//根据类名查找
            query.sql = "select * from WB_TASK where CLASS_NAME='" + clsName
                + "' and TASK_NAME like {?findTskCombo?}";
        }
        query.jndi = StringUtil.fetchString(request, "sys.sysJndi");
        query.setName("query.WB_TASK");
        query.create();
        // create() leaves the ResultSet in the request attribute named by setName, so the two
        // names must match.
        ResultSet rs = (ResultSet)request.getAttribute("query.WB_TASK");
        while(rs.next()){
            // Every matching row is counted, even those outside the page, so count ends as the
            // total that is sent with the page.
            count++;
            if(count < start || count > end){
                continue;
            }
            // first decides whether a comma is needed before the next row object.
            if(first){
                first = false;
            }else{
                buffer.append(",");
            }
            String jobName = rs.getString(1);
            buffer.append("{name:\"");
            buffer.append(StringUtil.toExpress(jobName));
            buffer.append("\",type:\"");
            buffer.append(rs.getInt(2));
            buffer.append("\",express:\"");
            buffer.append(StringUtil.toExpress(rs.getString(3)));
            buffer.append("\",start:\"");
            //从数据库中取出一个datetime类型的值
            Date date = rs.getTimestamp(4);
            if(date == null){
                buffer.append("");
            }else{
                buffer.append(DateUtil.dateToString(date));
            }
            buffer.append("\",end:\"");
            date = rs.getTimestamp(5);
            if(date == null){
                buffer.append("");
            }else{
                buffer.append(DateUtil.dateToString(date));
            }
            // Fire times come from the live scheduler, not the table; only the first trigger of
            // the job is shown, and a task with no scheduled job gets empty previous and next
            // values.
            Trigger[] triggers = sched.getTriggersOfJob(jobName, Scheduler.DEFAULT_GROUP);
            buffer.append("\",previous:\"");
            if((triggers != null) && (triggers.length > 0)){
                buffer.append(DateUtil.dateToString(triggers[0].getPreviousFireTime()));
            }else{
                buffer.append("");
            }
            buffer.append("\",next:\"");
            if((triggers != null) && (triggers.length > 0)){
                buffer.append(DateUtil.dateToString(triggers[0].getNextFireTime()));
            }else{
                buffer.append("");
            }
            buffer.append("\",className:\"");
            buffer.append(rs.getString(6));
            buffer.append("\",status:\"");
            buffer.append(rs.getInt(7));
            buffer.append("\",desc1:\"");
            buffer.append(StringUtil.toExpress(rs.getString(8)));
            buffer.append("\"}");
        }
        buffer.append("]}");
        // The prefix is inserted after the loop because total is known only once every row has
        // been counted, giving an object literal with unquoted keys such as {total:35,row:[...]}.
        buffer.insert(0, "{total:" + count + ",row:[");
        //输出数据
        response.getWriter().print(buffer.toString());
    }
    
    /**
     * Shuts the scheduler down, then schedules every row whose status is not 1; start is called
     * only after a row has been scheduled, so if no row qualifies, nothing here starts it.
     */
    public void startTasks(HttpServletRequest request, HttpServletResponse response) throws Exception{
        //先重起调度器        
        StdSchedulerFactory.getDefaultScheduler().shutdown();
        //加载数据库中的任务
        loadTasks(request, "select * from WB_TASK");
    }
    
    //调度器是否启动
    public void getSchedulerStatus(HttpServletRequest request, HttpServletResponse response) throws Exception{
        // Reports the state as a Boolean request attribute instead of writing to the response.
        request.setAttribute("taskStarted", 
                StdSchedulerFactory.getDefaultScheduler().isStarted());
    }
    
    //调度器关闭
    public void shutdownTasks(HttpServletRequest request, HttpServletResponse response) throws Exception{
        StdSchedulerFactory.getDefaultScheduler().shutdown();
    }
    
    //暂停或开始任务
    public void pauseJobs(HttpServletRequest request, HttpServletResponse response) throws Exception{
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        // names is a JSON array of objects with a name field; a true status deletes each job,
        // while a false one resumes it, or loads it from the table when the scheduler has no job
        // of that name.
        JSONArray array = new JSONArray(request.getParameter("names"));
        int length = array.length();
        boolean stop = StringUtil.getStringBool(request.getParameter("status"));
        for(int i=0;i<length;i++){
            String name = array.getJSONObject(i).getString("name");
            if(stop){
                scheduler.deleteJob(name, Scheduler.DEFAULT_GROUP);
            }else{
                JobDetail detail = scheduler.getJobDetail(name, Scheduler.DEFAULT_GROUP);
                if(detail == null){
                    // The SQL refers to {?tmp.name?}, so the name is stored under that request
                    // attribute first.
                    request.setAttribute("tmp.name", name);
                    loadTasks(request, "select * from WB_TASK where TASK_NAME={?tmp.name?}");
                }else{
                    scheduler.resumeJob(name, Scheduler.DEFAULT_GROUP);    
                }
            }
        }
    }
    
    //删除任务
    public void removeJob(HttpServletRequest request, HttpServletResponse response) throws Exception{
        removeTask(request.getParameter("grid"), "name");
    }
    
    //用户界面删除多个任务
    public void removeJobA(HttpServletRequest request, HttpServletResponse response) throws Exception{
        removeTask(request.getParameter("queryGrid"), "TASK_NAME");
    }
    
    /**
     * grid is a JSON array of row objects and name is the field holding each job name; jobs leave
     * the scheduler only, while their WB_TASK rows stay.
     */
    private void removeTask(String grid, String name) throws Exception{
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        JSONArray array = new JSONArray(grid);
        int length = array.length();
        for(int i=0;i<length;i++){
            scheduler.deleteJob(array.getJSONObject(i).getString(name), Scheduler.DEFAULT_GROUP);
        }
    }
    
    //合并查询时，设置组合后的名称
    public void mergeTaskQuery(HttpServletRequest request, HttpServletResponse response) throws Exception{
        // Builds a combined label such as A (B) from findCombo1 A and name B; without findCombo1
        // the name is left as it is.
        if(request.getParameter("findCombo1") != null){
            request.setAttribute("name", request.getParameter("findCombo1") + " (" +
                    request.getParameter("name") + ")");
        }
    }
    
    //根据任务名称启动任务
    public void startTaskByName(HttpServletRequest request, HttpServletResponse response) throws Exception{
        // An empty TASK_NAME schedules nothing.
        if(!StringUtil.isEmpty(request.getParameter("TASK_NAME"))){
            //加载指定任务
            loadTasks(request, "select * from WB_TASK where TASK_NAME={?TASK_NAME?}");            
        }
    }
    
    //更新指定任务
    public void updateTaskByName(HttpServletRequest request, HttpServletResponse response) throws Exception{
        // The job is deleted under its old name before the row under the new TASK_NAME is loaded,
        // because scheduleJob fails when a job of that name already exists and a renamed task
        // would otherwise stay scheduled.
        StdSchedulerFactory.getDefaultScheduler().deleteJob(
                request.getParameter("oldTask"), Scheduler.DEFAULT_GROUP);
        loadTasks(request, "select * from WB_TASK where TASK_NAME={?TASK_NAME?}");
    }
    
    public void updateJob(HttpServletRequest request, HttpServletResponse response) throws Exception{
        // Same delete-then-reload sequence as updateTaskByName, using the oldName and name
        // parameters.
        StdSchedulerFactory.getDefaultScheduler().deleteJob(
                request.getParameter("oldName"), Scheduler.DEFAULT_GROUP);
        loadTasks(request, "select * from WB_TASK where TASK_NAME={?name?}");
    }
    
    //根据xml文件进行初始化
    private void bufferToJob(JobDetail job, HttpServletRequest request, String webPath) throws Exception{
        JobDataMap dataMap = job.getJobDataMap();
        // The list holds alternating keys and values and is read two at a time, so its length must
        // be even.
        String[] list = XMLData.getBuffer(request, webPath);
        int listLength = list.length;
        for(int i=0;i<listLength;i+=2){
            dataMap.put(list[i], list[i + 1]);
        }
        //加入web路径
        dataMap.put("sys.path", webPath);
        //当前时间
        Date dt = new Date();
        dataMap.put("sys.now", DateUtil.dateToString(dt));
        dataMap.put("sys.nowdate", DateUtil.formatStdDate(dt));
    }
    
    //加载WB_TASK表中的任务，跳过状态为1的任务
    private void loadTasks(HttpServletRequest request, String sql) throws Exception{
        Query query = new Query();
        Scheduler sched = StdSchedulerFactory.getDefaultScheduler();
        Trigger trigger = null;
        // sys.path must already be set on the request; it becomes the webPath in every job's data
        // map.
        String path = request.getAttribute("sys.path").toString();
        query.setRequest(request);
        query.sql = sql;
        query.jndi = StringUtil.fetchString(request, "sys.sysJndi");
        query.setName("query.loadTASK");
        query.create();
        ResultSet rs = (ResultSet)request.getAttribute("query.loadTASK");
        while(rs.next()){
            // Rows with status 1 are skipped and never scheduled here.
            if(rs.getInt(7) == 1){
                continue;
            }
            String name = rs.getString(1);
            JobDetail job = new JobDetail(name,
                    Scheduler.DEFAULT_GROUP, Class.forName(rs.getString(6)));
            bufferToJob(job, request, path);
            job.setDescription(rs.getString(8));
            String express = rs.getString(3);
            // Spaces are turned into colons before splitting, so a daily expression written as
            // 8:30 or as 8 30 yields two parts.
            String[] exps = StringUtil.split(StringUtil.replace(express, " ", ":"), ":");
            // Types 0 to 2 read the whole expression as one interval number; types 3 to 6 use the
            // split parts and throw when their count is wrong, e.g. a weekly 2:9:0 passes 2, 9 and
            // 0 in order to makeWeeklyTrigger.
            switch(rs.getInt(2)){
                case 0:
                    //秒钟
                    trigger = TriggerUtils.makeSecondlyTrigger(Integer.parseInt(express));
                    break;
                case 1:
                    //分钟
                    trigger = TriggerUtils.makeMinutelyTrigger(Integer.parseInt(express));
                    break;
                case 2:
                    //小时
                    trigger = TriggerUtils.makeHourlyTrigger(Integer.parseInt(express));
                    break;
                case 3:
                    //天
                    if(exps.length != 2){
                        throw new Exception("日表达式错误。");
                    }else{
                        trigger = TriggerUtils.makeDailyTrigger(Integer.parseInt(exps[0]),
                                Integer.parseInt(exps[1]));
                    }
                    break;
                case 4:
                    //周
                    if(exps.length != 3){
                        throw new Exception("周表达式错误。");
                    }else{
                        trigger = TriggerUtils.makeWeeklyTrigger(Integer.parseInt(exps[0]),
                                Integer.parseInt(exps[1]), Integer.parseInt(exps[2]));
                    }
                    break;
                case 5:
                    //月
                    if(exps.length != 3){
                        throw new Exception("月表达式错误。");
                    }else{
                        trigger = TriggerUtils.makeMonthlyTrigger(Integer.parseInt(exps[0]),
                                Integer.parseInt(exps[1]), Integer.parseInt(exps[2]));
                    }
                    break;
                case 6:
                    //次
                    if(exps.length != 2){
                        throw new Exception("次表达式错误。");
                    }else{
                        trigger = TriggerUtils.makeImmediateTrigger(Integer.parseInt(exps[0]),
                                Integer.parseInt(exps[1]));
                    }
                    break;
            }
            // The trigger takes the task's name; columns 4 and 5 change its start and end only
            // when they are not null, otherwise the times set by TriggerUtils are kept.
            trigger.setName(name);
            //从数据库中取出一个datetime类型的值
            Date date = rs.getTimestamp(4);
            if(date != null){
                trigger.setStartTime(date);
            }
            date = rs.getTimestamp(5);
            if(date != null){
                trigger.setEndTime(date);
            }
            //进行调度
            sched.scheduleJob(job, trigger);
            //启动调度器
            sched.start();
        }
    }
}
