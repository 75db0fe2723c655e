package com.cz.mfs;

import android.content.ContentResolver;
import android.provider.Settings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/** A ROM that refuses every font scale but 1.0; in Java, as Kotlin can't redeclare the static putFloat. */
@Implements(Settings.System.class)
public class ShadowRefusingSystem extends ShadowSettings.ShadowSystem {
  @Implementation
  protected static boolean putFloat(ContentResolver cr, String name, float value) {
    if (value != 1.0f) throw new IllegalArgumentException("size not supported");
    return ShadowSettings.ShadowSystem.putFloat(cr, name, value);
  }
}
