/*
 * Shows a row of clickable page dots, capped at nine; when there are more pages, the middle dot
 * stands for the whole hidden run. init must run first: it builds one dot per shown page, tags
 * each dot with the 1-based page it opens and highlights the current page. gotoPage and
 * updateCurrentPage move the active image using convertPageToIndex to find the dot for a page. A
 * dot click passes its page back through Callback as a 0-based number.
 */
package mobi.rennovik.taskmanagerpro;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class PageIndicator extends LinearLayout implements Indicator,
		View.OnClickListener {

	public static final String TAG = "PageIndicator";
	public static final int NO_PAGE = -1;
	public interface Callback {
		public void OnIndicatorClick(int position);
		public void scroll(int leftPadding, int maxPadding);
	}

	private Context mContext;
	/**
	 * MAXPAGE caps the number of dots, and MID_PAGE is the 1-based dot that stands in for the
	 * hidden pages.
	 */
	private int MAXPAGE=9;
	private int MID_PAGE=5;
	/**
	 * Counts the pages that have no dot of their own; mPageNumber plus this value gives the real
	 * page total.
	 */
	private int HIDE_PAGES = 0;
	private int mPageNumber=0;
	private int mCurrentPage = NO_PAGE;
	
	private Callback mCallback = null;

	private Drawable mBackgroundDrawable;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setWillNotDraw(false);

		Resources res = context.getResources();
		mBackgroundDrawable = res.getDrawable(R.drawable.scrollh);
		
	}

	/**
	 * currentPage is 0-based. For example, with pageNumber 12 there are 9 dots and HIDE_PAGES is
	 * 3. Dots 1 to 4 are tagged with pages 1 to 4, dot 5 is tagged (12+1)/2 = 6, and dots 6 to 9
	 * are tagged with pages 9 to 12.
	 */
	public void init(int pageNumber, int currentPage, Callback callback) {
		if(pageNumber > MAXPAGE) {
			mPageNumber=MAXPAGE;
			HIDE_PAGES = pageNumber - MAXPAGE;		
		} else {
			mPageNumber = pageNumber;
			HIDE_PAGES = 0;
		}
	
		mCurrentPage = currentPage;
		mCallback = callback;

		removeAllViews();
		for (int i = 0; i < mPageNumber; ++i) {
			View.inflate(getContext(), R.layout.page_indicator_item, this);
		}
		
		for (int i = 1; i <= mPageNumber; ++i) {
			View v = getChildAt(i - 1);
			if (v != null) {
				v.setClickable(true);
				v.setOnClickListener(this);
				if(HIDE_PAGES > 0) {
					// the middle dot stands for all hidden pages
					if(i < MID_PAGE) {
						v.setTag(Integer.valueOf(i));
					} else if(i == MID_PAGE) {
						int newPageNumber = (pageNumber + 1) / 2;
						v.setTag(Integer.valueOf(newPageNumber));						
					} else if (i > MID_PAGE){
						int newPageNumber = HIDE_PAGES + i;
						v.setTag(Integer.valueOf(newPageNumber));
					}		
				} else {					
					v.setTag(Integer.valueOf(i));
				}
			}
		}
		
		// The 0-based page becomes 1-based for convertPageToIndex, and the result drops back to a
		// 0-based child index.
		ImageButton v = (ImageButton) getChildAt(convertPageToIndex(mCurrentPage+1) - 1);
		if (v != null) {
			v.setImageResource(R.drawable.indicator_active);
		}
		
		totalWidth = getWidth();
		leftPadding = getPaddingLeft();
		
	}

	public void clear() {
		mPageNumber = 0;
		mCurrentPage = NO_PAGE;
	}

	@Override
	public void gotoPage(int page) {

		// Clamps the page to the range 0 to total pages minus one, so dots beyond the last one are
		// never addressed.
		if(page > mPageNumber + HIDE_PAGES - 1) page = mPageNumber + HIDE_PAGES - 1;
		if(page < 0) page = 0;
		updateCurrentPage(page);	
	
	}

	private void updateCurrentPage(int page) {
		// Repeating the current page does nothing. Otherwise the old dot is reset before the new
		// one is lit, so when both map to the middle dot it stays active.
		if (mCurrentPage != page) {
			
			ImageButton v = (ImageButton) getChildAt(convertPageToIndex(mCurrentPage+1) - 1);
			if (v != null) {
				v.setImageResource(R.drawable.indicator_normal);				
			}

			mCurrentPage = page;

			v = (ImageButton) getChildAt(convertPageToIndex(mCurrentPage+1) - 1);
			if (v != null) {
				v.setImageResource(R.drawable.indicator_active);
			}
		}
	}

	/**
	 * Maps a 1-based page to its 1-based dot. With HIDE_PAGES 3, pages 5 to 8 all map to dot 5,
	 * and page 9 maps to 9 - 3 = 6.
	 */
	private int convertPageToIndex(int page) {
		
		if(HIDE_PAGES > 0) {
			if(page < MID_PAGE) {
				return page;
			} else if(page >= MID_PAGE) {
				if(page >= MID_PAGE && page <= MID_PAGE + HIDE_PAGES) {
					return MID_PAGE;
				} else if(page > MID_PAGE + HIDE_PAGES) {
					return page - HIDE_PAGES;
				}			
			}
		} 
		
		return page;
	}
	
	public int getCurrentPage() {
		return mCurrentPage;
	}
	
	public int getPageNumber() {
		return mPageNumber + HIDE_PAGES;
	}

	@Override
	public void onClick(View v) {
		// The tag holds the 1-based page set in init, so subtracting one gives the 0-based page
		// the callback expects.
		int page = (Integer) v.getTag();

		if (mCallback != null) {
			mCallback.OnIndicatorClick(page - 1);
		}
	}

	
	private int getPageFromPoint(int x){
		int itemWidth = (getWidth() - 80) / mPageNumber;
		int pos = x / itemWidth;
		if(pos * itemWidth > x) pos += 1;
		return pos;
		
		
	}

	private void setDotsVisible(boolean b) {
		for (int i = 0; i < getChildCount(); ++i) {
			getChildAt(i).setVisibility(b ? View.VISIBLE : View.GONE);
		}
	}
	
	private float mX;
	
	private int totalWidth;
	
	private int leftPadding;
	
	private boolean isScrolling=false;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
