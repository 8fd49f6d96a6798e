/*
 * Draws a half-circle dial: a grey scale arc from value 0 at the left, over the top, to maxSpeed
 * at the right, with a band for each added coloured range, labelled ticks every majorTickStep and
 * a red needle. Each setter stores its value and invalidates, so onDraw rebuilds the whole dial
 * from the fields; strokes, text and needle all scale with the radius. setSpeed moves the needle
 * through a ValueAnimator whose updates overwrite speed and redraw.
 */
package co.ixvolin.includes;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Half-circle gauge (fuel and battery in GeneralesMovilDetail). The scale runs from 0 on the
 * left to maxSpeed on the right, with coloured ranges along the arc, a labelled tick at every
 * majorTickStep and a needle that setSpeed animates.
 */
public class SpeedometerGauge extends View {

	/** Turns a tick value into its label. */
	public interface LabelConverter {
		String getLabelFor(double progress, double maxProgress);
	}

	/**
	 * A band of the scale in value units; begin and end become angles only at draw time, so a
	 * later setMaxSpeed rescales the bands too.
	 */
	private static class ColoredRange {
		double begin;
		double end;
		int color;

		ColoredRange(double begin, double end, int color) {
			this.begin = begin;
			this.end = end;
			this.color = color;
		}
	}

	private double maxSpeed = 100;
	private double speed = 0;
	private double majorTickStep = 20;
	private LabelConverter labelConverter;
	private final List<ColoredRange> ranges = new ArrayList<ColoredRange>();
	private ValueAnimator animator;

	private final Paint scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public SpeedometerGauge(Context context) {
		super(context);
		init();
	}

	public SpeedometerGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		scalePaint.setStyle(Paint.Style.STROKE);
		scalePaint.setColor(Color.GRAY);
		rangePaint.setStyle(Paint.Style.STROKE);
		tickPaint.setStyle(Paint.Style.STROKE);
		tickPaint.setColor(Color.DKGRAY);
		labelPaint.setColor(Color.DKGRAY);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		needlePaint.setStyle(Paint.Style.STROKE);
		needlePaint.setStrokeCap(Paint.Cap.ROUND);
		needlePaint.setColor(Color.RED);
	}

	public void setLabelConverter(LabelConverter labelConverter) {
		this.labelConverter = labelConverter;
		invalidate();
	}

	public void setMaxSpeed(double maxSpeed) {
		this.maxSpeed = maxSpeed;
		invalidate();
	}

	public void setMajorTickStep(double majorTickStep) {
		this.majorTickStep = majorTickStep;
		invalidate();
	}

	public void addColoredRange(double begin, double end, int color) {
		ranges.add(new ColoredRange(begin, end, color));
		invalidate();
	}

	public double getSpeed() {
		return speed;
	}

	/**
	 * Moves the needle to value (kept within 0..maxSpeed) over durationMs, starting after
	 * startDelayMs.
	 */
	public void setSpeed(double value, long durationMs, long startDelayMs) {
		// Keeps the target on the scale: with maxSpeed 100, 130 becomes 100 and -5 becomes 0.
		double target = Math.max(0, Math.min(maxSpeed, value));
		if (animator != null) {
			animator.cancel();
		}
		// Starts from the needle's current position, which may be partway through a cancelled
		// animation, so the needle does not jump.
		animator = ValueAnimator.ofFloat((float) speed, (float) target);
		animator.setDuration(durationMs);
		animator.setStartDelay(startDelayMs);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				speed = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	// 0 is drawn at 180 degrees (left), maxSpeed at 360 degrees (right).
	private float angleFor(double value) {
		// A zero or negative maximum would divide by zero or reverse the scale, so every value is
		// placed at the left end.
		if (maxSpeed <= 0) {
			return 180f;
		}
		// Example: maxSpeed 100 and value 25 give 225 degrees; Canvas angles run clockwise from
		// the right with y pointing down, so 270 is the top of the dial.
		return (float) (180.0 + 180.0 * value / maxSpeed);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		// The dial needs twice as much width as height: 400 by 300 of content gives min(200, 300)
		// times 0.9, which is 180.
		float radius = Math.min(w / 2f, h) * 0.9f;
		if (radius <= 0) {
			return;
		}
		float cx = getPaddingLeft() + w / 2f;
		// Centres the half-circle vertically: with h 300 and radius 180 the arc spans 60 to 240
		// below the top padding, leaving 60 above and 60 below.
		float cy = getPaddingTop() + radius + (h - radius) / 2f;

		// Scale arc
		scalePaint.setStrokeWidth(radius * 0.02f);
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawArc(oval, 180f, 180f, false, scalePaint);

		// Coloured ranges, just inside the scale
		float rangeRadius = radius * 0.94f;
		rangePaint.setStrokeWidth(radius * 0.08f);
		oval.set(cx - rangeRadius, cy - rangeRadius, cx + rangeRadius, cy + rangeRadius);
		for (ColoredRange range : ranges) {
			rangePaint.setColor(range.color);
			float start = angleFor(range.begin);
			canvas.drawArc(oval, start, angleFor(range.end) - start, false, rangePaint);
		}

		// Major ticks and their labels
		tickPaint.setStrokeWidth(radius * 0.02f);
		labelPaint.setTextSize(radius * 0.14f);
		if (majorTickStep > 0) {
			// The small tolerance keeps the tick at maxSpeed when repeated addition of a
			// fractional step lands slightly above it; with 100 and 20 this draws 0, 20, 40, 60,
			// 80 and 100.
			for (double v = 0; v <= maxSpeed + majorTickStep / 1000; v += majorTickStep) {
				double rad = Math.toRadians(angleFor(v));
				float cos = (float) Math.cos(rad);
				float sin = (float) Math.sin(rad);
				canvas.drawLine(cx + radius * 0.86f * cos, cy + radius * 0.86f * sin,
						cx + radius * cos, cy + radius * sin, tickPaint);
				// Without a converter the label is the double's own text, such as "20.0".
				String label = labelConverter != null ? labelConverter.getLabelFor(v, maxSpeed) : String.valueOf(v);
				canvas.drawText(label, cx + radius * 0.7f * cos,
						cy + radius * 0.7f * sin + labelPaint.getTextSize() / 3f, labelPaint);
			}
		}

		// Needle
		needlePaint.setStrokeWidth(radius * 0.03f);
		double rad = Math.toRadians(angleFor(speed));
		canvas.drawLine(cx, cy, cx + radius * 0.85f * (float) Math.cos(rad),
				cy + radius * 0.85f * (float) Math.sin(rad), needlePaint);
		// The hub is painted with labelPaint, so it takes the label colour.
		canvas.drawCircle(cx, cy, radius * 0.05f, labelPaint);
	}
}
