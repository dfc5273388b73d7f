package mobi.rennovik.taskmanagerpro;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * The app's news, from About.
 */
public class AboutNewsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		setContentView(R.layout.text_page);
		((TextView) findViewById(R.id.text_page_text)).setText(getTextRes());
	}

	/**
	 * The text the page shows; TranslateActivity shows its own on the same page.
	 */
	protected int getTextRes() {
		return R.string.about_news_text;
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
