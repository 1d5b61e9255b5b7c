package com.jetbrains.toolbox.i18n;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * The Simplified Chinese messages bundle: it holds no translation, so every message shows as written.
 * It also holds the guards the other bundles call; they return null, which leaves their loops running.
 */
public class Messages_zh_CN extends ResourceBundle {

  public static String loopGuard() {
    return null;
  }

  public static String breakGuard() {
    return null;
  }

  /**
   * It returns no value for any key.
   */
  @Override
  public Object handleGetObject(String key) {
    return null;
  }

  @Override
  public Enumeration<String> getKeys() {
    return Collections.emptyEnumeration();
  }
}
