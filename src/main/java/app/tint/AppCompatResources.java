package app.tint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

/**
 * Helper for accessing features in {@link Context}.
 */
public final class AppCompatResources {

  /**
   * One scratch TypedValue per thread avoids an allocation per lookup and needs no locking.
   */
  private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();

  /**
   * Weak keys mean cached lists do not keep a Context alive.
   */
  private static final WeakHashMap<Context, SparseArray<CacheEntry>> colorStateListCache =
      new WeakHashMap<Context, SparseArray<CacheEntry>>(0);

  /**
   * Guards every read and write of colorStateListCache, because WeakHashMap is not thread-safe.
   */
  private static final Object cacheLock = new Object();

  /**
   * Loads a {@link ColorStateList}, inflating and caching it on older platforms.
   *
   * @param context The context to use.
   * @param resId Resource ID of a {@link ColorStateList}.
   * @return Requested {@link ColorStateList} object
   *
   * @see Context#getColorStateList(int)
   */
  public static ColorStateList loadColorStateList(Context context,
      int resId) {
    // From API 23 the platform inflates themed color state lists itself, so nothing is cached.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // On M and later the framework handles this directly
      return context.getColorStateList(resId);
    }

    ColorStateList csl = getCachedColorStateList(context, resId);
    if (csl != null) {
      return csl;
    }

    // A null result, whether from a plain color or an inflation failure, is not cached and goes to
    // the fallback below.
    csl = inflateColorStateList(context, resId);
    if (csl != null) {
      // If we have a non-null ColorStateList, cache it
      addToCache(context, resId, csl);
      return csl;
    }

    // Else we'll just use the framework version
    return android.support.v4.content.ContextCompat.getColorStateList(context, resId);
  }

  /**
   * Loads a {@link Drawable} through the shared drawable manager.
   *
   * @param context The context to use.
   * @param resId Resource ID of a {@link Drawable}.
   * @return Requested {@link Drawable} object
   *
   * @see Context#getDrawable(int)
   */
  public static Drawable getDrawable(Context context, int resId) {
    return AppCompatDrawableManager.get().getDrawable(context, resId);
  }

  private static TypedValue getTypedValue() {
    TypedValue tv = typedValueCache.get();
    if (tv == null) {
      tv = new TypedValue();
      typedValueCache.set(tv);
    }
    return tv;
  }

  private static void addToCache(Context context, int resId,
      ColorStateList value) {
    synchronized (cacheLock) {
      SparseArray<CacheEntry> entries = colorStateListCache.get(context);
      if (entries == null) {
        entries = new SparseArray<CacheEntry>();
        colorStateListCache.put(context, entries);
      }
      // Stores the configuration current at inflation time so that a later lookup can detect a
      // change.
      entries.append(resId, new CacheEntry(value, context.getResources().getConfiguration()));
    }
  }

  private static ColorStateList getCachedColorStateList(Context context,
      int resId) {
    synchronized (cacheLock) {
      final SparseArray<CacheEntry> entries = colorStateListCache.get(context);
      if (entries != null && entries.size() > 0) {
        final CacheEntry entry = entries.get(resId);
        if (entry != null) {
          // Check the configuration hasn't changed.
          if (entry.configuration.equals(context.getResources().getConfiguration())) {
            return entry.colorStateList;
          } else {
            // If it has changed, remove the cached value.
            entries.remove(resId);
          }
        }
      }
    }
    return null;
  }

  private static ColorStateList inflateColorStateList(final Context context, int resId) {
    // A plain color value is not XML, so parsing it would fail.
    if (isColorResource(context, resId)) {
      // The resource is a color, so we can just return null and let the framework instantiate
      // the ColorStateList as normal
      return null;
    }

    final Resources r = context.getResources();
    XmlResourceParser xml = r.getXml(resId);

    try {
      return ColorStateListInflater.inflate(r, xml, context.getTheme());
    } catch (Exception e) {
      Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
    } finally {
      xml.close();
    }

    return null;
  }

  private static boolean isColorResource(Context context, int id) {
    final Resources r = context.getResources();
    TypedValue value = getTypedValue();
    // Resolves references first, so an alias to a color literal also counts as a color. An unknown
    // id throws out of this method.
    r.getValue(id, value, true);
    return value.type >= TypedValue.TYPE_FIRST_COLOR_INT
        && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
  }

  /**
   * A cached list paired with the configuration it was inflated under.
   */
  private static class CacheEntry {

    final Configuration configuration;
    final ColorStateList colorStateList;

    CacheEntry(ColorStateList colorStateList,
        Configuration configuration) {
      this.colorStateList = colorStateList;
      this.configuration  = configuration;
    }
  }
}
