/*
 * Builds script that declares a variable and assigns it a new Ext.KeyMap, bound to the document or
 * to an element, that calls the handler on a key combination.
 */
package com.dorrevia.controls;

import com.dorrevia.utils.StringUtil;

public class ExtKeyMap extends ExtControl {
    public String key = "";
    public String scope = "";
    public String ctrl = "";
    public String alt = "";
    public String shift = "";
    public String handler = "";

    protected void descript() throws Exception {
        String scopeObj = "";
        // A non-empty scope makes the map listen on the name__obj variable, which is declared and
        // filled from Ext.get at the end.
        if (StringUtil.isEmpty(scope)) scopeObj = "document";
        else scopeObj = name + "__obj";

        // A number or a bracketed list is written raw, and "SYS.ENTER", for example, becomes
        // Ext.EventObject.ENTER; any other key is quoted as a string.
        if (StringUtil.isNumeric(key, false) || (key.length() > 1 && key.substring(0, 1).equals("["))) {
            setExpress("key", key);
        } else if ((key.length() > 4) && (key.substring(0, 4).equalsIgnoreCase("SYS."))) {
            setExpress("key", "Ext.EventObject." + key.substring(4).trim());
        } else {
            setExpressString("key", key);
        }
        setExpress("ctrl", ctrl);
        setExpress("alt", alt);
        setExpress("shift", shift);

        setExpress("scope", scopeObj);
        setFunctionExpress("fn", handler, "");

        setHeaderScript("var " + name + ";");

        setLastExtScript(name + "=new Ext.KeyMap(" + scopeObj + ",{" + express + "});");

        if (!StringUtil.isEmpty(scope)) {
            setHeaderScript("var " + name + "__obj;");
            setLastExtScript(name + "__obj=Ext.get(\"" + scope + "\");");
        }
    }
}
