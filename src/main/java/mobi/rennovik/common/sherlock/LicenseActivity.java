/*
 * Loads the launching intent's data URI into a WebView that fills the screen, and closes the page
 * from the action bar's up arrow.
 */
package mobi.rennovik.common.sherlock;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Shows the page given as the intent's data (About passes R.string.license_url).
 */
public class LicenseActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Hides the home icon, so the action bar shows only the up arrow next to the title.
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		WebView webView = new WebView(this);
		setContentView(webView);
		// Requires the launching intent to carry a data URI.
		webView.loadUrl(getIntent().getData().toString());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up finishes this activity and returns to whichever screen opened it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
