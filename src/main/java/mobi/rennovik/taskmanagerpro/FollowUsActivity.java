/*
 * Shows a small follow-us panel whose whole view tree is built in code instead of being inflated
 * from XML. getFollowLayout sizes everything in dp through dip2px and centers a rounded panel from
 * getLayoutDrawable. The panel holds a title and three equal-width columns, each with a colored
 * square button that shows an icon over a label. The first and third buttons open a fixed URL
 * through openURL. The middle button goes through openTwitterProfile, which prefers a native app.
 * Every button then finishes the activity, so the panel closes after any choice.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class FollowUsActivity extends Activity {

	private String FOLLOWTAG = "FollowUS";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getFollowLayout(FollowUsActivity.this));
	}

	private LinearLayout getFollowLayout(final Context context) {
		// Every size is given in dp and converted to pixels for this device. At density 2.0, 288dp
		// becomes 576px and 70dp becomes 140px.
		int dialogWidth = dip2px(context, 288);
		int dialogHeight = dip2px(context, 177);
		int dialogWpadding = dip2px(context, 14);
		int dialogTopPadding = dip2px(context, 22);
		int dialogBottomPadding = dip2px(context, 8);
		int buttonSize = dip2px(context, 70);
		int diffSize = dip2px(context, 5);
		// These stay plain numbers because setTextSize applies the unit. The title uses DIP and
		// the labels use SP, so only the labels follow the user's font scale.
		int titleTextSize = 20;
		int detailTextSize = 12;

		// Several views share the same LayoutParams instance: LP_BUTTON holds all three buttons,
		// and LP_WW holds every icon and label. Changing a field on one of these objects later
		// changes it for every view that holds it.
		LinearLayout.LayoutParams LP_FF = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams LP_FW = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams LP_WF = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams LP_WW = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams LP_DIALOG = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);

		LinearLayout.LayoutParams LP_BUTTON = new LinearLayout.LayoutParams(buttonSize, buttonSize);
		// Each column gets a third of the panel's inner width. At density 2.0 that is (576 - 2*28)
		// / 3 = 173px after integer division, with the 140px button centered inside it.
		LinearLayout.LayoutParams LP_BUTTON_LAYOUT = new LinearLayout.LayoutParams((dialogWidth - dialogWpadding * 2) / 3, LinearLayout.LayoutParams.MATCH_PARENT);

		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(LP_FF);
		mainLayout.setBackgroundColor(0x00000001);
		mainLayout.setGravity(Gravity.CENTER);

		LinearLayout dialogLayout = new LinearLayout(context);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.setLayoutParams(LP_DIALOG);
		dialogLayout.setGravity(Gravity.TOP);
		dialogLayout.setBackgroundDrawable(this.getLayoutDrawable());
		dialogLayout.setPadding(dialogWpadding, dialogTopPadding, dialogWpadding, dialogBottomPadding);

		LinearLayout dialogButtonLayout = new LinearLayout(context);
		dialogButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
		// MATCH_PARENT here fills whatever room is left in the panel below the title, because the
		// title is added to the panel first.
		dialogButtonLayout.setLayoutParams(LP_FF);
		dialogButtonLayout.setWeightSum(1f);

		LinearLayout dialogButtonLayout1 = new LinearLayout(context);
		dialogButtonLayout1.setLayoutParams(LP_BUTTON_LAYOUT);
		dialogButtonLayout1.setGravity(Gravity.CENTER);
		LinearLayout dialogButtonLayout2 = new LinearLayout(context);
		dialogButtonLayout2.setLayoutParams(LP_BUTTON_LAYOUT);
		dialogButtonLayout2.setGravity(Gravity.CENTER);

		LinearLayout dialogButtonLayout3 = new LinearLayout(context);
		dialogButtonLayout3.setLayoutParams(LP_BUTTON_LAYOUT);
		dialogButtonLayout3.setGravity(Gravity.CENTER);

		LinearLayout facebookLayout = new LinearLayout(context);
		facebookLayout.setOrientation(LinearLayout.VERTICAL);
		facebookLayout.setLayoutParams(LP_BUTTON);
		facebookLayout.setBackgroundColor(0xff3d5d9a);
		facebookLayout.setGravity(Gravity.CENTER);
		facebookLayout.setWeightSum(1f);

		LinearLayout twitterLayout = new LinearLayout(context);
		twitterLayout.setOrientation(LinearLayout.VERTICAL);
		twitterLayout.setLayoutParams(LP_BUTTON);
		twitterLayout.setBackgroundColor(0xff238acb);
		twitterLayout.setGravity(Gravity.CENTER);
		twitterLayout.setWeightSum(1f);

		LinearLayout plusLayout = new LinearLayout(context);
		plusLayout.setOrientation(LinearLayout.VERTICAL);
		plusLayout.setLayoutParams(LP_BUTTON);
		plusLayout.setBackgroundColor(0xffc22c0d);
		plusLayout.setGravity(Gravity.CENTER);
		plusLayout.setWeightSum(1f);

		ImageView facebookIcon = new ImageView(context);
		facebookIcon.setLayoutParams(LP_WW);
		facebookIcon.setBackgroundResource(R.drawable.facebook);
		ImageView twitterIcon = new ImageView(context);
		twitterIcon.setLayoutParams(LP_WW);
		twitterIcon.setBackgroundResource(R.drawable.twitter);
		ImageView plusIcon = new ImageView(context);
		plusIcon.setLayoutParams(LP_WW);
		plusIcon.setBackgroundResource(R.drawable.googleplus);

		TextView dialogTitleTV = new TextView(context);
		dialogTitleTV.setText("Follow us on SNS");
		dialogTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
		dialogTitleTV.setTextColor(0xfffffffe);
		dialogTitleTV.setLayoutParams(LP_FW);
		dialogTitleTV.setGravity(Gravity.CENTER);

		TextView facebookTV = new TextView(context);
		facebookTV.setText("Facebook");
		facebookTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, detailTextSize);
		facebookTV.setTextColor(0xfffffffe);
		facebookTV.setLayoutParams(LP_WW);
		TextView twitterTV = new TextView(context);
		twitterTV.setText("Twitter");
		twitterTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, detailTextSize);
		twitterTV.setTextColor(0xfffffffe);
		twitterTV.setLayoutParams(LP_WW);
		TextView plusTV = new TextView(context);
		plusTV.setText("Google+");
		plusTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, detailTextSize);
		plusTV.setTextColor(0xfffffffe);
		plusTV.setLayoutParams(LP_WW);
		// Each listener finishes the activity right after trying to start the outside one. openURL
		// swallows launch failures, so finish runs even when nothing opened.
		facebookLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openURL(context, "http://m.facebook.com/sampledeveloper");
				finish();

			}
		});
		twitterLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openTwitterProfile(context);
				finish();
			}
		});
		plusLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openURL(context, "https://plus.google.com/100000000000000000000");
				finish();
			}
		});
		// The icon is added before the label, so each vertical button shows its icon above its
		// text. The tree is assembled from the innermost views outward, and only mainLayout is
		// returned.
		facebookLayout.addView(facebookIcon);
		facebookLayout.addView(facebookTV);
		twitterLayout.addView(twitterIcon);
		twitterLayout.addView(twitterTV);
		plusLayout.addView(plusIcon);
		plusLayout.addView(plusTV);

		dialogButtonLayout1.addView(facebookLayout);
		dialogButtonLayout2.addView(twitterLayout);
		dialogButtonLayout3.addView(plusLayout);

		dialogButtonLayout.addView(dialogButtonLayout1);
		dialogButtonLayout.addView(dialogButtonLayout2);
		dialogButtonLayout.addView(dialogButtonLayout3);

		dialogLayout.addView(dialogTitleTV);
		dialogLayout.addView(dialogButtonLayout);
		mainLayout.addView(dialogLayout);
		return mainLayout;

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before the truncating int cast. For example, 5dp
	 * at density 1.5 is 7.5, plus 0.5 gives 8.0, which is returned as 8; every input in this file
	 * is positive.
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	private Drawable getLayoutDrawable() {

		// Both gradient stops use the same color, so the fill is solid. The eight radii are x/y
		// pairs for the four corners, in pixels, and the stroke is 1px wide.
		int r = 8, stroke = 1;
		int color = 0xFF252525;
		int strokeColor = 0xFF636363;
		GradientDrawable drawable = new GradientDrawable(Orientation.LEFT_RIGHT, new int[]
		{ color, color });
		Rect rect = new Rect(0, 0, 60, 30);
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setBounds(rect);
		drawable.setCornerRadii(new float[]
		{ r, r, r, r, r, r, r, r });
		drawable.setStroke(stroke, strokeColor);
		return drawable;
	}

	/**
	 * Looks through the handlers for a plain-text share intent for one whose activity class
	 * matches the checked name. If it finds one, it launches that app's profile screen directly
	 * with a screen_name extra and returns. If no handler matches, or the launch throws
	 * ActivityNotFoundException, control falls through to the mobile web URL.
	 */
	public static void openTwitterProfile(final Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, "this is a tweet");
			intent.setType("text/plain");
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
			for (int i = 0, len = resolveInfoList.size(); i < len; i++) {
				ResolveInfo resolveInfo = resolveInfoList.get(i);
				if ("com.twitter.android.PostActivity".equals(resolveInfo.activityInfo.name)) {
					Intent openIntent = new Intent(Intent.ACTION_VIEW);
					openIntent.setClassName("com.twitter.android", "com.twitter.android.ProfileActivity");
					String screen_name = "SAMPLE_DEVELOPER";
					openIntent.putExtra("screen_name", screen_name);

					context.startActivity(openIntent);
					return;
				}
			}
		} catch (ActivityNotFoundException e) {
			Log.i("twitter", "no twitter native", e);
		}
		String url = "https://mobile.twitter.com/SAMPLE_DEVELOPER";
		openURL(context, url);
	}

	/**
	 * Catches Throwable, so a missing browser or a bad URL only prints a stack trace and the
	 * caller carries on.
	 */
	private static void openURL(Context context, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(intent);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	private boolean checkAppInstalled(String packageName) {
		PackageManager pm = getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(packageName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	private boolean isTwitterInstalled() {
		return checkAppInstalled("com.android.vending");
	}
}
