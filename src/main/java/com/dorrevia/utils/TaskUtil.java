/*
 * Logs Quartz job messages and builds a request from a job's data map.
 */
package com.dorrevia.utils;

import com.dorrevia.common.UserRequest;

import java.util.Iterator;
import java.util.Map;

import org.quartz.JobDataMap;

public class TaskUtil {
	public static void logTask(JobDataMap dataMap, String message, int logType) {
		// "all" logs every entry, "exception" logs only type 3 and "access" logs only the other
		// types; database errors are swallowed. The user is fixed as system and the address as the
		// loopback address.
		String type = dataMap.getString("sys.logType");
		// log type 3 marks an exception
		if (StringUtil.isEqual(type, "all") || (logType == 3 && StringUtil.isEqual(type, "exception")) || (logType != 3 && StringUtil.isEqual(type, "access")))
			try {
				DbUtil.recordLog(dataMap.getString("sys.sysJndi"), "system", "127.0.0.1", message, logType);
			} catch (Exception e) {
			}
	}

	public static UserRequest getDataMapRequest(JobDataMap data) {
		Iterator<?> it = data.entrySet().iterator();
		UserRequest request = new UserRequest();
		while (it.hasNext()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
			request.setAttribute(entry.getKey().toString(), entry.getValue());
		}
		return request;
	}
}
