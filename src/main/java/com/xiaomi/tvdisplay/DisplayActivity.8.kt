/*
 * Shows retail promotion items in a RecyclerView inside the activity. The mode string passed to
 * the adapter lays them out as a carousel, a three-column grid or full-screen pages.
 * getItemViewType picks an image or video holder, onCreateViewHolder sizes the inflated page for
 * the mode, and onBindViewHolder fills in the image, name and prices, starting a looping ExoPlayer
 * for video holders. Each VideoViewHolder owns at most one player: bindVideo creates it, and
 * releasePlayer frees it when onViewRecycled calls it, unless the activity's
 * isExplicitlyDestroying flag is set. Relative media paths get the application's API base URL put
 * in front before loading.
 */
package com.xiaomi.tvdisplay

import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView

class DisplayActivity : AppCompatActivity() {

    companion object

    @Volatile
    private var isExplicitlyDestroying = false

    // ========== Retail RecyclerView Adapter：零售商品促销展示 ==========
    inner class RetailAdapter(
        private val items: List<PromotionItem>,
        private val mode: String
    ) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

        /**
         * Only two view types exist; anything getItemViewType does not choose as video gets 0.
         */
        private val VIEW_TYPE_IMAGE = 0
        private val VIEW_TYPE_VIDEO = 1

        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            // An item counts as video only when mediaType is exactly "video" and videoUrl is
            // non-empty. For example, a "video" item with a url gives 1 in "carousel", the same
            // item gives 0 in "grid", and a "video" item with an empty url gives 0 in every mode.
            val hasVideo = (item.mediaType == "video" && !item.videoUrl.isNullOrEmpty())
            // Grid模式下视频也优先用ImageViewHolder展示封面图
            return if (hasVideo && mode != "grid") VIEW_TYPE_VIDEO else VIEW_TYPE_IMAGE
        }

        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
            val view = layoutInflater.inflate(R.layout.item_retail_promotion, parent, false)
            // parent.width is 0 before the RecyclerView has been laid out; takeIf turns that into
            // null so each branch falls back to the screen width.
            val parentWidth = parent.width.takeIf { it > 0 }
            // 根据展示模式设置页面尺寸
            when (mode) {
                "carousel" -> {
                    val width = parentWidth ?: resources.displayMetrics.widthPixels
                    view.layoutParams = android.view.ViewGroup.LayoutParams(width,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                }
                "grid" -> {
                    val width = parentWidth ?: resources.displayMetrics.widthPixels
                    // Grid cells divide the width minus horizontal padding by three with integer
                    // division. For example, 1920 wide with 40+40 padding gives (1920-80)/3 = 613,
                    // used for both sides to make a square.
                    val padding = parent.paddingLeft + parent.paddingRight
                    // 每行3列
                    val itemWidth = (width - padding) / 3
                    view.layoutParams = android.view.ViewGroup.LayoutParams(itemWidth,
                        itemWidth) // 正方形
                }
                "fullscreen" -> {
                    val width = parentWidth ?: resources.displayMetrics.widthPixels
                    view.layoutParams = android.view.ViewGroup.LayoutParams(width,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                }
            }
            // Both holder types wrap the same layout; only the holder class differs, and that
            // class is what onBindViewHolder and onViewRecycled branch on.
            return if (viewType == VIEW_TYPE_VIDEO) VideoViewHolder(view) else ImageViewHolder(view)
        }

        override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
            // When isSafeForPlayer returns false, nothing is bound and the holder keeps whatever
            // content it already showed.
            if (!isSafeForPlayer()) return
            val item = items[position]
            when (holder) {
                is VideoViewHolder -> bindVideoItem(holder, item, position)
                else -> bindImageItem(holder as ImageViewHolder, item)
            }
        }

        private fun bindImageItem(holder: ImageViewHolder, item: PromotionItem) {
            holder.pvVideo.visibility = View.GONE
            // The shared layout also contains a PlayerView, so image items hide it and drop its
            // player reference.
            holder.pvVideo.player = null  // 清除残留的PlayerView引用
            holder.ivImage.translationZ = 0f  // 图片不抬高Z轴

            if (item.imageUrl.isNotEmpty()) {
                // Any path not starting with "http" is treated as relative and appended to the API
                // base URL; "https" URLs also match the prefix and stay as they are.
                val imgUrl = item.imageUrl.let { url ->
                    if (!url.startsWith("http")) TVDisplayApplication.getInstance().getApiBaseUrl() + url else url
                }
                // The load is sized to 1920x1080 and center-cropped, with a fixed solid-color
                // drawable shown while loading and on error. An empty imageUrl skips Glide
                // entirely, so the view keeps its previous drawable.
                Glide.with(this@DisplayActivity).load(imgUrl)
                    .placeholder(ColorDrawable(0xFF1a1a2e.toInt()))
                    .error(ColorDrawable(0xFF1a1a2e.toInt()))
                    .override(1920, 1080)
                    .centerCrop()
                    .into(holder.ivImage)
            }
            holder.tvEmoji.text = item.productEmoji ?: "🧴"
            // The name falls back from productName to subtitle to title; the emoji falls back to a
            // fixed default.
            val productName = item.productName ?: item.subtitle ?: item.title
            holder.tvProductName.text = productName
            bindPriceInfo(holder.tvPromoPrice, holder.tvOriginalPrice, item)
            applyFullscreenMargins(holder.cardPromotion)
        }

        private fun bindVideoItem(holder: VideoViewHolder, item: PromotionItem, position: Int) {
            // 视频也显示封面图
            if (!item.imageUrl.isNullOrEmpty()) {
                val imgUrl = if (!item.imageUrl.startsWith("http")) {
                    TVDisplayApplication.getInstance().getApiBaseUrl() + item.imageUrl
                } else item.imageUrl
                Glide.with(this@DisplayActivity).load(imgUrl)
                    .placeholder(ColorDrawable(0xFF1a1a2e.toInt()))
                    .error(ColorDrawable(0xFF1a1a2e.toInt()))
                    .centerCrop()
                    .into(holder.ivImage)
            } else {
                // Without a cover image the view gets a plain color, so a reused holder does not
                // keep showing another item's cover.
                holder.ivImage.setImageDrawable(ColorDrawable(0xFF1a1a2e.toInt()))
            }
            holder.ivImage.visibility = View.VISIBLE
            // The cover's elevation is raised to 2 here; onViewRecycled sets it back to 0.
            holder.ivImage.translationZ = 2f  // 封面图抬高Z轴
            // 始终绑定视频
            holder.bindVideo(item)
            holder.tvEmoji.text = item.productEmoji ?: "🧴"
            val productName = item.productName ?: item.subtitle ?: item.title
            holder.tvProductName.text = productName
            bindPriceInfo(holder.tvPromoPrice, holder.tvOriginalPrice, item)
            applyFullscreenMargins(holder.cardPromotion)
        }

        /** 从item中提取价格信息，绑定到对应TextView（图片/视频共用） */
        private fun bindPriceInfo(tvPromoPrice: TextView, tvOriginalPrice: TextView, item: PromotionItem) {
            // A null or empty price shows as "¥0.00".
            val price = item.price?.takeIf { it.isNotEmpty() } ?: "¥0.00"
            tvPromoPrice.text = price
            val originalPrice = item.originalPrice?.takeIf { it.isNotEmpty() }
            if (originalPrice != null) {
                tvOriginalPrice.text = originalPrice
                // OR-ing in the strike-through flag keeps the view's other paint flags; when there
                // is no original price, the view is hidden instead.
                tvOriginalPrice.paintFlags = tvOriginalPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                tvOriginalPrice.visibility = View.VISIBLE
            } else {
                tvOriginalPrice.visibility = View.GONE
            }
        }

        /** 全屏模式消除 CardView margin，让内容铺满 */
        private fun applyFullscreenMargins(card: androidx.cardview.widget.CardView) {
            // Only fullscreen mode zeroes the card margins; the other modes keep the margins from
            // the layout.
            if (mode == "fullscreen") {
                val params = card.layoutParams as? android.view.ViewGroup.MarginLayoutParams
                params?.setMargins(0, 0, 0, 0)
                card.layoutParams = params
            }
        }

        override fun onViewRecycled(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder) {
            super.onViewRecycled(holder)
            // 正在销毁时不再处理回收
            if (isExplicitlyDestroying) return
            // Video holders free their player and reset the cover elevation, and image holders
            // cancel any pending Glide load. Exceptions are logged, not rethrown, so a failed
            // release does not propagate out of the recycle callback.
            try {
                when (holder) {
                    is VideoViewHolder -> {
                        holder.releasePlayer()
                        // 还原Z轴
                        holder.ivImage.translationZ = 0f
                    }
                    is ImageViewHolder -> {
                        // 取消Glide加载
                        com.bumptech.glide.Glide.with(this@DisplayActivity).clear(holder.ivImage)
                        holder.ivImage.translationZ = 0f
                    }
                }
            } catch (e: Exception) {
                Log.w("DisplayActivity", "[Retail] onViewRecycled 异常", e)
            }
        }

        override fun getItemCount() = items.size

        inner class ImageViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
            val ivImage: ImageView = itemView.findViewById(R.id.iv_promo_image)
            val pvVideo: PlayerView = itemView.findViewById(R.id.pv_promo_video)
            val tvEmoji: TextView = itemView.findViewById(R.id.tv_emoji)
            val tvProductName: TextView = itemView.findViewById(R.id.tv_product_name)
            val tvPromoPrice: TextView = itemView.findViewById(R.id.tv_promo_price)
            val tvOriginalPrice: TextView = itemView.findViewById(R.id.tv_original_price)
            val cardPromotion: androidx.cardview.widget.CardView = itemView.findViewById(R.id.card_promotion)
        }

        inner class VideoViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
            val ivImage: ImageView = itemView.findViewById(R.id.iv_promo_image)
            val pvVideo: PlayerView = itemView.findViewById(R.id.pv_promo_video)
            val tvEmoji: TextView = itemView.findViewById(R.id.tv_emoji)
            val tvProductName: TextView = itemView.findViewById(R.id.tv_product_name)
            val tvPromoPrice: TextView = itemView.findViewById(R.id.tv_promo_price)
            val tvOriginalPrice: TextView = itemView.findViewById(R.id.tv_original_price)
            val cardPromotion: androidx.cardview.widget.CardView = itemView.findViewById(R.id.card_promotion)
            /**
             * Null whenever no player is bound; bindVideo sets it and releasePlayer clears it.
             */
            var player: ExoPlayer? = null
            private var playerListener: Player.Listener? = null

            /** 创建启用解码器降级的 RenderersFactory */
            private fun createRenderersFactory(ctx: android.content.Context): DefaultRenderersFactory {
                return DefaultRenderersFactory(ctx).apply {
                    // Decoder fallback lets ExoPlayer try another decoder when the preferred one
                    // fails to initialize.
                    setEnableDecoderFallback(true)
                }
            }

            /** 创建 ExoPlayer 实例 */
            private fun buildPlayer(ctx: android.content.Context): ExoPlayer {
                val factory = createRenderersFactory(ctx)
                return ExoPlayer.Builder(ctx, factory).build()
            }

            fun bindVideo(item: PromotionItem) {
                // Releasing first means a rebound holder never holds two players at once.
                releasePlayer()
                val ctx = itemView.context
                player = buildPlayer(ctx)
                pvVideo.player = player
                pvVideo.visibility = View.VISIBLE
                // A null videoUrl returns here, after the new player is already attached to the
                // view but before it has any media.
                val rawUrl = item.videoUrl ?: return
                val mediaUrl = if (!rawUrl.startsWith("http")) TVDisplayApplication.getInstance().getApiBaseUrl() + rawUrl else rawUrl
                player!!.setMediaItem(MediaItem.fromUri(mediaUrl))
                // REPEAT_MODE_ONE loops the single item, and playWhenReady starts playback as soon
                // as prepare finishes buffering.
                player!!.repeatMode = Player.REPEAT_MODE_ONE
                player!!.playWhenReady = true
                player!!.prepare()
                // 保存 listener，releasePlayer 时用同一引用移除
                playerListener = object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        Log.e("DisplayActivity", "商品视频播放错误: ${item.productName}", error)
                    }
                }
                player!!.addListener(playerListener!!)
            }

            fun releasePlayer() {
                // Returns at once when no player is bound, so repeated calls do nothing.
                val p = player ?: return
                playerListener?.let { p.removeListener(it); playerListener = null }
                // The listener is removed before stop and release, then the fields are nulled so
                // the next bindVideo or recycle sees no player.
                p.stop()
                p.release()
                player = null
                pvVideo.player = null
            }
        }
    }
}
