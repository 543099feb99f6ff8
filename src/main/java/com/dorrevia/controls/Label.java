/*
 * Emits a label with for and accesskey attributes, or nothing when the caption is empty.
 */
package com.dorrevia.controls;

import com.dorrevia.utils.StringUtil;

public class Label
    extends Control {
  public String key = "";
  public String focus = "";

  @Override
  protected void descript() {
    if (!StringUtil.isEmpty(getCaption())) {
      setComponentProperty();
      setProperty("for", focus);
      setProperty("accesskey", key);
      // Checking the length avoids writing "<label >" with a stray space when no attribute was
      // set.
      if (property.length() == 0) {
        setHeader("<label>" + getOriginCaption() + "</label>");
      }
      else {
        setHeader("<label " + property + ">" + getOriginCaption() + "</label>");
      }
    }
  }
}
