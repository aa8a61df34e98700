/* Stand-in for React Native's DefaultNewArchitectureEntryPoint: nothing loads the new architecture. */
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  public static final boolean fabricEnabled = false;

  private DefaultNewArchitectureEntryPoint() {}
}
