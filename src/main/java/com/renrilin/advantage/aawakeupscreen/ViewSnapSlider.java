/*
 * A TextView-based slider that draws a row of labels over a track of dots. A touch snaps the thumb
 * to the nearest label slot, animates it there while cross-fading the colours of the new and old
 * labels, and reports the new index to a listener. The constructor reads sizes, labels and colours
 * from XML attributes. onMeasure caps the width, and onSizeChanged calls updateLayout to compute
 * labelSpacing and cache the track bitmap, then setState places the thumb. onDraw paints labels,
 * the cached track and the thumb at thumbX, which snapTo's animator keeps updating. Touch input
 * and setState both go through snapTo.
 */
package com.renrilin.advantage.aawakeupscreen;

import androidx.core.content.res.ResourcesCompat;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class ViewSnapSlider extends TextView {
    public interface OnChangeListener {
        void onLabelSelected(int position);
    }

    /**
     * Reused to measure label text height in the constructor.
     */
    private final Rect textBounds = new Rect();
    /**
     * A single animator is reused for every snap; snapTo cancels it before giving it new values.
     */
    private final ValueAnimator thumbAnimator = new ValueAnimator();
    private OnChangeListener changeListener;
    private Bitmap trackBitmap;
    /**
     * Pixel distance between adjacent label centres. It is zero until the view has a size, and
     * setState skips snapping while it is zero.
     */
    private float labelSpacing;
    private Paint trackPaint, textPaint, tickPaint;
    private final RectF dotRect = new RectF();

    private ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    /**
     * Mirrors labels.length; setLabels keeps the two in step.
     */
    public int labelCount;
    /**
     * Left edge of the thumb slot, offset by shadowPadding when drawn; it is animated by
     * thumbAnimator and clamped in onDraw.
     */
    private float thumbX = 0;
    /**
     * slotWidth is 1.5 times trackHeight; dotSize is computed in rebuildTrack.
     */
    private int slotWidth = 0, trackHeight = 0, dotSize;
    private CharSequence[] labels = new CharSequence[]{""};
    /**
     * selectedIndex is the current label (-1 for none), previousIndex the one fading out, and
     * lastSelectedIndex the selection before the latest snap.
     */
    private int selectedIndex = 0, previousIndex = -1, lastSelectedIndex = -1;
    /**
     * This label is always painted green in onDraw, taking priority over the selected colour.
     */
    private int defaultLabelIndex = 7;
    /**
     * Active and inactive colours start at 0, which is fully transparent, until the animator or
     * setSelectedLabelColor sets them.
     */
    private int labelColor, selectedLabelColor, activeLabelColor = 0, inactiveLabelColor = 0, shadowPadding, textHeight, textBaseline = 0;
    /**
     * Keeps the listener from being told the same index twice in a row.
     */
    private int lastNotifiedIndex = -1;

    private Drawable thumbDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.seekbar_thumb, null);
    {
        // The instance initializer runs before any constructor body. setFlags replaces the whole
        // flag set, so bitmap filtering ends up as trackPaint's only flag.
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setFlags(Paint.FILTER_BITMAP_FLAG);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(20); // default, to be overridden from attrs
        textPaint.setTextAlign(Paint.Align.CENTER);

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setStyle(Paint.Style.FILL);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setColor(Color.rgb(143, 143, 143));
    }

    public ViewSnapSlider(Context context) {
        this(context, null /* AttributeSet */);
    }

    public ViewSnapSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0 /* defStyleAttr */);
    }

    /**
     * Reads attributes in order: bar height, labels, text appearances and text size. The array is
     * recycled in finally before colours are resolved from the two appearances.
     */
    public ViewSnapSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int textSize;
        int selectedTextAppearance;
        int labelTextAppearance;
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ViewSnapSlider, 0, 0);
        try {
            // bar height
            trackHeight = array.getDimensionPixelSize(R.styleable.ViewSnapSlider_barHeight, 10);
            // Integer arithmetic, so a bar height of 10 gives 15 and 11 gives 16.
            slotWidth = 3 * trackHeight / 2;

            // labels
            CharSequence[] labelArray = array.getTextArray(R.styleable.ViewSnapSlider_labels);
            // Without a labels attribute the slider shows twelve labels, "1" to "12".
            if (labelArray == null) {
                labelArray = new CharSequence[]{
                    "1", "2", "3", "4","5", "6", "7", "8", "9", "10","11", "12"
                };
            }
            // The view has no size yet here, so updateLayout only sets textBaseline, and the
            // selection is reset to -1.
            setLabels(labelArray);

            // selected and unselected label text appearances, then text size
            selectedTextAppearance = array.getResourceId(R.styleable.ViewSnapSlider_selectedLabelTextAppearance, -1);
            labelTextAppearance = array.getResourceId(R.styleable.ViewSnapSlider_labelTextAppearance, -1);
            textSize = array.getDimensionPixelSize(R.styleable.ViewSnapSlider_labelTextSize, 20);
        } finally {
            array.recycle();
        }
        textPaint.setTextSize(textSize);

        // compute labels dimensions
        StringBuilder builder = new StringBuilder();
        for (CharSequence label : labels) {
            builder.append(label);
        }
        // Measuring all labels concatenated gives one height covering the tallest glyphs of any
        // label.
        textPaint.getTextBounds(builder.toString(), 0, builder.length(), textBounds);
        textHeight = textBounds.height();

        int[] attrsColor = new int[]{android.R.attr.textColor, android.R.attr.textStyle};
        TypedArray ta;
        ta = context.getTheme().obtainStyledAttributes(selectedTextAppearance, attrsColor);
        try {
            // Index 0 is textColor because of the order in attrsColor; black and gray are the
            // fallbacks.
            selectedLabelColor = ta.getColor(0, Color.BLACK);
        } finally {
            ta.recycle();
        }
        ta = context.getTheme().obtainStyledAttributes(labelTextAppearance, attrsColor);
        try {
            labelColor = ta.getColor(0, Color.GRAY);
        } finally {
            ta.recycle();
        }
        // The inset used on each side of the thumb and track is half the button shadow padding
        // dimension, rounded.
        shadowPadding = Math.round(getResources().getDimension(R.dimen.button_shadow_padding) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The first pass paints every label except the selected one in labelColor.
        textPaint.setColor(labelColor);
        for (int i = 0; i < labelCount; ++i) {
            if (i == selectedIndex) {
                // Let's draw the selected label further down
                continue;
            }
            // Label centres sit at shadowPadding + slotWidth/2 + i * labelSpacing; for example,
            // with padding 4, slot 15 and spacing 15.64, label 2 is at 4 + 7 + 31.28.
            canvas.drawText(
                String.valueOf(labels[i]),
                shadowPadding + slotWidth / 2 + i * labelSpacing,
                    textBaseline,
                textPaint);
        }
        // The second pass overpaints three labels: the default one in green, the selected one in
        // the animated activeLabelColor, and the previous one in inactiveLabelColor, in that order
        // of priority.
        for (int i = 0; i < labelCount; ++i) {
            if( i== defaultLabelIndex){
                textPaint.setColor(Color.GREEN);
                canvas.drawText(
                        String.valueOf(labels[i]),
                        shadowPadding + slotWidth / 2 + i * labelSpacing,
                        textBaseline,
                        textPaint);

            }else if (i == selectedIndex) {
                textPaint.setColor(activeLabelColor);
                canvas.drawText(
                        String.valueOf(labels[i]),
                        shadowPadding + slotWidth / 2 + i * labelSpacing,
                        textBaseline,
                        textPaint);
            } else if (i == previousIndex) {
                textPaint.setColor(inactiveLabelColor);
                canvas.drawText(
                        String.valueOf(labels[i]),
                        shadowPadding + slotWidth / 2 + i * labelSpacing,
                        textBaseline,
                        textPaint);
            }
        }

        // trackBitmap is created by rebuildTrack once the view has a nonzero size; it is drawn
        // shifted right by shadowPadding.
        canvas.drawBitmap(trackBitmap, shadowPadding, 0, trackPaint);

        // Clamps the thumb so its slot never extends past the right edge.
        if (thumbX > getWidth() - slotWidth) {
            thumbX = getWidth() - slotWidth;
        }
        // The thumb is the slot rectangle inset by shadowPadding on every side, spanning the
        // track's height.
        thumbDrawable.setBounds((int)thumbX + shadowPadding, shadowPadding,  ((int)thumbX + slotWidth) - shadowPadding,
                trackHeight - shadowPadding);
        thumbDrawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure mode is ignored; the width is the given size capped at labelCount + 1 slots,
        // for example 13 × 15 = 195 px for twelve labels. The height fits the track, both shadow
        // insets and one line of text.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        if (width > (labelCount + 1) * slotWidth) {
            width = (labelCount + 1) * slotWidth;
        }
        int height = trackHeight + 2 * shadowPadding + textHeight;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // updateLayout must run first so labelSpacing is valid when setState converts the stored
        // index into a position.
        updateLayout();
        setState(selectedIndex);
        invalidate();
    }

    public void setDefaultLabelPosition(int defaultLabelPos) {
        // Out-of-range positions are ignored without error.
        if(defaultLabelPos >= 0 && defaultLabelPos < labels.length) {
            defaultLabelIndex = defaultLabelPos;
            updateLayout();
            invalidate();
        }
    }

    public void setLabels(CharSequence[] labels) {
        this.labels = labels;
        this.labelCount = labels.length;
        // Clearing the selection means no label is highlighted until setState or a touch picks
        // one.
        this.selectedIndex = -1;
        this.lastSelectedIndex = -1;
        updateLayout();
        invalidate();
    }

    public void setOnChangeListener(OnChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setSelectedLabelColor(int selectedLabelColor) {
        this.selectedLabelColor = selectedLabelColor;
        // Setting the active colour too makes the selected label show its final colour at once,
        // without waiting for an animation.
        this.activeLabelColor = selectedLabelColor;
        invalidate();
    }

    /**
     * Moves to the centre of a slot without sound or listener callback. snapTo maps x back to the
     * same index: (slotWidth/2 + spacing·p − slotWidth/2 + spacing/2) / spacing = p + 0.5, which
     * truncates to p. Before layout only the index is stored, and onSizeChanged applies it later.
     */
    public void setState(int position) {
        if (labelSpacing > 0) {
            snapTo(slotWidth / 2 + labelSpacing * position, false);
        }
        this.selectedIndex = position;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a parent such as a scrolling container from taking over the gesture while
                // the thumb is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                snapTo(x, true);
                return true;
            // Up and cancel release the parent and fall through to the default handling.
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_MOVE:
                snapTo(x, true);
                return true;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        Log.d(ViewSnapSlider.class.getSimpleName(), "Received " + event.getAction());
        return super.onTouchEvent(event);
    }

    private void updateLayout() {
        if (getWidth() > 0 && getHeight() > 0) {
            // Usable width divided into labelCount − 1 gaps; for example, width 195, slot 15 and
            // padding 4 give 172 / 11 ≈ 15.64. With a single label the spacing is the whole usable
            // width.
            labelSpacing = getWidth() - slotWidth - (2 * shadowPadding);
            if (labelCount > 1) {
                labelSpacing /= (labelCount - 1);
            }
            rebuildTrack();
        }

        // Computed even at zero size; the baseline sits half a text height above the bottom edge.
        textBaseline = (getHeight() - (textHeight / 2));
    }

    private void snapTo(float x, boolean notify) {
        int halfSlotWidth = slotWidth / 2;
        if (labelCount == 0) {
            return;
        }
        // A negative x, such as a touch left of the view, is ignored entirely.
        if (x < 0)
            return;

        lastSelectedIndex = selectedIndex;

        // Rounds to the nearest slot: (x − half + spacing/2) / spacing truncated. For example, x =
        // 40, half 7 and spacing 15.64 give 48.82 / 15.64 ≈ 3.12, so index 3. Results outside the
        // range are clamped below.
        selectedIndex = (int) ((x - halfSlotWidth + labelSpacing / 2) / labelSpacing);
        if (selectedIndex > labelCount - 1) {
            selectedIndex = labelCount - 1;
        } else if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        // Target left edge of the thumb for the chosen slot.
        float newX = shadowPadding + labelSpacing * selectedIndex;

        // Repeated move events inside the same slot don't restart an animation that is already
        // running.
        if (lastSelectedIndex == selectedIndex && thumbAnimator.isRunning()) {
            return;
        }

        // The click sound plays only for user-driven changes of index.
        if (lastSelectedIndex != selectedIndex && notify) {
            playSoundEffect(SoundEffectConstants.CLICK);
        }

        // onDraw fades this label out using inactiveLabelColor.
        previousIndex = lastSelectedIndex;
        if (getWidth() > 0) {
            thumbAnimator.cancel();
            thumbAnimator.setFloatValues(thumbX, newX);
            // The duration is half the pixel distance in milliseconds, for example a 60 px move
            // takes 30 ms.
            thumbAnimator.setDuration(distance(thumbX, newX) / 2);
            thumbAnimator.removeAllUpdateListeners();
            thumbAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    thumbX = (Float) valueAnimator.getAnimatedValue();
                    // Both colours are interpolated by the same fraction: the new label fades from
                    // labelColor to selectedLabelColor while the old one does the reverse.
                    activeLabelColor = (Integer) colorEvaluator.evaluate(
                            valueAnimator.getAnimatedFraction(), labelColor, selectedLabelColor);
                    inactiveLabelColor = (Integer) colorEvaluator.evaluate(
                            valueAnimator.getAnimatedFraction(), selectedLabelColor, labelColor);
                    invalidate();
                }
            });
            thumbAnimator.start();
        }

        // Fires once per new index, so dragging within one slot notifies only on entry.
        if (notify && changeListener != null && lastNotifiedIndex != selectedIndex) {
            lastNotifiedIndex = selectedIndex;
            changeListener.onLabelSelected(lastNotifiedIndex);
        }
    }


    /**
     * Rebuilds the cached track, a bitmap as wide as the view minus shadowPadding and as tall as
     * the bar. The dot size is 3/4 of the bar height unless the bitmap is under a quarter of the
     * bar height wide; for a bar height of 10 that gives dotSize 7, width 4, thickness 0 and
     * dotPadding 1. It draws gray outer dots, a joining line through the dots' centres, then
     * smaller light-gray dots on top.
     */
    private void rebuildTrack() {
        if (trackBitmap != null) {
            // The previous bitmap is recycled before being replaced, so a size change does not
            // keep both.
            trackBitmap.recycle();
        }
        trackBitmap = Bitmap.createBitmap(getWidth() - shadowPadding, trackHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(trackBitmap);
        if( trackHeight < trackBitmap.getWidth() * 4)
            dotSize = trackHeight * 3/4;
        else
            dotSize = trackBitmap.getWidth() / 4;

        int width = Math.round(dotSize * 1/2f);
        int thickness = width / 5;

        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.WHITE);

        int offset = thickness * 2;
        int lineWidth = width - thickness * 4;
        int size = dotSize / 5;
        int dotPadding = (trackHeight - dotSize) / 2;
        int left = offset;
        int right = dotSize - offset;

        LinearGradient mainDot = new LinearGradient(
            left, left, left, right,
            Color.GRAY, Color.GRAY, Shader.TileMode.CLAMP);

        for (int i = 0; i < labelCount; ++i) {
            // Dot centres use slotWidth/2 + labelSpacing * i in bitmap coordinates; the bitmap is
            // drawn at shadowPadding, so they line up with the label centres.
            drawDot(canvas, mPaint, Math.round(slotWidth / 2 + labelSpacing * i), dotPadding, offset, mainDot);
        }
        mPaint.setStrokeWidth(lineWidth);
        canvas.drawLine(slotWidth / 2, dotPadding + dotSize / 2, trackBitmap.getWidth() - slotWidth / 2, dotPadding + dotSize / 2, mPaint);

        // Inner dots are inset so that their diameter is about dotSize/5.
        offset = (dotSize - size) / 2;
        left = offset;
        right = dotSize - offset;
        LinearGradient gradient = new LinearGradient(
            left, left, left, right,
            Color.LTGRAY, Color.LTGRAY, Shader.TileMode.CLAMP);
        for (int i = 0; i < labelCount; ++i) {
            drawDot(canvas, mPaint, Math.round(slotWidth / 2 + labelSpacing * i), dotPadding, offset, gradient);
        }
    }

    /**
     * Fills a circle in the dotSize square centred on xpos, starting at dotPadding from the top
     * and inset by offset on every side; the gradient is left set on the shared paint.
     */
    private void drawDot(Canvas canvas, Paint mPaint, int xpos, int dotPadding,int offset, LinearGradient gradient) {
        int xStart = xpos - dotSize/2;
        mPaint.setShader(gradient);
        dotRect.set(xStart + offset, dotPadding + offset, xStart + dotSize - offset, dotPadding + dotSize - offset);
        canvas.drawArc(dotRect, 0, 360, false, mPaint);
    }

    // Return the absolute distance between two positions.
    private int distance(float a, float b) {
        // Truncates toward zero, so 2.9 px gives 0, which makes a zero-length animation.
        return a > b ? (int) (a - b) : (int) (b - a);
    }
}
