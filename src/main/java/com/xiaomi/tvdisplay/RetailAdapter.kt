/*
 * Feeds a RecyclerView of promotion cards, choosing for each item between a still-image card and a
 * looping video card. The view type comes from the mode and from the item's media fields.
 * onCreateViewHolder sizes the inflated card for the mode, and onBindViewHolder sends each item to
 * the image or video binder; both binders share the price and margin helpers. A video holder
 * builds a fresh ExoPlayer on every bind and releases it on rebind or recycling. Its cover image
 * stays on top until the first frame renders, and comes back on error, idle or end.
 */
package com.xiaomi.tvdisplay

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView

class RetailAdapter(
    private val activity: DisplayActivity,
    private val items: List<PromotionItem>,
    private val mode: String,
    private val imageMaxWidth: Int,
    private val imageMaxHeight: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TAG = "RetailAdapter"
    }

    /**
     * Both holder classes inflate the same layout, so the view type only decides whether a player
     * gets attached.
     */
    private val viewTypeImage = 0
    private val viewTypeVideo = 1

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // Grid mode always yields the image type, even for video items, so grids never create
        // players; a "video" item with a null or empty videoUrl also falls back to image.
        return when {
            mode == "grid" -> viewTypeImage
            item.mediaType == "video" && !item.videoUrl.isNullOrEmpty() -> viewTypeVideo
            else -> viewTypeImage
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = activity.layoutInflater.inflate(R.layout.item_retail_promotion, parent, false)
        when (mode) {
            "carousel", "fullscreen" -> {
                // An unmeasured parent reports width 0, so the screen width is used instead.
                val itemWidth = if (parent.width > 0) parent.width else activity.resources.displayMetrics.widthPixels
                view.layoutParams = ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            "grid" -> {
                val itemWidth = if (parent.width > 0) parent.width else activity.resources.displayMetrics.widthPixels
                // Example: a 1920px parent with 30px padding on each side gives (1920 - 60) / 3 =
                // 620, a 620x620 square cell; integer division drops any remainder.
                val spanSize = (itemWidth - parent.paddingLeft - parent.paddingRight) / 3
                view.layoutParams = ViewGroup.LayoutParams(spanSize, spanSize)
            }
        }
        return if (viewType == viewTypeVideo) VideoViewHolder(view) else ImageViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // When this returns early the holder keeps whatever it showed from its previous bind.
        if (!activity.isSafeForPlayer()) {
            return
        }

        val item = items[position]
        if (holder is VideoViewHolder) {
            bindVideoItem(holder, item, position)
        } else {
            bindImageItem(holder as ImageViewHolder, item)
        }
    }

    private fun bindImageItem(holder: ImageViewHolder, item: PromotionItem) {
        // The shared layout also holds a player view; the image card hides it and detaches any
        // player so only the still image shows.
        holder.pvVideo.visibility = View.GONE
        holder.pvVideo.player = null
        holder.ivImage.translationZ = 0f

        val url = item.imageUrl
        if (!url.isNullOrEmpty()) {
            // Any path not starting with "http" (which covers "https") gets apiBaseUrl prepended
            // as is, with no separator added; a null or empty url starts no load.
            val fullUrl = if (!url.startsWith("http")) TVDisplayApplication.instance.apiBaseUrl + url else url
            // The decode is capped at imageMaxWidth x imageMaxHeight, and the same dark fill
            // serves as placeholder and error image.
            Glide.with(activity)
                .load(fullUrl)
                .placeholder(ColorDrawable(0xFF1A1A2E.toInt()))
                .error(ColorDrawable(0xFF1A1A2E.toInt()))
                .override(imageMaxWidth, imageMaxHeight)
                .centerCrop()
                .into(holder.ivImage)
        }

        holder.tvEmoji.text = item.productEmoji ?: "🛍️"
        // The name falls back from productName to subtitle to title.
        holder.tvProductName.text = item.productName ?: item.subtitle ?: item.title

        bindPriceInfo(holder.tvPromoPrice, holder.tvOriginalPrice, item)
        applyFullscreenMargins(holder.cardPromotion)
    }

    private fun bindVideoItem(holder: VideoViewHolder, item: PromotionItem, position: Int) {
        val coverUrl = item.imageUrl
        if (!coverUrl.isNullOrEmpty()) {
            val fullCoverUrl = if (!coverUrl.startsWith("http")) TVDisplayApplication.instance.apiBaseUrl + coverUrl else coverUrl
            // Unlike the image card, the cover load has no size cap.
            Glide.with(activity)
                .load(fullCoverUrl)
                .placeholder(ColorDrawable(0xFF1A1A2E.toInt()))
                .error(ColorDrawable(0xFF1A1A2E.toInt()))
                .centerCrop()
                .into(holder.ivImage)
        } else {
            holder.ivImage.setImageDrawable(ColorDrawable(0xFF1A1A2E.toInt()))
        }

        // The cover is raised above the player view so it hides the video surface until the
        // listener gets the first rendered frame.
        holder.ivImage.visibility = View.VISIBLE
        holder.ivImage.translationZ = 2f
        holder.bindVideo(item)
        holder.tvEmoji.text = item.productEmoji ?: "🛍️"
        holder.tvProductName.text = item.productName ?: item.subtitle ?: item.title
        bindPriceInfo(holder.tvPromoPrice, holder.tvOriginalPrice, item)
        applyFullscreenMargins(holder.cardPromotion)
    }

    private fun bindPriceInfo(tvPromoPrice: TextView, tvOriginalPrice: TextView, item: PromotionItem) {
        // A null or empty price shows "¥0.00"; the original price is struck through and shown only
        // when present, otherwise GONE so it leaves no gap.
        tvPromoPrice.text = if (!item.price.isNullOrEmpty()) item.price else "¥0.00"
        if (!item.originalPrice.isNullOrEmpty()) {
            tvOriginalPrice.text = item.originalPrice
            tvOriginalPrice.paintFlags = tvOriginalPrice.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
            tvOriginalPrice.visibility = View.VISIBLE
        } else {
            tvOriginalPrice.visibility = View.GONE
        }
    }

    /**
     * Only fullscreen mode zeroes the card margins; other modes keep the layout's margins.
     */
    private fun applyFullscreenMargins(card: CardView) {
        if (mode == "fullscreen") {
            val params = card.layoutParams as? ViewGroup.MarginLayoutParams
            params?.setMargins(0, 0, 0, 0)
            card.layoutParams = params
        }
    }

    /**
     * Cleanup is skipped while the activity is explicitly destroying. Otherwise video holders
     * release their player and image holders cancel their Glide load. Any exception is logged as a
     * warning and swallowed, so recycling never throws.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        try {
            if (activity.isExplicitlyDestroying) {
                return
            }
            if (holder is VideoViewHolder) {
                holder.releasePlayer()
                holder.ivImage.translationZ = 0f
            } else if (holder is ImageViewHolder) {
                Glide.with(activity).clear(holder.ivImage)
                holder.ivImage.translationZ = 0f
            }
        } catch (e: Exception) {
            Log.w(TAG, "[Retail] onViewRecycled 异常", e)
        }
    }

    override fun getItemCount() = items.size

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.iv_promo_image)
        val pvVideo: PlayerView = itemView.findViewById(R.id.pv_promo_video)
        val tvEmoji: TextView = itemView.findViewById(R.id.tv_emoji)
        val tvProductName: TextView = itemView.findViewById(R.id.tv_product_name)
        val tvPromoPrice: TextView = itemView.findViewById(R.id.tv_promo_price)
        val tvOriginalPrice: TextView = itemView.findViewById(R.id.tv_original_price)
        val cardPromotion: CardView = itemView.findViewById(R.id.card_promotion)
    }

    inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.iv_promo_image)
        val pvVideo: PlayerView = itemView.findViewById(R.id.pv_promo_video)
        val tvEmoji: TextView = itemView.findViewById(R.id.tv_emoji)
        val tvProductName: TextView = itemView.findViewById(R.id.tv_product_name)
        val tvPromoPrice: TextView = itemView.findViewById(R.id.tv_promo_price)
        val tvOriginalPrice: TextView = itemView.findViewById(R.id.tv_original_price)
        val cardPromotion: CardView = itemView.findViewById(R.id.card_promotion)

        /**
         * Owned by this holder; it is null between releasePlayer and the next bindVideo.
         */
        var player: ExoPlayer? = null
        private var playerListener: Player.Listener? = null

        private fun buildPlayer(context: Context): ExoPlayer {
            val renderersFactory = DefaultRenderersFactory(context).apply {
                // Decoder fallback lets ExoPlayer try another decoder when the preferred one fails
                // to initialise.
                setEnableDecoderFallback(true)
            }
            return ExoPlayer.Builder(context, renderersFactory).build()
        }

        fun bindVideo(item: PromotionItem) {
            // Releasing first means a reused holder never keeps its previous player or listener
            // alive alongside the new one.
            releasePlayer()
            player = buildPlayer(itemView.context).also {
                pvVideo.player = it
                pvVideo.visibility = View.VISIBLE
            }

            // If videoUrl is null, the new player stays attached but has no media and is never
            // prepared.
            val videoUrl = item.videoUrl ?: return
            val fullUrl = if (!videoUrl.startsWith("http")) TVDisplayApplication.instance.apiBaseUrl + videoUrl else videoUrl
            player?.apply {
                setMediaItem(MediaItem.fromUri(fullUrl))
                // REPEAT_MODE_ONE loops the single item, and playWhenReady starts playback as soon
                // as prepare() has buffered enough.
                repeatMode = Player.REPEAT_MODE_ONE
                playWhenReady = true
                prepare()
                // The listener is kept in a field so releasePlayer can detach it; it captures the
                // item only for logging.
                playerListener = object : Player.Listener {
                    override fun onRenderedFirstFrame() {
                        ivImage.visibility = View.GONE
                        Log.d(TAG, "[RetailVideo] 第一帧已渲染，隐藏封面 id=${item.id}")
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        Log.e(TAG, "[RetailVideo] ExoPlayer播放错误：${error.errorCodeName}, msg=${error.message}", error)
                        ivImage.visibility = View.VISIBLE
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // Returning to idle or ended brings the cover back; with REPEAT_MODE_ONE
                        // the ended state is not normally reached.
                        if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
                            ivImage.visibility = View.VISIBLE
                        }
                    }
                }
                addListener(playerListener!!)
            }
        }

        fun releasePlayer() {
            // With no player this returns immediately, so a second call does nothing.
            val currentPlayer = player ?: return
            playerListener?.let {
                // The listener is removed before stop() so the state change to idle that stop()
                // causes no longer reaches this holder's cover.
                currentPlayer.removeListener(it)
                playerListener = null
            }
            currentPlayer.stop()
            currentPlayer.release()
            player = null
            // Detaching the view keeps it from holding the released player.
            pvVideo.player = null
        }
    }
}
