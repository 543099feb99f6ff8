/*
 * Emits an img element whose alt text comes from the caption and whose title comes from the hint.
 */
package com.dorrevia.controls;

public class Image
    extends Control {
  public String src = "";

  @Override
  protected void descript() throws Exception {
    setControlProperty();
    setProperty("src", src);
    setProperty("alt", getCaption());
    setProperty("title", hint);
    setHeaderProperty("img");
  }
}
