/*
 * Makes the component an Ext.FormPanel, with xtype "form".
 */
package com.dorrevia.controls;

public class ExtForm extends ExtPanel {
	protected String getObjectClass() {
		return "Ext.FormPanel";
	}

	protected String getObjectXType() {
		return "form";
	}
}
