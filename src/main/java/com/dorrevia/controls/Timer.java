/*
 * Emits script that defines name__func around the onTimer code. It runs that function once after
 * timeOut milliseconds, or every interval milliseconds when no timeOut is set, and keeps the timer
 * handle in a variable called name.
 */
package com.dorrevia.controls;

import com.dorrevia.utils.StringUtil;

public class Timer extends Control {
  public String interval = "";
  public String timeOut = "";
  public String onTimer = "";

  @Override
  protected void descript() throws Exception {
    setHeaderScript("function " + name + "__func(){" + onTimer + "}");
    if (!StringUtil.isEmpty(timeOut)) {
      setHeaderScript("var " + name + "=setTimeout(\"" + name + "__func()\"," +
                      timeOut + ");");
    }
    else {
      setHeaderScript("var " + name + "=setInterval(\"" + name + "__func()\"," +
                      interval + ");");
    }
  }
}
