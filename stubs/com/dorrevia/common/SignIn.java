/*
 * Sign-in stand-in: the platform's sign-in service is not part of this code. With login.xwl it
 * signs a WB_USER row in: login.xwl's Query "login" finds the row by user name and password, and
 * this method puts it into the session keys that WebUtil.checkLogin copies, then opens the page
 * first asked for. Without a matching row it prints the sign-in form.
 */
package com.dorrevia.common;

import com.dorrevia.utils.DateUtil;
import com.dorrevia.utils.StringUtil;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SignIn {
	public void signIn(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String target = request.getParameter("target");
		if (target == null) {
			// Forwarded here by checkLogin: the page first asked for is the forward's original URL.
			String query = (String) request.getAttribute("javax.servlet.forward.query_string");
			target = (String) request.getAttribute("javax.servlet.forward.request_uri");
			target = target == null ? "" : target + (query == null ? "" : "?" + query);
		}
		String user = (String) request.getAttribute("login.USERNAME");
		if (!StringUtil.isEmpty(user)) {
			HttpSession session = request.getSession(true);
			String roles = (String) request.getAttribute("login.ROLENAME");
			session.setAttribute("sys.user", user);
			session.setAttribute("sys.roles", roles);
			session.setAttribute("sys.role", StringUtil.split(roles, ",")[0]);
			session.setAttribute("sys.scope", request.getAttribute("login.SCOPE"));
			session.setAttribute("sys.realname", request.getAttribute("login.REAL_NAME"));
			session.setAttribute("sys.code", request.getAttribute("login.CODE"));
			session.setAttribute("sys.lastaccess", DateUtil.dateToString(new Date()));
			session.setAttribute("sys.rootpath", request.getAttribute("sys.path") + "WEB-INF/myfile/" + request.getAttribute("login.ROOT_PATH"));
			if (!StringUtil.isEmpty(target))
				response.sendRedirect(target);
			else
				response.getWriter().print("已登录。");
			return;
		}
		response.getWriter().print("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>登录</title></head><body>"
				+ "<form method=\"post\" action=\"main?action=dorrevia/system/login.xwl\">"
				+ (request.getParameter("username") == null ? "" : "<p class=\"error\">用户名或密码错误。</p>")
				+ "<p>用户名 <input name=\"username\"></p><p>密码 <input type=\"password\" name=\"password\"></p>"
				+ "<input type=\"hidden\" name=\"target\" value=\"" + StringUtil.toHTML(target) + "\">"
				+ "<input type=\"submit\" value=\"登录\"></form></body></html>");
	}
}
