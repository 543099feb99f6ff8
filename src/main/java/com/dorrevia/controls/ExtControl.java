/*
 * Builds the client-side Ext JS code for one UI component: the component's options are gathered
 * into the inherited express buffer, and then HTML header and footer fragments plus script
 * fragments are emitted. Subclasses implement descript(), which typically calls
 * setComponentExpress and the event helpers first and then createExtControl or createExtStatement
 * to wrap the collected options in a script. The caller must set the child and parent flags before
 * descript() runs, because they decide whether the component becomes an inline item of its parent
 * or a standalone variable. They also decide whether an items array is left open for the
 * children's scripts.
 */
package com.dorrevia.controls;

import com.dorrevia.utils.StringUtil;

public abstract class ExtControl extends Control {
	/**
	 * False for every child except the first, so setComma puts a separator before each later
	 * sibling's item literal.
	 */
	protected boolean isFirstExtChild = false;
	protected boolean hasExtChild = false;
	/**
	 * True when the component holds plain markup, which is then wrapped in a hidden div and
	 * referenced through contentEl.
	 */
	protected boolean hasNoneExtChild = false;
	protected String className = "";
	protected String parentClassName = "";
	protected String bodyStyle = "";
	protected String defaultValue = "";
	protected String comma = "";
	protected String event = "";
	public String rowspan = "";
	public String colspan = "";
	public String left = "";
	public String top = "";
	public String anchor = "";
	public String disabled = "";
	public String hidden = "";
	public String readOnly = "";

	@Override
	protected abstract void descript() throws Exception;

	protected void setComponentExpress() {
		setExpressString("id", this.name);
		setNumberExpress("width", this.width);
		setNumberExpress("height", this.height);
		setExpress("x", this.left);
		setExpress("y", this.top);
		setExpressString("anchor", this.anchor);
		setStyleOption("margin", this.margin);
		setStyleOption("padding", this.padding);
		// For containers, the current style goes to the style option first, and then style is
		// swapped to bodyStyle. The colour and background options written after the swap therefore
		// end up in the bodyStyle entry.
		if (isExtContainer(this.className)) {
			setExpressString("style", this.style);
			this.style = this.bodyStyle;
			setStyleOption("color", this.color);
			setStyleOption("background-color", this.bgColor);
			if (!StringUtil.isEmpty(this.bgImage))
				this.bgImage = "url(" + this.bgImage + ")";
			setStyleOption("background-image", this.bgImage);
			setExpressString("bodyStyle", this.style);
		} else {
			setStyleOption("color", this.color);
			setStyleOption("background-color", this.bgColor);
			// If a colour is given without an image, background-image is written as "none". The
			// empty bgImage is then passed on in the next call.
			if (StringUtil.isEmpty(this.bgImage)) {
				if (!StringUtil.isEmpty(this.bgColor))
					setStyleOption("background-image", "none");
			} else {
				this.bgImage = "url(" + this.bgImage + ")";
			}
			setStyleOption("background-image", this.bgImage);
			setExpressString("style", this.style);
		}
		setExpress("rowspan", this.rowspan);
		setExpress("colspan", this.colspan);
		setExpress("disabled", this.disabled);
		setExpress("hidden", this.hidden);
		setExpressString("cls", this.classTag);
		setStatement("defaults", this.defaultValue);
		setTagExpress();
	}

	protected void setTagExpress() {
		if (!StringUtil.isEmpty(this.tag)) {
			// The raw tag text is appended verbatim, with a comma only when options are already
			// present, so it must already be valid option syntax.
			if (this.express.length() > 0) {
				this.express.append(",");
			}
			this.express.append(this.tag);
		}
	}

	protected void setComma() {
		if (!this.isFirstExtChild)
			this.comma = ",";
		else
			this.comma = "";
	}

	protected void createExtStatement(String className) {
		createExtStatementByName(className, name, false);
	}

	protected void createExtStatementFirst(String className) {
		createExtStatementByName(className, name, true);
	}

	/**
	 * When there are Ext children, the items option is left as an opening bracket, and the footer
	 * script "]});" later closes both the array and the constructor. The children's scripts are
	 * emitted between the two and fill the array.
	 */
	protected void createExtStatementByName(String className, String varName, boolean isFirstScript) {
		if (this.hasExtChild) {
			setExpress("items", "[");
			setHeaderScript("var " + varName + ";");
			setExtHeaderScript(varName + "=new " + className + "({" + this.express);
			setExtFooterScript("]});");
		} else if (isFirstScript) {
			setHeaderScript("var " + varName + ";");
			setFirstExtScript(varName + "=new " + className + "({" + this.express + "});");
		} else {
			setHeaderScript("var " + varName + ";");
			setExtHeaderScript(varName + "=new " + className + "({" + this.express + "});");
		}
	}

