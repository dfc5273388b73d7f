/*
 * Shows an about screen with the market-specific app icon, the current version name, and a set of
 * tappable rows and icons. initViews looks up the views and gives each one a click handler. The
 * social-network icons and the policy, terms and survey rows open web pages through openURL. The
 * news, translate and licenses rows start other activities, and the Twitter icon tries the native
 * app before the web. The action bar's up button finishes the activity.
 */
package mobi.rennovik.taskmanagerpro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import mobi.rennovik.common.sherlock.LicenseActivity;
import mobi.rennovik.common.sherlock.TranslateActivity;

public class AboutActivity extends ActionBarActivity {

	private static final int MENU_FEATURE = 1;

	private ImageView mGoogleplusImg;
	private ImageView mFacebookImg;
	private ImageView mTwitterImg;
	private ImageView mAboutIconImg;
	private TextView mCurrentVersion;

	private LinearLayout mNewsLayout;
	private LinearLayout mTranslateLayout;
	private LinearLayout mPolicyLayout;
	private LinearLayout mTermsOfService;
	private LinearLayout mSurvey;
	private LinearLayout mLicenses;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Shows the up arrow without the app icon. onOptionsItemSelected handles its
		// android.R.id.home click by finishing the activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		this.setContentView(R.layout.about_layout);
		initViews();
	}

	private void initViews()
	{
		mGoogleplusImg = (ImageView) findViewById(R.id.about_googleplus);
		mFacebookImg = (ImageView) findViewById(R.id.about_facebook);
		mTwitterImg = (ImageView) findViewById(R.id.about_twitter);
		mAboutIconImg = (ImageView) findViewById(R.id.about_icon);
		mCurrentVersion = (TextView) findViewById(R.id.current_version);
		// The icon comes from the market setting held in Utils, and the version name is formatted
		// into the version_current string.
		mAboutIconImg.setImageResource(Utils.market.getIcon());
		mCurrentVersion.setText(getResources().getString(R.string.version_current, Utils.getCurrentVersionName(this)));
		mNewsLayout = (LinearLayout) findViewById(R.id.about_news);
		mTranslateLayout = (LinearLayout) findViewById(R.id.about_translate);
		mPolicyLayout = (LinearLayout) findViewById(R.id.about_policy);
		mTermsOfService = (LinearLayout) findViewById(R.id.about_terms_service);
		mSurvey = (LinearLayout) findViewById(R.id.about_survey);
		mLicenses = (LinearLayout) findViewById(R.id.about_licenses);

		// The translate row is hidden in the pro build and shown otherwise.
		mTranslateLayout.setVisibility(Utils.isProVersion ? View.GONE : View.VISIBLE);

		mGoogleplusImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				openURL("https://plus.google.com/100000000000000000000");
			}
		});

		mFacebookImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				openURL("http://m.facebook.com/examplevendor");
			}
		});

		mTwitterImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				openTwitterProfile();
			}
		});
		mNewsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Intent aboutNewsIntent = new Intent(getApplicationContext(), AboutNewsActivity.class);
				startActivity(aboutNewsIntent);
			}
		});

		mTranslateLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Intent translateIntent = new Intent(getApplicationContext(), TranslateActivity.class);
				startActivity(translateIntent);

			}
		});

		mPolicyLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				openURL("http://www.examplevendor.example/privacy.html");
			}
		});
		mTermsOfService.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				openURL("http://www.examplevendor.example/tos.html");
			}
		});

		mSurvey.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				openURL("http://app.examplevendor.example/survey.php?pkg=mobi.rennovik.taskmanager");
			}
		});
		mLicenses.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getApplicationContext(), LicenseActivity.class);
				// The license page URL is read from a string resource and passed as the intent
				// data for LicenseActivity to load.
				intent.setData(Uri.parse(getResources().getString(R.string.license_url)));
				startActivity(intent);
			}
		});
	}

	public void openTwitterProfile()
	{
		try
		{
			// This send intent is only a probe and is never started. Its resolvers show whether
			// the Twitter app's PostActivity is installed.
			final Intent intent = new Intent(Intent.ACTION_SEND);

			intent.putExtra(Intent.EXTRA_TEXT, "this is a tweet");
			intent.setType("text/plain");
			final PackageManager pm = getPackageManager();
			final List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);

			final int len = activityList.size();
			for (int i = 0; i < len; i++)
			{
				if ("com.twitter.android.PostActivity".equals(activityList.get(i).activityInfo.name))
				{
					Utils.log("------success-------");
					Intent intentTw = new Intent(Intent.ACTION_VIEW);
					intentTw.setClassName("com.twitter.android", "com.twitter.android.ProfileActivity");
					intentTw.putExtra("screen_name", "EXAMPLE_VENDOR");
					// Opens the profile screen by explicit class name with a screen_name extra.
					// Returning here skips the web fallback.
					startActivity(intentTw);
					return;
				}
			}
		} catch (final ActivityNotFoundException e)
		{
			// If the profile activity cannot be started, the failure is logged and control falls
			// through to the mobile web profile. That is the same path taken when no PostActivity
			// is found.
			Log.i("twitter", "no twitter native", e);
		}

		openURL("https://mobile.twitter.com/EXAMPLE_VENDOR");
	}

	private void openURL(String url)
	{
		// Any failure, such as no app being able to view the URL, is printed and swallowed, so a
		// tap does not crash the screen.
		try
		{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		case MENU_FEATURE:
			Utils.showFeaturedApps(this);
			break;
		}
		// Returns true for every item, so all selections count as handled, including ids that
		// match neither case.
		return true;
	}

}
