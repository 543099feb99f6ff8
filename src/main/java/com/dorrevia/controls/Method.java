/*
 * Renders no markup; instead it runs the method named by methodName with the current request and
 * response, skipping the call when isEmpty reports that name empty.
 */
package com.dorrevia.controls;

import com.dorrevia.utils.StringUtil;
import com.dorrevia.utils.SysUtil;

public class Method extends Control {
  public String methodName;

  @Override
  protected void descript() throws Exception {
    if (!StringUtil.isEmpty(methodName)) {
      SysUtil.executeMethod(methodName, this.request, this.response);
    }
  }
}
