/*
 * Wraps the java.util.prefs user and system nodes for this package behind static put, get and
 * remove calls. When app.Config.applicationMode is false, puts and removes do nothing and gets
 * return the caller's default.
 */
package rs.util;

import java.util.prefs.Preferences;

public final class SettingsStore {
  private static SettingsStore instance;

  private static Preferences userPreferences;

  private static Preferences systemPreferences;

  static {
    // The mode is read once, when the class is first initialized. The preference nodes exist only
    // if it was on at that moment, while each method below checks it again on every call.
    if (app.Config.applicationMode) {
      instance = new SettingsStore();
      // Nodes are keyed by the package rs.util, so every class in that package shares these two
      // stores.
      userPreferences = Preferences.userNodeForPackage(instance.getClass());
      systemPreferences = Preferences.systemNodeForPackage(instance.getClass());
    }
  }

  private SettingsStore() {
  }

  public static void putUserValue(String key, String value) {
    if (app.Config.applicationMode) {
      userPreferences.put(key, value);
    }
  }

  public static void putSystemValue(String key, String value) {
    if (app.Config.applicationMode) {
      systemPreferences.put(key, value);
    }
  }

  public static String getUserValue(String key, String defaultValue) {
    if (app.Config.applicationMode) {
      return userPreferences.get(key, defaultValue);
    }

    return defaultValue;
  }

  public static String getSystemValue(String key, String defaultValue) {
    if (app.Config.applicationMode) {
      return systemPreferences.get(key, defaultValue);
    }
    return defaultValue;
  }

  public static void removeUserValue(String key) {
    if (app.Config.applicationMode) {
      userPreferences.remove(key);
    }
  }

  public static void removeSystemValue(String key) {
    if (app.Config.applicationMode) {
      systemPreferences.remove(key);
    }
  }

}
