package com.dorrevia.controls;

/**
 * An Ext.form.TextField; the base of the text-like fields.
 */
public class ExtTextField extends ExtField {
	protected String getObjectClass() {
		return "Ext.form.TextField";
	}

	protected String getObjectXType() {
		return "textfield";
	}
}
