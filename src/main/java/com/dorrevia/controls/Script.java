/*
 * descript is empty, so this control adds no markup of its own.
 */
package com.dorrevia.controls;

public class Script extends Control {

  @Override
  protected void descript() {}
}
