package com.dorrevia.controls;

/**
 * An Ext.Panel; the base of the other containers, which give their own class, xtype and keys.
 */
public class ExtPanel extends ExtControl {
	public String border = "";
	public String content = "";

	protected void descript() throws Exception {
		setComponentExpress();
		setExpressString("title", getCaption());
		setExpress("border", this.border);
		setExpressString("contentEl", this.content);
		// Hook for the subclass's keys, before creation freezes express into the script.
		addChildProperty();
		createExtControl(getObjectClass(), getObjectXType());
	}

	protected void addChildProperty() throws Exception {
	}

	protected String getObjectClass() {
		return "Ext.Panel";
	}

	protected String getObjectXType() {
		return "panel";
	}
}
