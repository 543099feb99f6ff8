/*
 * Builds an Ext.form.Label whose text is the caption, with optional HTML, a target field id and
 * CSS text alignment.
 */
package com.dorrevia.controls;

public class ExtLabel extends ExtControl {
	public String html = "";
	public String align = "";
	public String focus = "";
	public String autoWidth = "";

	protected void descript() throws Exception {
		setStyleOption("text-align", align);

		setComponentExpress();

		setExpressString("text", getCaption());

		setExpressString("html", html);
		setExpressString("forId", focus);
		setExpress("autoWidth", autoWidth);

		createExtControl("Ext.form.Label", "label");
	}
}
