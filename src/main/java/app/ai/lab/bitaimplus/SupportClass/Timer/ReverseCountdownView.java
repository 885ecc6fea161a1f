package app.ai.lab.bitaimplus.SupportClass.Timer;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that counts down to zero, showing d/h/m/s text with an optional prefix. A duration of
 * -1 means unlimited, and then only the prefix is shown.
 */
public class ReverseCountdownView extends AppCompatTextView {

    public interface OnFinishListener { void onFinish(); }

    // ---- state ----
    public long durationMillis = 0L;                 // original duration
    public long remainingMillis = 0L;                // current remaining
    public long tickIntervalMs = 1000L;              // default 1s
    public boolean running = false;

    public CharSequence prefixText = null;           // optional custom prefix
    public OnFinishListener onFinishListener;

    public CountDownTimer timer = null;

    public ReverseCountdownView(Context ctx, @Nullable AttributeSet attrs) {
        super(ctx, attrs);
        renderTime(0);
    }

    // ---------- Public API ----------

    /** Set total duration (milliseconds). Resets remaining to this duration. */


    public void setDurationMillis(long millis) {
        // -1 is the unlimited sentinel. It stops any timer, and isUnlimited() then makes start()
        // do nothing.
        if (millis == -1L) { // Special case for "infinite"
            cancelTimer();
            durationMillis = -1L;
            remainingMillis = -1L;
            renderTime(-1L);
            return;
        }
        // Any other negative value becomes 0. A running timer stops, as start() starts the new
        // duration.
        cancelTimer();
        durationMillis = Math.max(0, millis);
        remainingMillis = durationMillis;
        renderTime(remainingMillis);
    }

    /** Set how often text updates (milliseconds). e.g. 500 for half-second. */
    public void setTickInterval(long millis) {
        // Floor of 50 ms, so 10 becomes 50.
        tickIntervalMs = Math.max(50, millis); // guard against silly values
        if (running) {
            // restart to apply new tick interval
            if (!isUnlimited() && running) cancelTimer();
            // cancelTimer() cleared running just above, so this restarts from the current
            // remaining time with the new interval.
            if (!isUnlimited() && !running && remainingMillis > 0) startTimer(remainingMillis);
        }
    }

    /** Custom prefix such as "সময়" (Bangla/English). */
    public void setPrefixText(CharSequence prefix) {
        // An empty prefix is stored as null and is treated the same as no prefix.
        prefixText = (prefix != null && prefix.length() == 0) ? null : prefix;
        renderTime(remainingMillis);
    }

    /** Start (or resume) the countdown. */
    public void start() {
        if(isUnlimited()) return; // Don't run if infinite
        if (running) return;
        // Lets a finished view be started again from the full duration without calling
        // setDurationMillis again.
        if (remainingMillis <= 0 && durationMillis > 0) remainingMillis = durationMillis; // if reused
        startTimer(remainingMillis);
    }



    /** Register a listener for finish. */
    public void setOnFinishListener(OnFinishListener l) { onFinishListener = l; }

    // ---------- Internals ----------

    public final void startTimer(long fromMillis) {
        // Only one CountDownTimer ever drives the view. Restarting cancels the old one first.
        cancelTimer();
        running = true;

        timer = new CountDownTimer(fromMillis, tickIntervalMs) {
            @Override public void onTick(long msLeft) {
                remainingMillis = msLeft;
                renderTime(remainingMillis);
            }
            @Override public void onFinish() {
                running = false;
                // The last onTick does not report exactly 0, so finishing forces the value to 0.
                remainingMillis = 0L;
                renderTime(0L);
                if (onFinishListener != null) onFinishListener.onFinish();
            }
        }.start();
    }

