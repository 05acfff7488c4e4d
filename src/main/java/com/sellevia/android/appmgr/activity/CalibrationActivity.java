package com.sellevia.android.appmgr.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.sellevia.android.appmgr.R;
import com.sellevia.android.appmgr.calibration.Calibration;

/**
 * Touch calibration, started by the head unit (4/86): shows the marks one after another; each
 * touch on the current mark goes to SelleviaService, which computes the correction after the last.
 */
public class CalibrationActivity extends ServiceActivity {

	/** Where the marks are, as fractions of the screen. */
	private static final float[][] MARKS = { { .1f, .1f }, { .5f, .1f }, { .9f, .1f }, { .3f, .3f }, { .1f, .5f },
			{ .5f, .5f }, { .9f, .5f }, { .7f, .7f }, { .1f, .9f }, { .5f, .9f }, { .9f, .9f } };

	private int mark = 1;
	private MarkView markView;

	private class MarkView extends View {
		private final Paint paint = new Paint();

		MarkView(Context context) {
			super(context);
			paint.setColor(Color.RED);
			paint.setTextSize(32);
		}

		float x() {
			return MARKS[mark - 1][0] * getWidth();
		}

		float y() {
			return MARKS[mark - 1][1] * getHeight();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawCircle(x(), y(), 12, paint);
			canvas.drawText(getString(R.string.calibration_text, mark), 20, getHeight() / 2f - 40, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setCalibTouch(x(), y(), event.getX(), event.getY(), mark);
				if (mark == Calibration.MARKS) {
					finish();
				} else {
					mark++;
					invalidate();
				}
			}
			return true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		markView = new MarkView(this);
		setContentView(markView);
	}
}