	/**
	 * The className parameter is the script class to instantiate, while this.className is the
	 * container key tested by isExtContainer.
	 */
	protected void createExtControl(String className, String xType) {
		setComma();
		boolean parentIsContainer = isExtContainer(this.parentClassName);
		boolean thisIsContainer = isExtContainer(this.className);
		// Inside a container parent, the component becomes an object literal with an xtype instead
		// of a constructor call. It gets a variable bound through Ext.getCmp using the id set from
		// name, and setLastExtScript places that binding in its own slot.
		if (parentIsContainer) {
			setExpressString("xtype", xType);
			if (thisIsContainer) {
				if (this.hasNoneExtChild) {
					setHeader("<div id=\"" + this.name + "__content\" class=\"x-hidden\">");
					setFooter("</div>");
					setExpressString("contentEl", this.name + "__content");
				}
				if (this.hasExtChild) {
					setExpress("items", "[");
					setExtHeaderScript(this.comma + "{" + this.express);
					setExtFooterScript("]}");
				} else {
					setExtHeaderScript(this.comma + "{" + this.express + "}");
				}
			} else {
				setExtHeaderScript(this.comma + "{" + this.express + "}");
			}
			setHeaderScript("var " + this.name + ";");
			setLastExtScript(this.name + "=Ext.getCmp(\"" + this.name + "\");");
		} else if (thisIsContainer) {
			// A window is not rendered into a div, so only the hidden content div is emitted for
			// it. Other containers also get a name__render wrapper for the later render call.
			if (this.hasNoneExtChild) {
				if (StringUtil.isEqual(this.className, "extWindow")) {
					setHeader("<div id=\"" + this.name + "__content\" class=\"x-hidden\">");
					setFooter("</div>");
				} else {
					setHeader("<div id=\"" + this.name + "__render\"><div id=\"" + this.name + "__content\" class=\"x-hidden\">");
					setFooter("</div></div>");
				}
				setExpressString("contentEl", this.name + "__content");
			} else if (!StringUtil.isEqual(this.className, "extWindow")) {
				setHeader("<div id=\"" + this.name + "__render\">");
				setFooter("</div>");
			}
			if (this.hasExtChild) {
				setExpress("items", "[");
				setHeaderScript("var " + this.name + ";");
				// With name "p1", this produces p1=new <className>({...,items:[ here, and the
				// footer closes it with p1.render("p1__render"); followed by ]});.
				setExtHeaderScript(this.name + "=new " + className + "({" + this.express);
				if (!StringUtil.isEqual(this.className, "extWindow"))
					setExtFooterScript(this.name + ".render(\"" + this.name + "__render\");");
				setExtFooterScript("]});");
			} else {
				setHeaderScript("var " + this.name + ";");
				setExtHeaderScript(this.name + "=new " + className + "({" + this.express + "});");
				if (!StringUtil.isEqual(this.className, "extWindow"))
					setExtFooterScript(this.name + ".render(\"" + this.name + "__render\");");
			}
		} else {
			// A non-container that has no container parent renders itself into an empty
			// name__render div through the renderTo option.
			setHeader("<div id=\"" + this.name + "__render\"></div>");
			setExpressString("renderTo", this.name + "__render");
			setHeaderScript("var " + this.name + ";");
			setExtHeaderScript(this.name + "=new " + className + "({" + this.express + "});");
		}
	}

	public void setClassName(String value) {
		this.className = value;
	}

	public String getClassName() {
		return this.className;
	}

	public void setParentClassName(String value) {
		this.parentClassName = value;
	}

	public void setIsFirstExtChild(boolean value) {
		this.isFirstExtChild = value;
	}

	public void setDefaultValue(String value) {
		this.defaultValue = value;
	}

	public void setHasExtChild(boolean value) {
		this.hasExtChild = value;
	}

	public void setHasNoneExtChild(boolean value) {
		this.hasNoneExtChild = value;
	}

	public void setBodyStyle(String value) {
		this.bodyStyle = value;
	}

	protected void setFunctionExpress(String keyName, String script, String params) {
		if (StringUtil.isEmpty(script))
			return;
		setExpress(keyName, "function(" + params + "){" + script + "}");
	}

	protected void setEventItem(String eventName, String script, String params) {
		if (StringUtil.isEmpty(script))
			return;
		// Listener entries are joined with commas in event. For example, change with script "x()"
		// gives change:function(control,newValue,oldValue){x()}.
		if (!StringUtil.isEmpty(this.event))
			this.event += ",";
		this.event += eventName + ":function(" + params + "){" + script + "}";
	}

	protected void applyEventExpress() {
		// Must run after every setEventItem call, since it writes the accumulated event text only
		// once.
		setStatement("listeners", this.event);
	}

	protected boolean isExtContainer(String className) {
		String[] extContainers = { "extPanel", "extForm", "extViewPort", "extTab", "extFieldSet", "extMenu",
				"extMenuItem", "extWindow" };
		// stringInList returns -1 when the name is not among the eight container keys.
		if (StringUtil.stringInList(extContainers, className) != -1) {
			return true;
		}
		return false;
	}
}
