/*
 * Renders a Flash movie as an object element with param children and a nested embed element, so
 * both markup styles carry the same settings. Attributes gathered through setProperty go onto the
 * object tag. Further attributes are then added, and the larger property text is reused on the
 * embed.
 */
package com.dorrevia.controls;

import com.dorrevia.utils.StringUtil;

public class Flash extends Control {
    public String src = "";
    public String params = "";
    public String hspace = "";
    public String vspace = "";
    public String align = "";
    public String quality = "";
    public String loop = "";
    public String play = "";
    public String scale = "";

    @Override
    protected void descript() throws Exception {
        setProperty("name", this.name);
        setProperty("width", this.width);
        setProperty("height", this.height);
        setProperty("hspace", this.hspace);
        setProperty("vspace", this.vspace);
        setProperty("align", this.align);
        // The object tag uses the property text as built so far, which holds only the name, sizing
        // and layout attributes set above.
        setHeader("<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,29,0\" id=\"" +
                  this.name + "\" " + this.property.toString() + ">");
        if (!StringUtil.isEmpty(this.src)) {
            setHeader("<param name=\"movie\" value=\"" + this.src + "\">");
        }
        if (!StringUtil.isEmpty(this.quality)) {
            setHeader("<param name=\"QUALITY\" value=\"" + this.quality + "\">");
        }
        // Loop is written only when it is given and reads as false, so an unset or true value
        // emits no param at all.
        if (!StringUtil.isEmpty(this.loop) && !StringUtil.getStringBool(this.loop)) {
            setHeader("<param name=\"LOOP\" value=\"false\">");
        }
        if (!StringUtil.isEmpty(this.play) && !StringUtil.getStringBool(this.play)) {
            setHeader("<param name=\"PLAY\" value=\"false\">");
        }
        if (!StringUtil.isEmpty(this.scale)) {
            setHeader("<param name=\"SCALE\" value=\"" + this.scale + "\">");
        }
        if (!StringUtil.isEmpty(this.bgColor)) {
            setHeader("<param name=\"BGCOLOR\" value=\"" + this.bgColor + "\">");
        }
        // The params text is inserted verbatim, so it must already be valid param markup.
        if (!StringUtil.isEmpty(this.params)) {
            setHeader(this.params);
        }
        setProperty("src", this.src);
        setProperty("quality", this.quality);
        setProperty("play", this.play);
        setProperty("loop", this.loop);
        setProperty("bgcolor", this.bgColor);
        setProperty("scale", this.scale);
        // The leading space keeps the extra tag text from running into the last attribute on the
        // embed.
        if (!StringUtil.isEmpty(this.tag)) {
            this.tag = " " + this.tag;
        }
        setHeader("<embed pluginspage=\"http://www.macromedia.com/go/getflashplayer\" type=\"application/x-shockwave-flash\" " +
                  this.property.toString() + this.tag + "></embed>");
        setHeader("</object>");
    }
}
