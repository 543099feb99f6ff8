/*
 * Servlet helpers that move login, role and error data between the session, request attributes and
 * the response. checkLogin copies session values such as sys.user, sys.roles and sys.scope into
 * the request, where recordLog and userHasRight read them. showException calls setErrorString to
 * store the error text before writing or forwarding.
 */
package com.dorrevia.utils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class WebUtil {

	/**
	 * Returns the index of the first listed name found in the upper-cased User-Agent, so 0 for
	 * MSIE and 4 for SAFARI. A header holding both CHROME and SAFARI gives 2, since CHROME is
	 * checked first; a missing or unmatched header gives 5.
	 */
	public static int getBrowser(HttpServletRequest request) {
		String user = request.getHeader("User-Agent");
		if (user != null) {
			String[] browsers = { "MSIE", "FIREFOX", "CHROME", "OPERA", "SAFARI" };
			int count = browsers.length;
			user = user.toUpperCase();
			for (int i = 0; i < count; i++)
				if (user.indexOf(browsers[i]) != -1)
					return i;
			return 5;
		} else
			return 5;
	}

	/**
	 * Re-reads the name's bytes, encoded in charset or the platform default, as ISO-8859-1
	 * characters, one per byte; an unsupported charset returns the name unchanged.
	 */
	public static String getFileName(String fileName, String charset) {
		try {
			if (StringUtil.isEmpty(charset))
				return new String(fileName.getBytes(), "ISO-8859-1");
			else
				return new String(fileName.getBytes(charset), "ISO-8859-1");
		} catch (Exception e) {
			return fileName;
		}
	}

	public static void recordLog(HttpServletRequest request, String message, int logType) {
		// Same sys.logType filter as for jobs: "all" logs everything, "exception" only type 3,
		// "access" only the rest; database errors are swallowed.
		String type = (String) request.getAttribute("sys.logType");
		// log type 3 marks an exception
		if (StringUtil.isEqual(type, "all") || (logType == 3 && StringUtil.isEqual(type, "exception")) || (logType != 3 && StringUtil.isEqual(type, "access"))) {
			String user = (String) request.getAttribute("sys.user");
			try {
				DbUtil.recordLog(StringUtil.fetchString(request, "sys.sysJndi"), user, request.getRemoteAddr(), message, logType);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * "none" or a committed response does nothing, and "system" rethrows. Otherwise the error text
	 * is stored first, so the written text or the forwarded exception page can read it, and reset
	 * drops any buffered output.
	 */
	public static void showException(String type, Exception exception, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (StringUtil.isEqual(type, "none") || response.isCommitted())
			return;
		else if (StringUtil.isEqual(type, "system"))
			throw exception;
		else {
			setErrorString(request, exception);
			response.reset();
			if (StringUtil.isEqual(type, "mark")) {
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().print(request.getAttribute("sys.shortError"));
			} else {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				request.getRequestDispatcher("main?action=dorrevia/system/exception.xwl").forward(request, response);
			}
		}
	}

	public static boolean checkLogin(String needLogin, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (StringUtil.getStringBool(needLogin)) {
			HttpSession session = request.getSession(false);
			// A session that still holds sys.verifyCode counts as not logged in, like a missing
			// session, and gets 401 and the login page.
			if (session == null || (session.getAttribute("sys.verifyCode") != null)) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				request.getRequestDispatcher("main?action=dorrevia/system/login.xwl").forward(request, response);
				return false;
			} else {
				request.setAttribute("sys.user", session.getAttribute("sys.user"));
				request.setAttribute("sys.role", session.getAttribute("sys.role"));
				request.setAttribute("sys.scope", session.getAttribute("sys.scope"));
				request.setAttribute("sys.realname", session.getAttribute("sys.realname"));
				request.setAttribute("sys.code", session.getAttribute("sys.code"));
				request.setAttribute("sys.lastaccess", session.getAttribute("sys.lastaccess"));
				request.setAttribute("sys.rootpath", session.getAttribute("sys.rootpath"));
				request.setAttribute("sys.roles", session.getAttribute("sys.roles"));
			}
		}
		return true;
	}

	public static boolean userHasRight(String needLogin, File file, String webPath, HttpServletRequest request) throws Exception {
		Object scopeValue = request.getAttribute("sys.scope");
		String scope;
		if (scopeValue == null) {
			scope = "";
		} else {
			scope = scopeValue.toString();
		}
		// Checks apply only when both login and role are required. Access is refused if
		// FileUtil.canExecute denies the roles and scope, for files under application/system
		// unless scope is "system", and for anything under WEB-INF/myfile.
		if (StringUtil.getStringBool(needLogin) && StringUtil.getStringBool(request.getAttribute("sys.needRole").toString())) {
			if (!FileUtil.canExecute(new File(webPath + "dorrevia/application"), file, StringUtil.split(request.getAttribute("sys.roles").toString(), ","),scope) || (FileUtil.isSubFolder(new File(webPath + "dorrevia/application/system"), file) && !StringUtil
					.isEqual(scope, "system"))
					|| (FileUtil.isSubFolder(new File(webPath + "/WEB-INF/myfile"), file))) {
				return false;
			}
		}
		return true;
	}

	public static void setErrorString(HttpServletRequest request, Exception exception) {
		StringWriter swriter = new StringWriter();
		exception.printStackTrace(new PrintWriter(swriter, true));
		request.setAttribute("sys.longError", StringUtil.toHTML(swriter.toString()));
		request.setAttribute("sys.shortError", SysUtil.getShortError(exception));

	}
}
