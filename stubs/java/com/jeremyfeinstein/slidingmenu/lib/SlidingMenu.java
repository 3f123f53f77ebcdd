// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu): a frame that
// takes over the activity's content and lays the menu over its left part, shown and hidden at once
// (no sliding, no swipe).
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout
{
	public static final int LEFT = 0;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenedListener
	{
		void onOpened();
	}

	public interface OnClosedListener
	{
		void onClosed();
	}

	private final FrameLayout content;
	private final FrameLayout menu;
	private int mode = LEFT;
	private int touchModeAbove;
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadow;
	private float fadeDegree;
	private OnOpenedListener openedListener;
	private OnClosedListener closedListener;

	public SlidingMenu(Context context)
	{
		super(context);
		content = new FrameLayout(context);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		menu = new FrameLayout(context);
		// Touches on the menu stay in the menu and do not reach the content below it.
		menu.setClickable(true);
		menu.setVisibility(View.GONE);
		addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Moves the activity's content views into this view and puts this view in their place. */
	public void attachToActivity(Activity activity, int slideStyle)
	{
		ViewGroup frame = (ViewGroup) activity.findViewById(android.R.id.content);
		while (frame.getChildCount() > 0)
		{
			View child = frame.getChildAt(0);
			frame.removeViewAt(0);
			content.addView(child);
		}
		frame.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes)
	{
		menu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, menu, true);
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchMode)
	{
		touchModeAbove = touchMode;
	}

	public void setShadowWidthRes(int resId)
	{
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId)
	{
		shadow = getContext().getDrawable(resId);
		invalidate();
	}

	/** The width of content left visible beside the open menu. */
	public void setBehindOffsetRes(int resId)
	{
		behindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setFadeDegree(float degree)
	{
		fadeDegree = degree;
	}

	public void setOnOpenedListener(OnOpenedListener listener)
	{
		openedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener)
	{
		closedListener = listener;
	}

	public void showMenu()
	{
		if (menu.getVisibility() == View.VISIBLE)
			return;
		menu.setVisibility(View.VISIBLE);
		invalidate();
		if (openedListener != null)
			openedListener.onOpened();
	}

	public void showContent()
	{
		if (menu.getVisibility() != View.VISIBLE)
			return;
		menu.setVisibility(View.GONE);
		invalidate();
		if (closedListener != null)
			closedListener.onClosed();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		menu.getLayoutParams().width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		// The shadow falls on the content along the menu's right edge.
		if (shadow != null && menu.getVisibility() == View.VISIBLE)
		{
			shadow.setBounds(menu.getRight(), 0, menu.getRight() + shadowWidth, getHeight());
			shadow.draw(canvas);
		}
	}
}
