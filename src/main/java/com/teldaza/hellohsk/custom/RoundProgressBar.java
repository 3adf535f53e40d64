/*
 * Draws, in order, an optional filled centre, the centred text, the full ring in roundColor, and
 * then the progress arc over the ring. Each setter stores its value and calls invalidate, so the
 * view redraws on the next frame.
 */
package com.teldaza.hellohsk.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** A ring with a clockwise progress arc (0..100 from the top), an optional filled centre and centred text. */
public class RoundProgressBar extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	/**
	 * A roundBackgroundColor of 0 means no filled centre is drawn.
	 */
	private int roundColor = Color.LTGRAY, roundProgressColor = Color.BLUE, roundBackgroundColor, progress,
			textSize = 24, roundWidth = 6;
	private String text;

	public RoundProgressBar(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is centred on the circle, so half its width is taken off the radius to keep
		// the ring inside the view. A 100x80 view with roundWidth 6 gives cx 50, cy 40 and r 37.
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) - roundWidth / 2f;
		paint.setStyle(Paint.Style.FILL);
		if (roundBackgroundColor != 0) {
			paint.setColor(roundBackgroundColor);
			// The fill reaches the ring's inner edge, r - roundWidth / 2, which is 34 in the
			// example above.
			canvas.drawCircle(cx, cy, r - roundWidth / 2f, paint);
		}
		if (text != null) {
			paint.setColor(Color.DKGRAY);
			paint.setTextSize(textSize);
			paint.setTextAlign(Paint.Align.CENTER);
			// Shifts the baseline by half of ascent plus descent so the text is centred vertically
			// on cy.
			canvas.drawText(text, cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundColor);
		canvas.drawCircle(cx, cy, r, paint);
		paint.setColor(roundProgressColor);
		oval.set(cx - r, cy - r, cx + r, cy + r);
		// -90 degrees is the top. The sweep runs clockwise by 360 * progress / 100, so progress 25
		// draws a quarter ring.
		canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
	}

	public void setRoundColor(int color) {
		roundColor = color;
		invalidate();
	}

	public void setRoundProgressColor(int color) {
		roundProgressColor = color;
		invalidate();
	}

	public void setRoundBackgroundColor(int color) {
		roundBackgroundColor = color;
		invalidate();
	}

	public void setProgress(int progress) {
		// Clamped to 0..100: 150 becomes 100 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	public void setTextSize(int px) {
		textSize = px;
		invalidate();
	}

	public void setRoundWidth(int px) {
		roundWidth = px;
		invalidate();
	}
}
