/*
 * Captures a hand-drawn signature. Touch events extend a single Path that onDraw strokes in black
 * at width 5, and clear empties it. getSignatureBitmap renders the current view, background
 * included, into a new bitmap.
 */
package com.example.frotaconnect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

// Área onde o recebedor assina com o dedo
public class SignatureView extends View {

    private final Path traco = new Path();
    private final Paint tinta = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tinta.setColor(Color.BLACK);
        tinta.setStyle(Paint.Style.STROKE);
        tinta.setStrokeWidth(5f);
    }

    @Override protected void onDraw(Canvas canvas) { canvas.drawPath(traco, tinta); }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Only ACTION_DOWN starts a new segment. Every other action, including UP, draws a line to
        // the touch point, so several strokes accumulate in one path.
        if (e.getAction() == MotionEvent.ACTION_DOWN) traco.moveTo(e.getX(), e.getY());
        else traco.lineTo(e.getX(), e.getY());
        invalidate();
        // Returning true keeps the following MOVE and UP events coming to this view.
        return true;
    }

    public void clear() { traco.reset(); invalidate(); }

    public Bitmap getSignatureBitmap() {
        // The view must be laid out first: createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
