/*
 * Implements a text view whose paint carries a horizontal gradient: refresh builds the gradient,
 * and onDraw places it from the shimmer offset before each draw. Until refresh has run, the text
 * draws plainly.
 */
package com.zenvavio.workspace.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The slide-to-unlock text: a band of the shimmer colour moves over the text colour as
 * ShimmerController sets the shimmer offset (0 before the text, 1 past its end).
 */
public class UnlockView extends TextView {
    private final Matrix shimmerMatrix = new Matrix();
    private LinearGradient shimmer;
    private int shimmerColor = Color.WHITE;
    private float shimmerOffset;

    public UnlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShimmerColor(int color) {
        shimmerColor = color;
    }

    /** Builds the shimmer anew from the text colour and the shimmer colour. */
    public void refresh() {
        int textColor = getCurrentTextColor();
        // A unit-wide band left of the text; onDraw scales it to the width and moves it.
        shimmer = new LinearGradient(-1.0f, 0.0f, 0.0f, 0.0f,
                new int[] { textColor, shimmerColor, textColor }, null, Shader.TileMode.CLAMP);
        getPaint().setShader(shimmer);
        invalidate();
    }

    public void setShimmerOffset(float offset) {
        shimmerOffset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shimmer != null) {
            // With width 300, scaling turns the unit band into -300..0, and offset 0.5 shifts it
            // by 300 to 0..300, so the shimmer colour peaks at 150, mid-text; offset 1 puts the
            // band at 300..600, past the text.
            shimmerMatrix.setScale(getWidth(), 1.0f);
            shimmerMatrix.postTranslate(2.0f * getWidth() * shimmerOffset, 0.0f);
            shimmer.setLocalMatrix(shimmerMatrix);
        }
        // The matrix is set before super.onDraw, so this frame's text uses the moved gradient.
        super.onDraw(canvas);
    }
}
