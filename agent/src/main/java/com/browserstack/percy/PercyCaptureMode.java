/*
 * Lists the capture modes. toString gives the lower-case name and fromString accepts any letter
 * case, so "Click" maps to CLICK.
 */
package com.browserstack.percy;

public enum PercyCaptureMode {
  AUTO,
  CLICK,
  SCREENSHOT,
  TESTCASE,
  MANUAL;

  @Override
  public String toString(){
    return name().toLowerCase();
  }

  public static PercyCaptureMode fromString(String s){
    return PercyCaptureMode.valueOf(s.toUpperCase());
  }
}