    public final void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        running = false;
    }

    public final boolean isUnlimited() {
        // Either field holding -1 counts as unlimited.
        return durationMillis == -1L || remainingMillis == -1L;
    }

    public final void renderTime(long millisLeft) {
        if (isUnlimited()) {
            setText(prefixText == null ? "" : prefixText);
        } else {
            setText(formatText(millisLeft, prefixText,false));
        }
    }

    /** Get remaining milliseconds. */
    public long getRemainingMillis() {
        return isUnlimited() ? -1L : Math.max(0, remainingMillis);
    }

    // Two largest non-zero units only; the prefix is not used.
    public static String formatCompact(long millis, CharSequence prefixText) {
        // Rounds to the nearest second. 90,061,000 ms is 90061 s, which shows as "1d 1h"; minutes
        // and seconds are dropped.
        long totalSec = Math.max(0L, (millis + 500L) / 1000L);

        long days  = totalSec / 86400L;
        long hours = (totalSec % 86400L) / 3600L;
        long mins  = (totalSec % 3600L) / 60L;
        long secs  = totalSec % 60L;

        String part1, part2;

        if (days > 0) {
            part1 = days + "d";
            part2 = (hours > 0) ? hours + "h"
                    : (mins > 0)  ? mins + "m"
                    : secs + "s";
        } else if (hours > 0) {
            part1 = hours + "h";
            part2 = (mins > 0) ? mins + "m" : secs + "s";
        } else if (mins > 0) {
            part1 = mins + "m";
            part2 = secs + "s";  // শুধু seconds, zero হলেও দেখাবে (48m 0s চাইলে এটা)
        } else {
            return secs + "s"; // ১ মিনিটের ভিতরে → শুধু seconds
        }

        return part1 + " " + part2; // single space separator
    }



    // Format milliseconds into d/h/m/s, e.g. "1d 2h 3m 4s".
// - Rounds to nearest second (avoids 59s style display)
// - Unless space is true, hides zero d/h/m units
    public static String formatText(long millis, CharSequence prefixText, boolean space) {
        // 59,600 ms rounds to 60 s and shows as "1m 0s", not "59s". Negative input shows as "0s".
        long totalSec = Math.max(0L, (millis + 500L) / 1000L); // round to nearest second

        long days  = totalSec / 86400L; totalSec %= 86400L;
        long hours = totalSec / 3600L;  totalSec %= 3600L;
        long mins  = totalSec / 60L;
        long secs  = totalSec % 60L;

        StringBuilder sb = new StringBuilder(16);
        if (space) {
            sb.append(days).append("d ").append(hours).append("h ").append(mins).append("m ").append(secs).append("s");
        } else {
            // Zero units in the middle are skipped too: 90,000,000 ms gives "1d 1h 0s".
            if (days  > 0) sb.append(days ).append("d ");
            if (hours > 0) sb.append(hours).append("h ");
            if (mins  > 0) sb.append(mins ).append("m ");
            sb.append(secs).append("s");
        }
        // trim in case of trailing space
        String core = sb.toString().trim();

        return (prefixText != null && prefixText.length() > 0)
                ? prefixText + ": " + core
                : core;
    }

    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // running is cleared here, so a later start() resumes from the last ticked
        // remainingMillis.
        cancelTimer(); // avoid leaks
    }

    // ---------- Save/Restore state ----------

    @Nullable @Override
    public Parcelable onSaveInstanceState() {
        // These keys must match the ones read in onRestoreInstanceState.
        Bundle b = new Bundle();
        b.putParcelable("super", super.onSaveInstanceState());
        b.putLong("duration", durationMillis);
        b.putLong("remaining", remainingMillis);
        b.putBoolean("running", running);
        b.putLong("tick", tickIntervalMs);
        b.putCharSequence("prefix", prefixText);
        return b;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle b = (Bundle) state;
            super.onRestoreInstanceState(b.getParcelable("super"));
            durationMillis = b.getLong("duration", 0L);
            // If no remaining time was saved, it falls back to the duration.
            remainingMillis = b.getLong("remaining", durationMillis);
            running = b.getBoolean("running", false);
            tickIntervalMs = b.getLong("tick", 1000L);
            prefixText = b.getCharSequence("prefix", null);

            renderTime(remainingMillis);
            // A countdown that was running goes on from the restored remaining time.
            if (running) startTimer(remainingMillis);
        } else {
            super.onRestoreInstanceState(state);
        }
    }
}
