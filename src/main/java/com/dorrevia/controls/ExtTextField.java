package com.dorrevia.controls;

/**
 * An Ext.form.TextField; the base of the text-like fields.
 */
public class ExtTextField extends ExtField {
	public String allowBlank = "";
	public String blankText = "";
	public String emptyText = "";

	protected void addChildProperty() throws Exception {
		setExpress("allowBlank", this.allowBlank);
		setExpressString("blankText", this.blankText);
		setExpressString("emptyText", this.emptyText);
	}

	protected String getObjectClass() {
		return "Ext.form.TextField";
	}

	protected String getObjectXType() {
		return "textfield";
	}
}
