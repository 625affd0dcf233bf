/*
 * Gives the display screen typed access to seventeen views in its layout: loading, status, no-task
 * and network-error panels, brand text on four sides, a recycler list, a pager, a logo image and
 * several text views. inflate builds the layout from resources and passes its root to bind, and
 * bind can also be called directly on a tree inflated elsewhere. bind resolves each view once and
 * either returns a binding holding all of them or throws, so a returned instance has no null
 * field. Beyond these references the class keeps no state, and getRoot returns the same root it
 * was built from.
 */
package com.xiaomi.tvdisplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.xiaomi.tvdisplay.R;

public final class ActivityDisplayBinding implements ViewBinding {
    /**
     * Root of the layout; typed RelativeLayout because bind casts whatever root it receives to
     * that class.
     */
    private final RelativeLayout rootView;

    public final ImageView ivLoadingLogo;

    public final LinearLayout layoutLoading;

    public final LinearLayout layoutNetworkError;

    public final LinearLayout layoutNoTasks;

    public final LinearLayout layoutStatus;

    public final RecyclerView retailRecycler;

    public final TextView tvBrandBottom;

    public final TextView tvBrandLeft;

    public final TextView tvBrandRight;

    public final TextView tvBrandTop;

    public final TextView tvDeviceName;

    public final TextView tvImageName;

    public final TextView tvNetworkError;

    public final TextView tvNoTasks;

    public final TextView tvNoTasksLegacy;

    public final TextView tvProgress;

    public final ViewPager2 viewPager;

