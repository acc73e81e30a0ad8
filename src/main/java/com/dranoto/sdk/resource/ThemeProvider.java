/*
 * Resolves the app's theme style id and builds theme objects by style number, holding both in
 * caches. getTheme checks the per-style cache, builds the theme from an XML resource on a miss,
 * and stores whatever it got, null included. A style that failed or is unknown is therefore not
 * retried until clear empties that cache. getThemeResId resolves the style id once per process
 * from a theme name string, falling back to R.style.DranoToTheme.
 */
package com.dranoto.sdk.resource;

import android.app.Application;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.R;
import com.dranoto.sdk.permission.PermissionConfig;
import com.dranoto.sdk.util.Logger;

public class ThemeProvider {

  /**
   * Zero means not resolved yet; once set it is never reset, since clear only empties the theme
   * cache.
   */
  private static int cachedThemeId;
  private SparseArray<ThemeBase> themeCache;

  private ThemeProvider() {
    themeCache = new SparseArray<>();
  }

  private ThemeBase createTheme(final Resources resources, final int style) {
    // Only styles 10 and 11 build a theme; any other number yields null, which getTheme caches
    // like a real entry.
    switch (style) {
      case 10:
        return new PermissionConfig(resources.getXml(R.xml.base_permission_theme));
      case 11:
        return new PermissionConfig(resources.getXml(R.xml.permission_theme));
      default:
        return null;
    }
  }

  public static ThemeProvider getInstance() {
    return ThemeHolder.INSTANCE;
  }

  public static int getThemeResId() {
    if (cachedThemeId == 0) {
      final Application application = PangApplication.getApplication();
      if (application == null) {
        ThemeProvider.cachedThemeId = R.style.DranoToTheme;
      } else {
        final String themeName = application.getString(R.string.pangSdkTheme);
        // For a name "Dark" this looks up style "PangTheme.Dark" in the app package; getIdentifier
        // returns 0 when no such style exists, which selects the fallback below.
        final int themeId = TextUtils.isEmpty(themeName) ? 0 : application.getResources().getIdentifier("PangTheme." + themeName, "style", application.getPackageName());
        ThemeProvider.cachedThemeId = themeId != 0 ? themeId : R.style.DranoToTheme;
      }
    }

    return ThemeProvider.cachedThemeId;
  }

  public ThemeBase getTheme(final Resources resources, final int value) {
    ThemeBase themeBase = themeCache.get(value);
    if (themeBase == null) {
      try {
        themeBase = createTheme(resources, value);
      } catch (Exception e) {
        Logger.logDebug("PangThemeProvider", "# xml load fail.");
      }
      // Runs on failure too, so a style whose XML failed to load is cached as null and returns
      // null on later calls.
      themeCache.put(value, themeBase);
    }
    return themeBase;
  }

  public void clear() {
    themeCache.clear();
  }

  /**
   * The holder class creates the instance on first use of getInstance, and class initialisation
   * makes that creation happen once.
   */
  private static class ThemeHolder {

    private static final ThemeProvider INSTANCE = new ThemeProvider();
  }
}
