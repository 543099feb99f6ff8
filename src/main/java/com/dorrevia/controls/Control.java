package com.dorrevia.controls;

import com.dorrevia.utils.StringUtil;

import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of every control. descript() fills the control's output: header and footer are HTML,
 * headerScript goes before Ext.onReady, and firstExtScript, extHeaderScript, extFooterScript and
 * lastExtScript go inside it. The page puts a control's children between its header and footer, and
 * between its extHeaderScript and extFooterScript.
 */
public abstract class Control {
	public String caption = "";
	public String value = "";
	public String hint = "";
	public String width = "";
	public String height = "";
	public String style = "";
	public String color = "";
	public String bgColor = "";
	public String bgImage = "";
	public String margin = "";
	public String padding = "";
	public String classTag = "";
	public String tag = "";
	// Script of the module author's, put before Ext.onReady.
	public String script = "";
	protected String name = "";
	protected StringBuilder express = new StringBuilder();
	protected StringBuilder property = new StringBuilder();
	protected HttpServletRequest request;
	protected HttpServletResponse response;
	private StringBuilder header = new StringBuilder();
	private StringBuilder footer = new StringBuilder();
	private StringBuilder headerScript = new StringBuilder();
	private StringBuilder firstExtScript = new StringBuilder();
	private StringBuilder extHeaderScript = new StringBuilder();
	private StringBuilder extFooterScript = new StringBuilder();
	private StringBuilder lastExtScript = new StringBuilder();

	protected abstract void descript() throws Exception;

	public void create() throws Exception {
		descript();
		setHeaderScript(this.script);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	public String getCaption() {
		return StringUtil.toExpress(this.caption);
	}

	public String getOriginCaption() {
		return this.caption;
	}

	public String getValue() {
		return StringUtil.toExpress(this.value);
	}

	protected String fetchString(String name) {
		return StringUtil.fetchString(this.request, name);
	}

	protected ResultSet fetchResultSet(String name) {
		return (ResultSet) this.request.getAttribute(name);
	}

	private void addExpress(String key, String value) {
		if (this.express.length() > 0)
			this.express.append(",");
		this.express.append(key).append(":").append(value);
	}

	/**
	 * key:value with the value as script; nothing when the value is empty.
	 */
	protected void setExpress(String key, String value) {
		if (!StringUtil.isEmpty(value))
			addExpress(key, value);
	}

	/**
	 * key:"value"; the value is not escaped. Nothing when it is empty.
	 */
	protected void setExpressString(String key, String value) {
		if (!StringUtil.isEmpty(value))
			addExpress(key, "\"" + value + "\"");
	}

	/**
	 * A number as it is, anything else (such as "100%") quoted.
	 */
	protected void setNumberExpress(String key, String value) {
		if (StringUtil.isNumeric(value, true))
			setExpress(key, value);
		else
			setExpressString(key, value);
	}

	/**
	 * A number, true or false as script, anything else quoted.
	 */
	protected void setExpressAuto(String key, String value) {
		if (StringUtil.isNumeric(value, true) || StringUtil.isEqual(value, "true") || StringUtil.isEqual(value, "false"))
			setExpress(key, value);
		else
			setExpressString(key, value);
	}

	/**
	 * key:{value}, an object literal.
	 */
	protected void setStatement(String key, String value) {
		if (!StringUtil.isEmpty(value))
			addExpress(key, "{" + value + "}");
	}

	/**
	 * key:[value], an array literal.
	 */
	protected void setClause(String key, String value) {
		if (!StringUtil.isEmpty(value))
			addExpress(key, "[" + value + "]");
	}

	/**
	 * Adds name:value; to style.
	 */
	protected void setStyleOption(String name, String value) {
		if (!StringUtil.isEmpty(value))
			this.style = this.style + name + ":" + value + ";";
	}

	/**
	 * Adds name="value" to the HTML attributes, joined by spaces.
	 */
	protected void setProperty(String name, String value) {
		if (StringUtil.isEmpty(value))
			return;
		if (this.property.length() > 0)
			this.property.append(" ");
		this.property.append(name).append("=\"").append(value).append("\"");
	}

	/**
	 * id, class, style (with the size, colours and spacing) and the raw tag text.
	 */
	protected void setComponentProperty() {
		setProperty("id", this.name);
		setProperty("class", this.classTag);
		setStyleOption("width", this.width);
		setStyleOption("height", this.height);
		setStyleOption("color", this.color);
		setStyleOption("background-color", this.bgColor);
		if (!StringUtil.isEmpty(this.bgImage))
			setStyleOption("background-image", "url(" + this.bgImage + ")");
		setStyleOption("margin", this.margin);
		setStyleOption("padding", this.padding);
		setProperty("style", this.style);
		if (!StringUtil.isEmpty(this.tag)) {
			if (this.property.length() > 0)
				this.property.append(" ");
			this.property.append(this.tag);
		}
	}

	/**
	 * The component attributes of a form element, with its name.
	 */
	protected void setControlProperty() {
		setProperty("name", this.name);
		setComponentProperty();
	}

	protected void setHeaderProperty(String tagName) {
		setHeader("<" + tagName + (this.property.length() > 0 ? " " + this.property : "") + ">");
	}

	protected void setHeader(String text) {
		this.header.append(text);
	}

	protected void setFooter(String text) {
		this.footer.insert(0, text);
	}

	protected void setHeaderScript(String text) {
		this.headerScript.append(text);
	}

	protected void setFirstExtScript(String text) {
		this.firstExtScript.append(text);
	}

	protected void setExtHeaderScript(String text) {
		this.extHeaderScript.append(text);
	}

	protected void setExtFooterScript(String text) {
		this.extFooterScript.insert(0, text);
	}

	protected void setLastExtScript(String text) {
		this.lastExtScript.insert(0, text);
	}

	public String getHeader() {
		return this.header.toString();
	}

	public String getFooter() {
		return this.footer.toString();
	}

	public String getHeaderScript() {
		return this.headerScript.toString();
	}

	public String getFirstExtScript() {
		return this.firstExtScript.toString();
	}

	public String getExtHeaderScript() {
		return this.extHeaderScript.toString();
	}

	public String getExtFooterScript() {
		return this.extFooterScript.toString();
	}

	public String getLastExtScript() {
		return this.lastExtScript.toString();
	}
}
