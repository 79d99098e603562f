package com.jalnevik.walbum.listview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * GridView with one header view spanning the whole first row. The header row takes the first
 * numColumns positions (cell 0 holds the header drawn full width, the other cells are invisible
 * spacers of the same height), so adapter item i is at grid position numColumns + i. Header
 * cells are not clickable. addHeaderView must be called before setAdapter.
 */
public class HeaderGridView extends GridView {

	private FrameLayout mHeader;
	// Set by setNumColumns, which GridView's constructor calls with the XML value; no initializer,
	// so that value is kept.
	private int mColumns;

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addHeaderView(View v) {
		mHeader = new FrameLayout(getContext()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
						- HeaderGridView.this.getPaddingRight();
				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		};
		mHeader.addView(v);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(mHeader == null || adapter == null ? adapter : new HeaderAdapter(adapter));
	}

	@Override
	public void setNumColumns(int numColumns) {
		mColumns = numColumns;
		super.setNumColumns(numColumns);
	}

	private int columns() {
		return mColumns > 0 ? mColumns : Math.max(getNumColumns(), 1);
	}

	private class HeaderAdapter extends BaseAdapter {
		private final ListAdapter mAdapter;

		HeaderAdapter(ListAdapter adapter) {
			mAdapter = adapter;
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		@Override
		public int getCount() {
			return columns() + mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position < columns() ? null : mAdapter.getItem(position - columns());
		}

		@Override
		public long getItemId(int position) {
			return position < columns() ? -1 : mAdapter.getItemId(position - columns());
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return position >= columns() && mAdapter.isEnabled(position - columns());
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return position < columns() ? IGNORE_ITEM_VIEW_TYPE : mAdapter.getItemViewType(position - columns());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0)
				return mHeader;
			if (position < columns()) {
				// Spacer cell: as tall as the header, which is measured first in the same row.
				View spacer = new View(getContext()) {
					@Override
					protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
						setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeader.getMeasuredHeight());
					}
				};
				spacer.setVisibility(View.INVISIBLE);
				return spacer;
			}
			return mAdapter.getView(position - columns(), convertView, parent);
		}
	}
}
