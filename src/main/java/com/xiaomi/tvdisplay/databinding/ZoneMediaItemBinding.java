/*
 * Binds the zone_media_item layout, a FrameLayout holding an image and a PlayerView, to typed
 * final fields so callers need no manual view lookups. Both inflate overloads end in bind, which
 * finds each child by id and either builds the binding or throws an error naming the first missing
 * view. The private constructor sets every field once, so a binding holds non-null views from a
 * single inflated tree.
 */
package com.xiaomi.tvdisplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.PlayerView;
import com.xiaomi.tvdisplay.R;

public final class ZoneMediaItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView zoneMediaImage;

  @NonNull
  public final PlayerView zoneMediaPlayerView;

  private ZoneMediaItemBinding(@NonNull FrameLayout rootView, @NonNull ImageView zoneMediaImage,
      @NonNull PlayerView zoneMediaPlayerView) {
    this.rootView = rootView;
    this.zoneMediaImage = zoneMediaImage;
    this.zoneMediaPlayerView = zoneMediaPlayerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ZoneMediaItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ZoneMediaItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed here and the view is added below, so parent only supplies layout params;
    // attachToParent true therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.zone_media_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ZoneMediaItemBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, so a missing view can be named in the error.
    int id;
    // Any null lookup breaks out of this block to the throw, with id still set to the view that
    // failed; the image is checked first, so if both views are missing the error names
    // zone_media_image.
    missingId: {
      id = R.id.zone_media_image;
      ImageView zoneMediaImage = ViewBindings.findChildViewById(rootView, id);
      if (zoneMediaImage == null) {
        break missingId;
      }

      id = R.id.zone_media_player_view;
      PlayerView zoneMediaPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (zoneMediaPlayerView == null) {
        break missingId;
      }

      // The layout root must itself be a FrameLayout, or this cast throws ClassCastException.
      return new ZoneMediaItemBinding((FrameLayout) rootView, zoneMediaImage, zoneMediaPlayerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
