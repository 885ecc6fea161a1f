/*
 * Draws the text with a bitmap gradient as its paint shader and slides that shader sideways in a
 * loop to make a shimmer. A gradient resource is decoded into gradientBitmap. updateShader scales
 * it so its height matches the text size and puts it in a BitmapShader on the text paint.
 * startShimmer then drives a ValueAnimator that shifts the shared shaderMatrix. The shader can
 * only be built once the view has a size, so the lifecycle overrides rebuild it on size change and
 * start or stop the animator on attach, detach and visibility changes.
 */
package app.ai.lab.bitaimplus.SupportClass.GlobalMessage;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import app.ai.lab.bitaimplus.R;

public class GoldenTextView extends androidx.appcompat.widget.AppCompatTextView {

    public Bitmap gradientBitmap;
    public Bitmap scaledBitmap;      // ✅ text-size scaled bitmap (for repeat)
    public BitmapShader shader;
    public final Matrix shaderMatrix = new Matrix();

    public ValueAnimator animator;

    public boolean animate = true;
    public long duration = 2000;
    public boolean repeatX = true;
    public boolean goldenEnabled = true;

    public int gradientResourceId = 0;

    /**
     * Captured once in the constructor, before any shader is applied, and set again by
     * setGoldenEnabled(false).
     */
    public ColorStateList originalTextColors;

    public GoldenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GoldenTextView);


            // golden_enabled is not read here.
            gradientResourceId = a.getResourceId(R.styleable.GoldenTextView_golden_src, 0);
            animate = a.getBoolean(R.styleable.GoldenTextView_golden_animate, true);
            duration = a.getInteger(R.styleable.GoldenTextView_golden_duration, 2000);
            repeatX = a.getBoolean(R.styleable.GoldenTextView_golden_repeatX, true);

            a.recycle();
        }

        originalTextColors = getTextColors();

        // During construction the view has no size yet, so updateShader returns early here and
        // only the bitmap is kept; the shader is first built from onSizeChanged.
        if (gradientResourceId != 0) {
            setGradientResource(gradientResourceId);
        }

        setWillNotDraw(false);
    }

    // ===================== PUBLIC API =====================

    public void setGradientResource(int resId) {
        gradientResourceId = resId;

        if (gradientBitmap != null && !gradientBitmap.isRecycled()) {
            gradientBitmap.recycle();
        }
        gradientBitmap = BitmapFactory.decodeResource(getResources(), resId);

        updateShader();
        invalidate();
    }

    public void setAnimate(boolean animate) {
        if (this.animate == animate) return;
        this.animate = animate;
        if (animate) startShimmer();
        else stopShimmer();
    }

    public void setDuration(long duration) {
        // Values under 200 ms are raised to 200, so setDuration(50) gives 200. A running animator
        // is restarted to use the new duration; otherwise the value is used at the next start.
        this.duration = Math.max(200, duration);
        if (animator != null) {
            stopShimmer();
            startShimmer();
        }
    }

    public void setRepeatX(boolean repeatX) {
        this.repeatX = repeatX;
        updateShader();
        invalidate();
    }

    public void setGoldenEnabled(boolean enabled) {
        if (this.goldenEnabled == enabled) return;
        this.goldenEnabled = enabled;

        if (enabled) {
            // Builds the shader lazily if it was never created, which still does nothing until
            // both the view and the bitmap have a size.
            if (shader == null) updateShader();
            getPaint().setShader(shader);
            if (animate) startShimmer();
        } else {
            stopShimmer();
            getPaint().setShader(null);
            // Removing the shader alone would not bring back the earlier look, so the colors from
            // the constructor are set again.
            setTextColor(originalTextColors);
        }
        invalidate();
    }

    // ===================== SHADER / ANIMATION =====================

    public final void updateShader() {
        if (gradientBitmap == null) return;
        if (gradientBitmap.getWidth() == 0 || gradientBitmap.getHeight() == 0) return;

        // ✅ Sab ya bhi null check add
        if (getWidth() == 0 || getHeight() == 0) return;

        // ✅ IMPORTANT:
        // Repeat-safe: gradient tile ko text-size ke hisaab se scale do.
        // Ye tiny-pattern (very small width/height ~20px) ko text size ke sath consistent banata hai.
        float textSize = getTextSize(); // px
        // The scale makes one tile exactly one text size tall: a 20x20 bitmap at a 48 px text size
        // gives scale 2.4 and a 48x48 tile, and a 100x20 bitmap becomes 240x48. Math.max(1, …)
        // keeps either side from rounding to zero.
        float scale = textSize / gradientBitmap.getHeight();

        int targetW = Math.max(1, Math.round(gradientBitmap.getWidth() * scale));
        int targetH = Math.max(1, Math.round(gradientBitmap.getHeight() * scale));

        // createScaledBitmap hands back the source itself when the size is unchanged, and that
        // one stays in use.
        if (scaledBitmap != null && scaledBitmap != gradientBitmap && !scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
        }
        scaledBitmap = Bitmap.createScaledBitmap(gradientBitmap, targetW, targetH, true);

        Shader.TileMode tileX = repeatX ? Shader.TileMode.REPEAT : Shader.TileMode.CLAMP;

        // ✅ y tile: hamare setup me y scale already text-size ke equal hai
        shader = new BitmapShader(scaledBitmap, tileX, Shader.TileMode.CLAMP);

        // While the golden effect is off the shader is kept for later and the text stays plain.
        if (goldenEnabled) getPaint().setShader(shader);

        // Resetting the matrix puts the gradient back at offset zero for the new tile before the
        // shimmer starts over.
        shaderMatrix.reset();
        shader.setLocalMatrix(shaderMatrix);

        if (animate && goldenEnabled) startShimmer();
        else stopShimmer();
    }

    public final void startShimmer() {
        if (shader == null || scaledBitmap == null) return;

        // Cancels any earlier animator so only one ever updates the shared matrix.
        stopShimmer();

        // Animates across one tile width, e.g. 0 to 240 px for a 240-wide tile, so with REPEAT
        // tiling the end of each cycle lines up with its start.
        animator = ValueAnimator.ofFloat(0f, Math.max(1, scaledBitmap.getWidth()));
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);

        animator.addUpdateListener(a -> {
            // ✅ shader/bitmap null ho to safe exit
            if (shader == null || scaledBitmap == null) return;

            shaderMatrix.setTranslate((float) a.getAnimatedValue(), 0);
            shader.setLocalMatrix(shaderMatrix);
            invalidate();
        });

        animator.start();
    }

    public final void stopShimmer() {
        if (animator != null) {
            animator.cancel();
            // Listeners are removed and the field is set to null so a cancelled animator can't
            // move the matrix and setDuration sees that nothing is running.
            animator.removeAllUpdateListeners();
            animator = null;
        }
    }

    // ===================== LIFECYCLE =====================

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rebuilt here because updateShader needs a non-zero width and height, which first exist
        // at this point.
        updateShader();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animate && shader != null) startShimmer();
    }

    @Override
    public void onDetachedFromWindow() {
        stopShimmer();
        super.onDetachedFromWindow();
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Any visibility other than VISIBLE, or animate being false, stops the animator so a
        // hidden view does not keep redrawing.
        if (visibility == VISIBLE && animate) startShimmer();
        else stopShimmer();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE && animate) startShimmer();
        else stopShimmer();
    }

}
