/*
 * An EditText that draws its own bottom edge: a line along the bottom with short ticks rising 11
 * pixels at both sides. The edge is 2 pixels wide and blue while focused, and 1 pixel wide and
 * grey otherwise.
 */
package com.welvora.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyEditText extends EditText
{
	private Paint mPaint = new Paint();

	public MyEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// Drawing after super puts the edge lines on top of the text.
		super.onDraw(canvas);

		if (isFocused())
		{
			// 有焦点
			mPaint.setStrokeWidth(2);
			mPaint.setColor(Color.argb(255, 00, 174, 239));
		}
		else
		{
			// 失去焦点
			mPaint.setStrokeWidth(1);
			mPaint.setColor(Color.GRAY);
		}

		// 画分割线
		canvas.drawLine(1, getHeight() - 1, getWidth(), getHeight() - 1, mPaint);
		// 画左边线
		canvas.drawLine(1, getHeight() - 1, 1, getHeight() - 12, mPaint);
		// 画右边线
		canvas.drawLine(getWidth() - 1, getHeight() - 1, getWidth() - 1,
				getHeight() - 12, mPaint);
	}
}
