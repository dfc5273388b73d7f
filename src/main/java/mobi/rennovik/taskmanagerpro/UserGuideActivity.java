/*
 * Shows the user guide one string of R.array.user_guide_pages at a time. The PageIndicator is
 * given the page count and a callback, and a tap on a dot goes through showPage. showPage both
 * sets the text and moves the indicator, so the text and the dots stay in step. Home in the action
 * bar finishes the screen.
 */
package mobi.rennovik.taskmanagerpro;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * The user guide: one page of R.array.user_guide_pages at a time, with the page dots under it.
 * A tap on a dot shows that page.
 */
public class UserGuideActivity extends ActionBarActivity {

	private String[] mPages;
	private TextView mPageText;
	private PageIndicator mIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		setContentView(R.layout.user_guide);

		mPages = getResources().getStringArray(R.array.user_guide_pages);
		mPageText = (TextView) findViewById(R.id.user_guide_text);
		mIndicator = (PageIndicator) findViewById(R.id.user_guide_indicator);
		// The indicator starts on page 0, matching the showPage(0) call below.
		mIndicator.init(mPages.length, 0, new PageIndicator.Callback() {
			@Override
			public void OnIndicatorClick(int position) {
				showPage(position);
			}

			@Override
			public void scroll(int leftPadding, int maxPadding) {
			}
		});
		showPage(0);
	}

	/**
	 * The page must lie in 0..mPages.length - 1. With an empty array, the showPage(0) call in
	 * onCreate would throw ArrayIndexOutOfBoundsException.
	 */
	private void showPage(int page) {
		mPageText.setText(mPages[page]);
		mIndicator.gotoPage(page);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
