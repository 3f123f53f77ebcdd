// Stand-in for the pull-to-refresh library's list (com.pulltorefresh.PullToRefreshListView): a
// PullToRefreshBase around a plain ListView.
package com.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView>
{
	public PullToRefreshListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs)
	{
		// A plain ListView, without the loading header and footer rows the library can add.
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPullDown()
	{
		ListView list = getRefreshableView();
		return list.getChildCount() == 0
				|| (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getListPaddingTop());
	}

	public void setAdapter(ListAdapter adapter)
	{
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener)
	{
		getRefreshableView().setOnScrollListener(listener);
	}
}
