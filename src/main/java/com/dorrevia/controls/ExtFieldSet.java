/*
 * Describes an Ext form field set, adding autoHeight and checkboxToggle options through the
 * addChildProperty hook.
 */
package com.dorrevia.controls;

public class ExtFieldSet extends ExtPanel {
	public String autoHeight = "";
	public String checkboxToggle = "";

	protected void addChildProperty() {
		setExpress("autoHeight", this.autoHeight);
		setExpress("checkboxToggle", this.checkboxToggle);
	}

	protected String getObjectClass() {
		return "Ext.form.FieldSet";
	}

	protected String getObjectXType() {
		return "fieldset";
	}
}
