/*
 * Binds the zone_retail_item layout, a FrameLayout with an image, a price text and a title text,
 * to typed final fields. Both inflate overloads end in bind, which looks up the three children in
 * a fixed order and either builds the binding or throws a NullPointerException naming the first
 * view it could not find. Callers reach the child views through the public fields and the root
 * through getRoot.
 */
package com.xiaomi.tvdisplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.xiaomi.tvdisplay.R;

public final class ZoneRetailItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView zoneRetailImage;

  @NonNull
  public final TextView zoneRetailPrice;

  @NonNull
  public final TextView zoneRetailTitle;

  private ZoneRetailItemBinding(@NonNull FrameLayout rootView, @NonNull ImageView zoneRetailImage,
      @NonNull TextView zoneRetailPrice, @NonNull TextView zoneRetailTitle) {
    this.rootView = rootView;
    this.zoneRetailImage = zoneRetailImage;
    this.zoneRetailPrice = zoneRetailPrice;
    this.zoneRetailTitle = zoneRetailTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ZoneRetailItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ZoneRetailItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater; parent only provides layout params and the
    // view is attached below, so true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.zone_retail_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ZoneRetailItemBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, so a missing view can be named in the error.
    int id;
    // Lookups run image, price, title, and a break leaves id at the failed lookup; with price and
    // title both absent, only zone_retail_price is reported.
    missingId: {
      id = R.id.zone_retail_image;
      ImageView zoneRetailImage = ViewBindings.findChildViewById(rootView, id);
      if (zoneRetailImage == null) {
        break missingId;
      }

      id = R.id.zone_retail_price;
      TextView zoneRetailPrice = ViewBindings.findChildViewById(rootView, id);
      if (zoneRetailPrice == null) {
        break missingId;
      }

      id = R.id.zone_retail_title;
      TextView zoneRetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (zoneRetailTitle == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; any other root type makes bind throw
      // ClassCastException.
      return new ZoneRetailItemBinding((FrameLayout) rootView, zoneRetailImage, zoneRetailPrice,
          zoneRetailTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
