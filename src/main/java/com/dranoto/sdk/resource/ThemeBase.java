/*
 * Common base type for cached themes; setEnabled here does nothing.
 */
package com.dranoto.sdk.resource;

public class ThemeBase {

  protected void setEnabled(boolean enabled) {
  }
}
