/*
 * Static helpers that each construct one Android platform builder or trigger object, or assign one
 * field of a BitmapFactory.Options, in a single statement. They share no state and need no call
 * order; overloads of m differ only by parameter types, and the suffixed names separate methods
 * whose signatures would otherwise clash.
 */
package androidx.transition;

import android.app.job.JobInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.AudioFocusRequest;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.Uri;

public final /* synthetic */ class ViewUtilsApi22$$ExternalSyntheticApiModelOutline0 {
    /**
     * The int is passed through as the trigger's flags, such as
     * JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS to also match child URIs.
     */
    public static /* synthetic */ JobInfo.TriggerContentUri m(Uri uri, int i) {
        return new JobInfo.TriggerContentUri(uri, i);
    }

    /**
     * The int is the focus gain type, such as AudioManager.AUDIOFOCUS_GAIN.
     */
    public static /* synthetic */ AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    /**
     * Starts a builder from an existing request's settings.
     */
    public static /* synthetic */ AudioFocusRequest.Builder m(AudioFocusRequest audioFocusRequest) {
        return new AudioFocusRequest.Builder(audioFocusRequest);
    }

    public static /* synthetic */ NetworkEvent.Builder m() {
        return new NetworkEvent.Builder();
    }

    public static /* synthetic */ PlaybackMetrics.Builder m_2() {
        return new PlaybackMetrics.Builder();
    }

    public static /* synthetic */ PlaybackStateEvent.Builder m_3() {
        return new PlaybackStateEvent.Builder();
    }

    /**
     * The int is the track type, such as TrackChangeEvent.TRACK_TYPE_AUDIO.
     */
    public static /* synthetic */ TrackChangeEvent.Builder m_4(int i) {
        return new TrackChangeEvent.Builder(i);
    }

    public static /* synthetic */ void m_5() {}

    /**
     * Mutates the caller's options in place.
     */
    public static /* synthetic */ void m(BitmapFactory.Options options, Bitmap.Config outConfig) {
        options.outConfig = outConfig;
    }

    /**
     * Decode calls made with these options read this field when choosing the output color space.
     */
    public static /* synthetic */ void m(BitmapFactory.Options options, ColorSpace inPreferredColorSpace) {
        options.inPreferredColorSpace = inPreferredColorSpace;
    }

    public static /* synthetic */ void m$1() {}

    public static /* synthetic */ void m$1(BitmapFactory.Options options, ColorSpace outColorSpace) {
        options.outColorSpace = outColorSpace;
    }
}
