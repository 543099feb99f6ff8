/*
 * Maps the field to Ext.form.HtmlEditor with the htmleditor xtype.
 */
package com.dorrevia.controls;

public class ExtHtmlEditor extends ExtField {
	protected String getObjectClass() {
		return "Ext.form.HtmlEditor";
	}

	protected String getObjectXType() {
		return "htmleditor";
	}
}
