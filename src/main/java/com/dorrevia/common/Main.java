/*
 * Serves each request by loading the settings into request attributes, resolving the action
 * parameter to a module file under the web root, and checking login and rights. It then hands the
 * module's root element to Page, which builds one control per element by reflection and gathers
 * each control's output around its children's. The collected HTML and scripts are wrapped in a
 * page that loads the Ext and helper scripts. Any failure is logged and shown in the module's
 * errorType, and the finally block closes every connection left under a "jndi." attribute, such as
 * those Query opens.
 */
package com.dorrevia.common;

import com.dorrevia.controls.Control;
import com.dorrevia.controls.ExtControl;
import com.dorrevia.utils.DateUtil;
import com.dorrevia.utils.DbUtil;
import com.dorrevia.utils.FileUtil;
import com.dorrevia.utils.StringUtil;
import com.dorrevia.utils.SysUtil;
import com.dorrevia.utils.WebUtil;
import com.dorrevia.utils.XMLParser;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * The main servlet: runs the module (.xwl) that the parameter action names. Each element of the
 * module is a control, its tag the class name with a lower-case first letter; attributes set its
 * public fields or setters, child elements are child controls. The controls run in document order,
 * and when they made markup or script the page is written.
 */
public class Main extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Starts empty so that an exception thrown before the module is read still has an
		// errorType to pass to showException.
		String errorType = "";
		try {
			request.setCharacterEncoding("utf-8");
			response.setContentType("text/html;charset=utf-8");
			// The trailing slash lets webPath be joined directly with action and with
			// "WEB-INF/settings.xml"; a root of C:\app becomes "C:/app/".
			String webPath = StringUtil.replace(new File(getServletContext().getRealPath("/")).getCanonicalPath(), "\\", "/") + "/";
			String[] settings = XMLData.getBuffer(request, webPath);
			// The settings alternate name, value, so stepping by two pairs each value with its
			// name.
			for (int i = 0; i < settings.length; i += 2)
				request.setAttribute(settings[i], settings[i + 1]);
			Date now = new Date();
			request.setAttribute("sys.path", webPath);
			request.setAttribute("sys.now", DateUtil.dateToString(now));
			request.setAttribute("sys.nowdate", DateUtil.formatStdDate(now));
			String action = request.getParameter("action");
			// The canonical form resolves "." and ".." segments before isSubFolder compares the
			// file with the web root.
			File file = new File(webPath + action).getCanonicalFile();
			if (action == null || !file.isFile() || !FileUtil.isSubFolder(new File(webPath), file))
				throw new Exception("拒绝访问。");
			Element module = new XMLParser(file).document.getRootElement();
			// Read before the login and right checks so that their exceptions are shown in this
			// module's errorType.
			errorType = module.attributeValue("errorType");
			String needLogin = module.attributeValue("needLogin");
			// A false result ends the request here, and this servlet writes nothing.
			if (!WebUtil.checkLogin(needLogin, request, response))
				return;
			if (!WebUtil.userHasRight(needLogin, file, webPath, request))
				throw new Exception("拒绝访问。");
			// Done before page.run so the controls see what it stores in the request.
			FileUtil.saveFileToRequest(request);
			WebUtil.recordLog(request, action, 1);
			Page page = new Page();
			page.run(module, request, response);
			// When no control produced output, nothing is written, leaving the response to
			// whatever the controls did with it.
			if (page.isEmpty())
				return;
			PrintWriter out = response.getWriter();
			out.print("<!DOCTYPE html>\n<html><head><meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\"><title>");
			out.print(StringUtil.toHTML(module.attributeValue("title")));
			out.print("</title><link rel=\"stylesheet\" type=\"text/css\" href=\"ext/resources/css/ext-all.css\">"
					+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"dorrevia/css/wbstyle.css\">"
					+ "<script type=\"text/javascript\" src=\"ext/ext-all.js\"></script>"
					+ "<script type=\"text/javascript\" src=\"dorrevia/controls/fc/FusionCharts.js\"></script>"
					+ "<script type=\"text/javascript\" src=\"dorrevia/script/wbutil.js\"></script></head><body>");
			out.print(page.html);
			// The scripts follow the markup, so the header scripts find the elements they fill.
			out.print("<script type=\"text/javascript\">");
			out.print(page.headerScript);
			// The onReady wrapper is added only when there is Ext script: first scripts, then the
			// nested ext scripts, then the last scripts.
			if (page.firstExtScript.length() + page.extScript.length() + page.lastExtScript.length() > 0)
				out.print("Ext.onReady(function(){" + page.firstExtScript + page.extScript + page.lastExtScript + "});");
			out.print("</script></body></html>");
		} catch (Exception e) {
			// Errors are logged with type 3, against type 1 for the access entry above.
			WebUtil.recordLog(request, SysUtil.getShortError(e), 3);
			try {
				WebUtil.showException(errorType, e, request, response);
			} catch (Exception ex) {
				throw new ServletException(ex);
			}
		} finally {
			// Runs on success and on failure, closing without commit each Connection that a
			// control stored under a "jndi." name.
			for (String name : Collections.list(request.getAttributeNames())) {
				Object value = request.getAttribute(name);
				if (name.startsWith("jndi.") && value instanceof Connection)
					DbUtil.closeConnection((Connection) value, false);
			}
		}
	}

	/**
	 * The output of a module's controls: the markup and the Ext scripts nest as the elements do.
	 */
	private static class Page {
		StringBuilder html = new StringBuilder(), headerScript = new StringBuilder(), firstExtScript = new StringBuilder(),
				extScript = new StringBuilder(), lastExtScript = new StringBuilder();

		boolean isEmpty() {
			return html.length() + headerScript.length() + firstExtScript.length() + extScript.length() + lastExtScript.length() == 0;
		}

		/**
		 * Handles parent's children in document order and recurses into each; isFirstExt stays
		 * true only until the first ExtControl among these siblings.
		 */
		void run(Element parent, HttpServletRequest request, HttpServletResponse response) throws Exception {
			boolean isFirstExt = true;
			for (Element element : elements(parent)) {
				// The control class needs an accessible no-argument constructor.
				Control control = (Control) controlClass(element).newInstance();
				control.setRequest(request);
				control.setResponse(response);
				for (Object item : element.attributes()) {
					Attribute attribute = (Attribute) item;
					// {#name#} references in attribute values are replaced from the request before
					// the value is set.
					setAttribute(control, attribute.getName(), StringUtil.replaceParameters(request, attribute.getValue()));
				}
				if (control instanceof ExtControl) {
					ExtControl ext = (ExtControl) control;
					boolean hasExtChild = false, hasNoneExtChild = false;
					for (Element child : elements(element)) {
						// Classifying a child resolves its class too, so an unknown tag fails here
						// with ClassNotFoundException.
						if (ExtControl.class.isAssignableFrom(controlClass(child)))
							hasExtChild = true;
						else
							hasNoneExtChild = true;
					}
					ext.setClassName(element.getName());
					// Children of the module's root element get an empty parent class name.
					ext.setParentClassName(parent.isRootElement() ? "" : parent.getName());
					ext.setIsFirstExtChild(isFirstExt);
					ext.setHasExtChild(hasExtChild);
					ext.setHasNoneExtChild(hasNoneExtChild);
					isFirstExt = false;
				}
				// Headers are appended before the recursion and footers after it, so the
				// children's HTML and ext scripts land between their parent's.
				control.create();
				headerScript.append(control.getHeaderScript());
				firstExtScript.append(control.getFirstExtScript());
				html.append(control.getHeader());
				extScript.append(control.getExtHeaderScript());
				run(element, request, response);
				html.append(control.getFooter());
				extScript.append(control.getExtFooterScript());
				lastExtScript.append(control.getLastExtScript());
			}
		}

		@SuppressWarnings("unchecked")
		private static List<Element> elements(Element element) {
			return element.elements();
		}

		private static Class<?> controlClass(Element element) throws ClassNotFoundException {
			String tag = element.getName();
			// A tag "extPanel" loads com.dorrevia.controls.ExtPanel; only the first letter is
			// raised.
			return Class.forName("com.dorrevia.controls." + tag.substring(0, 1).toUpperCase() + tag.substring(1));
		}

		/**
		 * name goes to setName; otherwise the public field of that name, else its public setter.
		 */
		private static void setAttribute(Control control, String name, String value) throws Exception {
			if (name.equals("name")) {
				control.setName(value);
				return;
			}
			Field field;
			try {
				// getField finds public fields only, inherited ones included.
				field = control.getClass().getField(name);
			} catch (NoSuchFieldException e) {
				// The setter must take one String; "labelWidth" calls setLabelWidth(String), and a
				// missing one throws NoSuchMethodException.
				control.getClass().getMethod("set" + name.substring(0, 1).toUpperCase() + name.substring(1), String.class).invoke(control, value);
				return;
			}
			// Boolean fields get the text converted by getStringBool; any other field receives the
			// String unchanged.
			if (field.getType() == boolean.class)
				field.setBoolean(control, StringUtil.getStringBool(value));
			else
				field.set(control, value);
		}
	}
}
