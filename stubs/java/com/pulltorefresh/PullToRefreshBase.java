// Stand-in for the pull-to-refresh library's base view (com.pulltorefresh.PullToRefreshBase): a
// vertical frame of a header label over a refreshable view; a pull down while that view is at its
// top, past a threshold, shows the header and calls the OnRefreshListener.
package com.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout
{
	public interface OnRefreshListener<V extends View>
	{
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface LoadingLayoutProxy
	{
		void setLastUpdatedLabel(CharSequence label);
	}

	private static final int PULL_THRESHOLD_DP = 64;

	private final TextView header;
	private final T refreshableView;
	private final int touchSlop;
	private final int pullThreshold;
	private OnRefreshListener<T> refreshListener;
	private boolean refreshing;
	private boolean pulling;
	private float downY;

	public PullToRefreshBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullThreshold = (int) (PULL_THRESHOLD_DP * density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setMinHeight((int) (48 * density));
		header.setVisibility(View.GONE);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its top, so a pull down means refresh. */
	protected abstract boolean isReadyForPullDown();

	public final T getRefreshableView()
	{
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener)
	{
		refreshListener = listener;
	}

	public final LoadingLayoutProxy getLoadingLayoutProxy()
	{
		return new LoadingLayoutProxy()
		{
			@Override
			public void setLastUpdatedLabel(CharSequence label)
			{
				header.setText(label);
			}
		};
	}

	public final void onRefreshComplete()
	{
		refreshing = false;
		// Hides the header at once, where the library scrolls it back out of view.
		header.setVisibility(View.GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				pulling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!refreshing && ev.getY() - downY > touchSlop && isReadyForPullDown())
				{
					pulling = true;
					// The header shows at full size at once; in the library it follows the finger
					// as the view is pulled.
					header.setVisibility(View.VISIBLE);
				}
				break;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				// Reached only when no child took the touch, e.g. on an empty list.
				downY = ev.getY();
				pulling = !refreshing && isReadyForPullDown();
				return pulling;
			case MotionEvent.ACTION_MOVE:
				if (pulling && ev.getY() - downY > touchSlop)
					header.setVisibility(View.VISIBLE);
				return pulling;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!pulling)
					return false;
				pulling = false;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getY() - downY > pullThreshold)
				{
					refreshing = true;
					if (refreshListener != null)
						refreshListener.onRefresh(this);
				} else
				{
					header.setVisibility(View.GONE);
				}
				return true;
		}
		return false;
	}
}
