package com.xiaomi.tvdisplay

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Glide target that shows a loaded drawable, then applies the task's transform and fit mode. It is
 * tied to the holder's image view, so a new load or a clear on that view cancels this one.
 */
class ImageLoadTarget(
    private val holder: DisplayActivity.MediaPagerAdapter.ImageViewHolder,
    private val task: ImageTask,
    private val activity: DisplayActivity,
    private val adapter: DisplayActivity.MediaPagerAdapter,
    private val fitMode: String
) : CustomViewTarget<ImageView, Drawable>(holder.imageView) {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        holder.imageView.setImageDrawable(resource)
        // A task without its own rotation uses the activity's current rotation; missing flips
        // default to 0.
        val rotation = task.imageRotation ?: activity.currentRotation
        val flipH = task.flipH ?: 0
        val flipV = task.flipV ?: 0
        activity.applyImageTransform(holder.imageView, rotation, flipH, flipV)
        adapter.applyFitMode(holder.imageView, fitMode)
    }
    override fun onResourceLoading(placeholder: Drawable?) = view.setImageDrawable(placeholder)
    override fun onLoadFailed(errorDrawable: Drawable?) = view.setImageDrawable(errorDrawable)
    override fun onResourceCleared(placeholder: Drawable?) = view.setImageDrawable(placeholder)
}
