/*
 * Wraps the activation screen's layout so callers get typed references to its activate button,
 * code input and its surrounding input layout, wallpaper image and status text instead of finding
 * them by id. An instance comes either from inflate, which builds the layout from resources, or
 * from bind on a tree that already exists; both paths end in bind. bind resolves every view once,
 * and if any is absent it throws before an object is created. A returned binding therefore never
 * holds a null view.
 */
package com.xiaomi.tvdisplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.xiaomi.tvdisplay.R;

public final class ActivityActivationBinding implements ViewBinding {
    /**
     * Root of the layout, handed back by getRoot; it is a RelativeLayout because bind casts the
     * given root to that class.
     */
    private final RelativeLayout rootView;

    public final Button btnActivate;

    public final TextInputEditText etActivationCode;

    public final ImageView ivWallpaper;

    public final TextInputLayout tilActivationCode;

    public final TextView tvStatus;

    private ActivityActivationBinding(RelativeLayout rootView, Button btnActivate,
            TextInputEditText etActivationCode, ImageView ivWallpaper,
            TextInputLayout tilActivationCode, TextView tvStatus) {
        this.rootView = rootView;
        this.btnActivate = btnActivate;
        this.etActivationCode = etActivationCode;
        this.ivWallpaper = ivWallpaper;
        this.tilActivationCode = tilActivationCode;
        this.tvStatus = tvStatus;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivityActivationBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityActivationBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The inflater is always told not to attach, so the parent only supplies layout parameters
        // for the root; attaching is done by hand below, and attachToParent true therefore needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.activity_activation, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityActivationBinding bind(View rootView) {
        // id holds the last looked-up view id, reported if that view is missing.
        int id;
        // Each step stores its id in id before searching, so when a lookup returns null the break
        // leaves this block with that id still set. Lookups run in the written order and stop at
        // the first absence, so only one missing view is ever reported.
        missingId: {
            id = R.id.btn_activate;
            Button btnActivate = ViewBindings.findChildViewById(rootView, id);
            if (btnActivate == null) {
                break missingId;
            }

            id = R.id.et_activation_code;
            TextInputEditText etActivationCode = ViewBindings.findChildViewById(rootView, id);
            if (etActivationCode == null) {
                break missingId;
            }

            id = R.id.iv_wallpaper;
            ImageView ivWallpaper = ViewBindings.findChildViewById(rootView, id);
            if (ivWallpaper == null) {
                break missingId;
            }

            id = R.id.til_activation_code;
            TextInputLayout tilActivationCode = ViewBindings.findChildViewById(rootView, id);
            if (tilActivationCode == null) {
                break missingId;
            }

            id = R.id.tv_status;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            // rootView must be a RelativeLayout; any other root type makes this cast throw
            // ClassCastException.
            return new ActivityActivationBinding((RelativeLayout) rootView, btnActivate, etActivationCode,
                    ivWallpaper, tilActivationCode, tvStatus);
        }
        // Reached only through a break; getResourceName turns the stored numeric id into a
        // readable name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
