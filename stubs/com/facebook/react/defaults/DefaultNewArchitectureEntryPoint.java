// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the New Architecture's switches,
// on as in a current React Native app.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  private DefaultNewArchitectureEntryPoint() {}

  @Deprecated
  public static boolean getFabricEnabled() {
    return true;
  }
}
