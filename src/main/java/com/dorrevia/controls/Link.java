/*
 * Emits an anchor with href, target, access key and the hint as its title, and text taken from
 * getOriginCaption.
 */
package com.dorrevia.controls;

public class Link
    extends Control {
  public String href = "";
  public String target = "";
  public String key = "";

  @Override
  protected void descript() throws Exception {
    setComponentProperty();
    setProperty("href", href);
    setProperty("target", target);
    setProperty("accesskey", key);
    setProperty("title", hint);
    setHeader("<a " + property + ">" + getOriginCaption() + "</a>");
  }
}
