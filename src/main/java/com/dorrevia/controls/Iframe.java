/*
 * Emits an iframe with source, scrolling and border attributes, writing the opening and closing
 * tags together as one header line.
 */
package com.dorrevia.controls;

public class Iframe
    extends Control {
  public String src = "";
  public String scrolling = "";
  public String frameborder = "";

  @Override
  protected void descript() {
    setControlProperty();
    setProperty("src", this.src);
    setProperty("scrolling", this.scrolling);
    setProperty("frameborder", this.frameborder);
    setHeader("<iframe " + this.property + "></iframe>");
  }
}
