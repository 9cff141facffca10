/*
 * Draws a horizontal bar filled with one colour whose bottom edge has a small rounded notch rising
 * into it, outlined along the top and bottom by a thin grey stroke, and slides that notch to a new
 * x position over several frames. moveIndicator records the start, the distance and the per-frame
 * step. Each onDraw rebuilds both paths around the current notch centre and paints them, and while
 * the centre has not reached the target it advances one step and schedules another draw. The value
 * -1 in the position fields means unset.
 */
package com.evvonia.ijugou.ui.helper.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.evvonia.ijugou.util.DensityHelper;

/**
 * 
* @ClassName: PathIndicatorView 
* @Description: 路径指示的控件
*
 */
public class PathIndicatorView extends View {

	/**
	 * Number of frames a move is split into: a move of 60 px advances 5 px per draw.
	 */
	private static final int MOVE_TIME = 12;
	/**
	 * Base width and depth of the notch, converted from dp once when the class loads.
	 */
	private static final float TRIANGLE_BOTTOM_WIDTH = DensityHelper.dp2px(14);
	private static final float TRIANGLE_HEIGHT = DensityHelper.dp2px(7);

	private Paint paint, paintShader;
	private Path path, pathShader;
	/**
	 * Current x of the notch centre in view pixels; -1 until initPosition or the first draw sets
	 * it.
	 */
	private float triangleMiddlePosition;
	/**
	 * Start x of the running move; it stays -1 until the first moveIndicator call, which keeps
	 * onDraw from animating before then.
	 */
	private float preTriangleMiddlePosition;
	private float moveDistance;
	private float moveSpeed;

	public PathIndicatorView(Context context) {
		super(context);
		init();
	}

	public PathIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);

		paintShader = new Paint();
		paintShader.setStyle(Paint.Style.STROKE);
		paintShader.setStrokeWidth(DensityHelper.dp2px(1));
		paintShader.setAntiAlias(true);
		paintShader.setColor(Color.LTGRAY);

		preTriangleMiddlePosition = -1;
		triangleMiddlePosition = -1;
		moveDistance = -1;
		moveSpeed = -1;
	}

	public void initPosition(float initPosition) {
		triangleMiddlePosition = initPosition;
	}

	/**
	 * Rebuilt on every draw so both paths follow the current size and notch position.
	 */
	private void initPath() {
		path = new Path();
		int width = getWidth(), height = getHeight();

		path.moveTo(0, 0);
		path.lineTo(width, 0);
		path.lineTo(width, height);
		if (triangleMiddlePosition == -1)
			triangleMiddlePosition = width / 2;
		// Offset used to round the base corners and the apex with quadratic curves.
		int cornerSize = DensityHelper.dp2px(2);

		path.lineTo(triangleMiddlePosition + TRIANGLE_BOTTOM_WIDTH / 2 + cornerSize, height);
		path.quadTo(triangleMiddlePosition + TRIANGLE_BOTTOM_WIDTH / 2, height,
				triangleMiddlePosition + TRIANGLE_BOTTOM_WIDTH / 2 - cornerSize, height - cornerSize);
		// Rises to half the base width minus the corner offset, with the apex control point at the
		// full TRIANGLE_HEIGHT, so the tip comes out rounded rather than sharp.
		path.lineTo(triangleMiddlePosition + cornerSize, height - (TRIANGLE_BOTTOM_WIDTH / 2 - cornerSize));
		path.quadTo(triangleMiddlePosition, height - TRIANGLE_HEIGHT, triangleMiddlePosition - cornerSize, height
				- (TRIANGLE_BOTTOM_WIDTH / 2 - cornerSize));
		path.lineTo(triangleMiddlePosition - (TRIANGLE_BOTTOM_WIDTH / 2 - cornerSize), height - cornerSize);
		path.quadTo(triangleMiddlePosition - TRIANGLE_BOTTOM_WIDTH / 2, height,
				triangleMiddlePosition - (TRIANGLE_BOTTOM_WIDTH / 2 + cornerSize), height);
		path.lineTo(0, height);
		path.lineTo(0, 0);
		path.close();

		// Outline for the stroke: the top edge, then a separate subpath along the bottom with the
		// notch; the moveTo leaves both vertical sides unstroked.
		pathShader = new Path();
		pathShader.moveTo(0, 0);
		pathShader.lineTo(width, 0);
		pathShader.moveTo(width, height);
		pathShader.lineTo(triangleMiddlePosition + TRIANGLE_BOTTOM_WIDTH / 2 + cornerSize, height);
		pathShader.quadTo(triangleMiddlePosition + TRIANGLE_BOTTOM_WIDTH / 2, height,
				triangleMiddlePosition + TRIANGLE_BOTTOM_WIDTH / 2 - cornerSize, height - cornerSize);
		pathShader.lineTo(triangleMiddlePosition + cornerSize, height - (TRIANGLE_BOTTOM_WIDTH / 2 - cornerSize));
		pathShader.quadTo(triangleMiddlePosition, height - TRIANGLE_HEIGHT, triangleMiddlePosition - cornerSize, height
				- (TRIANGLE_BOTTOM_WIDTH / 2 - cornerSize));
		pathShader.lineTo(triangleMiddlePosition - (TRIANGLE_BOTTOM_WIDTH / 2 - cornerSize), height - cornerSize);
		pathShader.quadTo(triangleMiddlePosition - TRIANGLE_BOTTOM_WIDTH / 2, height,
				triangleMiddlePosition - (TRIANGLE_BOTTOM_WIDTH / 2 + cornerSize), height);
		pathShader.lineTo(0, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		initPath();
		canvas.drawPath(path, paint);
		canvas.drawPath(pathShader, paintShader);

		// 如果指示还没有移动到目标位置则继续绘制
		if (preTriangleMiddlePosition != -1
				&& Math.abs(triangleMiddlePosition - (preTriangleMiddlePosition + moveDistance)) >= 0.1) {
			// Stops once within 0.1 px of start plus distance; for example, 100 to 160 takes 12
			// draws of 5 px each.
			triangleMiddlePosition += moveSpeed;
			invalidate();
		}
	}

	/**
	 * 
	* @Title: moveIndicator 
	* @Description: 移动指示
	* @param @param position 目标位置
	* @return void
	 */
	public void moveIndicator(float position) {
		// Moving to the current position does nothing and leaves any running move untouched.
		if (triangleMiddlePosition != position) {
			preTriangleMiddlePosition = triangleMiddlePosition;
			moveDistance = position - triangleMiddlePosition;
			// The step may be negative, which moves the notch left.
			moveSpeed = moveDistance / MOVE_TIME;
			invalidate();
		}
	}

	/**
	 * 
	* @Title: setPathColor 
	* @Description: 设置路径颜色
	* @param @param pathColor
	* @return void
	 */
	public void setPathColor(int pathColor) {
		// Only the fill changes; the outline stays light grey.
		paint.setColor(pathColor);
		invalidate();
	}

}
