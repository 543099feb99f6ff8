/*
 * Describes a form field as an Ext component. It writes the shared component options, then the
 * label, name, value and read-only options, and then calls the addChildProperty hook for subclass
 * options. It then collects the specialkey, change, focus, blur and resize handlers into
 * listeners. Finally it creates the control in the normal way, or, when autoShow is off, as a
 * standalone first script.
 */
package com.dorrevia.controls;

public abstract class ExtField extends ExtControl {
	public String hideLabel = "";
	public String labelSeparator = "";
	public String onSpecialkey = "";
	public String onChange = "";
	public String onResize = "";
	public String onBlur = "";
	public String onFocus = "";
	public String msgTarget = "";
	public boolean autoShow = true;

	protected void descript() throws Exception {
		setComponentExpress();
		setExpressString("name", this.name);
		setExpress("hideLabel", this.hideLabel);
		setExpressString("fieldLabel", getCaption());
		setExpressString("labelSeparator", this.labelSeparator);
		setExpressString("msgTarget", this.msgTarget);
		setExpress("disabled", this.disabled);
		setExpress("readOnly", this.readOnly);
		setExpressString("value", getValue());
		addChildProperty();
		setEventItem("specialkey", this.onSpecialkey, "control,event");
		setEventItem("change", this.onChange, "control,newValue,oldValue");
		setEventItem("focus", this.onFocus, "control");
		setEventItem("blur", this.onBlur, "control");
		setEventItem("resize", this.onResize, "control,adjWidth,adjHeight,rawWidth,rawHeight");
		applyEventExpress();
		if (this.autoShow) {
			createExtControl(getObjectClass(), getObjectXType());
		} else {
			// With autoShow off, the field is never placed as an item of its parent and is not
			// rendered anywhere by this method.
			setHeaderScript("var " + this.name + ";");
			setFirstExtScript(this.name + "=new " + getObjectClass() + "({" + this.express + "});");
		}
	}

	protected abstract String getObjectClass();

	protected abstract String getObjectXType();

	/**
	 * Empty by default; subclasses add their own options here, after the common ones and before
	 * the listeners.
	 */
	protected void addChildProperty() throws Exception {
	}
}
