/*
 * Extends the text field with Ext.form.NumberField settings for decimals, sign, precision and
 * lower and upper bounds.
 */
package com.dorrevia.controls;

public class ExtNumber extends ExtTextField {
	public String allowDecimals = "";
	public String allowNegative = "";
	public String decimalPrecision = "";
	public String maxValue = "";
	public String maxText = "";
	public String minValue = "";
	public String minText = "";


	protected void addChildProperty() throws Exception {
		// Keeps the text field's options; the flags and limits go in as raw expressions, while the
		// two messages are quoted strings.
		super.addChildProperty();
		setExpress("allowDecimals", allowDecimals);
		setExpress("allowNegative", allowNegative);
		setExpress("decimalPrecision", decimalPrecision);
		setExpress("maxValue", maxValue);
		setExpressString("maxText", maxText);
		setExpress("minValue", minValue);
		setExpressString("minText", minText);
	}

	protected String getObjectClass() {
		return "Ext.form.NumberField";
	}

	protected String getObjectXType() {
		return "numberfield";
	}
}
