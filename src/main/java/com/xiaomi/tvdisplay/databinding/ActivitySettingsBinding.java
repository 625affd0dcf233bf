/*
 * Gives the settings screen typed access to its three action buttons, logo image and five text
 * views for app version, device code, device name, last heartbeat and log. inflate builds the
 * layout and hands its root to bind, and bind also accepts a tree inflated elsewhere. bind looks
 * up all nine views in order and either returns a binding with every reference set or throws
 * naming the first one it could not find. The class holds only these final references and the
 * root, so a binding stays tied to the tree it was made from.
 */
package com.xiaomi.tvdisplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.xiaomi.tvdisplay.R;

public final class ActivitySettingsBinding implements ViewBinding {
    /**
     * Root of the layout returned by getRoot; a LinearLayout here, unlike the RelativeLayout roots
     * of the other two screens, because bind casts to that type.
     */
    private final LinearLayout rootView;

    public final MaterialButton btnClearActivation;

    public final MaterialButton btnClearCache;

    public final MaterialButton btnRefresh;

    public final ImageView ivSettingsLogo;

    public final TextView tvAppVersion;

    public final TextView tvDeviceCode;

    public final TextView tvDeviceName;

    public final TextView tvLastHeartbeat;

    public final TextView tvLog;

    /**
     * Private; bind is the only caller, and it calls it only after all nine lookups succeeded.
     */
    private ActivitySettingsBinding(LinearLayout rootView, MaterialButton btnClearActivation,
            MaterialButton btnClearCache, MaterialButton btnRefresh,
            ImageView ivSettingsLogo, TextView tvAppVersion, TextView tvDeviceCode,
            TextView tvDeviceName, TextView tvLastHeartbeat, TextView tvLog) {
        this.rootView = rootView;
        this.btnClearActivation = btnClearActivation;
        this.btnClearCache = btnClearCache;
        this.btnRefresh = btnRefresh;
        this.ivSettingsLogo = ivSettingsLogo;
        this.tvAppVersion = tvAppVersion;
        this.tvDeviceCode = tvDeviceCode;
        this.tvDeviceName = tvDeviceName;
        this.tvLastHeartbeat = tvLastHeartbeat;
        this.tvLog = tvLog;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivitySettingsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater never attaches by itself, since false is always passed; the parent only
     * supplies layout parameters, and when attachToParent is true the root is added with addView,
     * so the parent must then be non-null.
     */
    public static ActivitySettingsBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivitySettingsBinding bind(View rootView) {
        // id holds the last looked-up view id, reported if that view is missing.
        int id;
        // Each step sets id before its lookup, so a break leaves the id of the absent view for the
        // message after the block. Lookups stop at the first null: with btn_refresh and tv_log
        // both missing, the error names btn_refresh and tv_log is never searched for.
        missingId: {
            id = R.id.btn_clear_activation;
            MaterialButton btnClearActivation = ViewBindings.findChildViewById(rootView, id);
            if (btnClearActivation == null) {
                break missingId;
            }

            id = R.id.btn_clear_cache;
            MaterialButton btnClearCache = ViewBindings.findChildViewById(rootView, id);
            if (btnClearCache == null) {
                break missingId;
            }

            id = R.id.btn_refresh;
            MaterialButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
            if (btnRefresh == null) {
                break missingId;
            }

            id = R.id.iv_settings_logo;
            ImageView ivSettingsLogo = ViewBindings.findChildViewById(rootView, id);
            if (ivSettingsLogo == null) {
                break missingId;
            }

            id = R.id.tv_app_version;
            TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
            if (tvAppVersion == null) {
                break missingId;
            }

            id = R.id.tv_device_code;
            TextView tvDeviceCode = ViewBindings.findChildViewById(rootView, id);
            if (tvDeviceCode == null) {
                break missingId;
            }

            id = R.id.tv_device_name;
            TextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
            if (tvDeviceName == null) {
                break missingId;
            }

            id = R.id.tv_last_heartbeat;
            TextView tvLastHeartbeat = ViewBindings.findChildViewById(rootView, id);
            if (tvLastHeartbeat == null) {
                break missingId;
            }

            id = R.id.tv_log;
            TextView tvLog = ViewBindings.findChildViewById(rootView, id);
            if (tvLog == null) {
                break missingId;
            }

            // Requires the root given to bind to be a LinearLayout; another root type throws
            // ClassCastException here even when all nine views exist.
            return new ActivitySettingsBinding((LinearLayout) rootView, btnClearActivation, btnClearCache, btnRefresh,
                    ivSettingsLogo, tvAppVersion, tvDeviceCode, tvDeviceName, tvLastHeartbeat, tvLog);
        }
        // Reached only by a break; the numeric id becomes its resource name, such as one ending in
        // id/tv_log, before being put into the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
