/*
 * Emits a form element that always posts, with enctype, target and action attributes, and adds its
 * closing tag as a separate footer.
 */
package com.dorrevia.controls;

public class Form extends Control {
    public String action = "";
    public String enctype = "";
    public String target = "";

    @Override
    protected void descript() {
        setControlProperty();
        setProperty("method", "post");
        setProperty("enctype", this.enctype);
        setProperty("target", this.target);
        setProperty("action", this.action);
        setHeaderProperty("form");
        setFooter("</form>");
    }
}