    /**
     * Private, so the only path to an instance is bind, which calls it only after all seventeen
     * lookups returned non-null views.
     */
    private ActivityDisplayBinding(RelativeLayout rootView, ImageView ivLoadingLogo,
            LinearLayout layoutLoading, LinearLayout layoutNetworkError,
            LinearLayout layoutNoTasks, LinearLayout layoutStatus,
            RecyclerView retailRecycler, TextView tvBrandBottom, TextView tvBrandLeft,
            TextView tvBrandRight, TextView tvBrandTop, TextView tvDeviceName,
            TextView tvImageName, TextView tvNetworkError, TextView tvNoTasks,
            TextView tvNoTasksLegacy, TextView tvProgress, ViewPager2 viewPager) {
        this.rootView = rootView;
        this.ivLoadingLogo = ivLoadingLogo;
        this.layoutLoading = layoutLoading;
        this.layoutNetworkError = layoutNetworkError;
        this.layoutNoTasks = layoutNoTasks;
        this.layoutStatus = layoutStatus;
        this.retailRecycler = retailRecycler;
        this.tvBrandBottom = tvBrandBottom;
        this.tvBrandLeft = tvBrandLeft;
        this.tvBrandRight = tvBrandRight;
        this.tvBrandTop = tvBrandTop;
        this.tvDeviceName = tvDeviceName;
        this.tvImageName = tvImageName;
        this.tvNetworkError = tvNetworkError;
        this.tvNoTasks = tvNoTasks;
        this.tvNoTasksLegacy = tvNoTasksLegacy;
        this.tvProgress = tvProgress;
        this.viewPager = viewPager;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Passes no parent and no attaching, so the root is returned without layout parameters from a
     * container and the caller decides where it goes.
     */
    public static ActivityDisplayBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityDisplayBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // false is always passed here, so the parent is used only to build layout parameters for
        // the root and is not attached to yet; the addView below does the attaching, which means
        // attachToParent true requires a non-null parent or addView is called on null.
        View root = inflater.inflate(R.layout.activity_display, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required view under rootView in a fixed order and returns a binding only when
     * all are found; on the first absence it throws NullPointerException naming that view.
     */
    public static ActivityDisplayBinding bind(View rootView) {
        // id holds the last looked-up view id, reported if that view is missing.
        int id;
        // Every lookup writes its id into id first, so breaking out of this block leaves the id of
        // the view that was missing. Because the order is fixed and the search stops at the first
        // null, only the earliest absent view is named: if both tv_brand_top and tv_progress are
        // absent, the lookup for tv_brand_top runs first, breaks, and tv_progress is never
        // searched for. A null rootView also ends up here, since no child can be found under it.
        missingId: {
            id = R.id.iv_loading_logo;
            ImageView ivLoadingLogo = ViewBindings.findChildViewById(rootView, id);
            if (ivLoadingLogo == null) {
                break missingId;
            }

            id = R.id.layout_loading;
            LinearLayout layoutLoading = ViewBindings.findChildViewById(rootView, id);
            if (layoutLoading == null) {
                break missingId;
            }

            id = R.id.layout_network_error;
            LinearLayout layoutNetworkError = ViewBindings.findChildViewById(rootView, id);
            if (layoutNetworkError == null) {
                break missingId;
            }

            id = R.id.layout_no_tasks;
            LinearLayout layoutNoTasks = ViewBindings.findChildViewById(rootView, id);
            if (layoutNoTasks == null) {
                break missingId;
            }

            id = R.id.layout_status;
            LinearLayout layoutStatus = ViewBindings.findChildViewById(rootView, id);
            if (layoutStatus == null) {
                break missingId;
            }

            id = R.id.retail_recycler;
            RecyclerView retailRecycler = ViewBindings.findChildViewById(rootView, id);
            if (retailRecycler == null) {
                break missingId;
            }

            id = R.id.tv_brand_bottom;
            TextView tvBrandBottom = ViewBindings.findChildViewById(rootView, id);
            if (tvBrandBottom == null) {
                break missingId;
            }

            id = R.id.tv_brand_left;
            TextView tvBrandLeft = ViewBindings.findChildViewById(rootView, id);
            if (tvBrandLeft == null) {
                break missingId;
            }

            id = R.id.tv_brand_right;
            TextView tvBrandRight = ViewBindings.findChildViewById(rootView, id);
            if (tvBrandRight == null) {
                break missingId;
            }

            id = R.id.tv_brand_top;
            TextView tvBrandTop = ViewBindings.findChildViewById(rootView, id);
            if (tvBrandTop == null) {
                break missingId;
            }

            id = R.id.tv_device_name;
            TextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
            if (tvDeviceName == null) {
                break missingId;
            }

            id = R.id.tv_image_name;
            TextView tvImageName = ViewBindings.findChildViewById(rootView, id);
            if (tvImageName == null) {
                break missingId;
            }

            id = R.id.tv_network_error;
            TextView tvNetworkError = ViewBindings.findChildViewById(rootView, id);
            if (tvNetworkError == null) {
                break missingId;
            }

            id = R.id.tv_no_tasks;
            TextView tvNoTasks = ViewBindings.findChildViewById(rootView, id);
            if (tvNoTasks == null) {
                break missingId;
            }

            id = R.id.tv_no_tasks_legacy;
            TextView tvNoTasksLegacy = ViewBindings.findChildViewById(rootView, id);
            if (tvNoTasksLegacy == null) {
                break missingId;
            }

            id = R.id.tv_progress;
            TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
            if (tvProgress == null) {
                break missingId;
            }

            id = R.id.view_pager;
            ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
            if (viewPager == null) {
                break missingId;
            }

            // The cast requires the root passed to bind to be a RelativeLayout; a tree whose root
            // is another type throws ClassCastException here even though every child view was
            // found.
            return new ActivityDisplayBinding((RelativeLayout) rootView, ivLoadingLogo, layoutLoading,
                    layoutNetworkError, layoutNoTasks, layoutStatus, retailRecycler, tvBrandBottom, tvBrandLeft,
                    tvBrandRight, tvBrandTop, tvDeviceName, tvImageName, tvNetworkError, tvNoTasks, tvNoTasksLegacy,
                    tvProgress, viewPager);
        }
        // Runs only after a break; getResourceName gives the id in package:type/entry form, so a
        // missing progress view yields a message ending in id/tv_progress rather than a bare
        // number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
