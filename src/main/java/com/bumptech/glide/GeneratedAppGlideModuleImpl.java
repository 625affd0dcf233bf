package com.bumptech.glide;

import android.content.Context;
import androidx.annotation.NonNull;
import com.xiaomi.tvdisplay.TVDisplayGlideModule;
import java.util.Collections;
import java.util.Set;

/**
 * Stands for the class that Glide's annotation processor generates for an AppGlideModule (the
 * processor does not run in this Maven build). Glide looks this class up by name and hands every
 * call to the app's TVDisplayGlideModule.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final TVDisplayGlideModule appGlideModule = new TVDisplayGlideModule();

  public GeneratedAppGlideModuleImpl(Context context) {}

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @NonNull
  @Override
  Set<Class<?>> getExcludedModuleClasses() {
    return Collections.emptySet();
  }
}
