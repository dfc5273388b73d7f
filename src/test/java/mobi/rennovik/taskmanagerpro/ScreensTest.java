/*
 * Robolectric tests that drive the app's secondary screens (ignore list, user guide, about pages,
 * FAQ, feedback, share, follow-us and more-apps) with clicks and key events, then check which
 * views are visible or which intent each action started. The small static helpers start an
 * activity, pop the next started intent, read a TextView, test visibility and send a back key.
 * Each started intent sits in a queue on the activity's shadow until `next` removes it, so each
 * test pairs every click with exactly one `next` or `assertOpened` in the same order as the
 * clicks.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

import mobi.rennovik.common.sherlock.LicenseActivity;
import mobi.rennovik.common.sherlock.TranslateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * `setup()` runs create, start, post-create and resume and makes the window visible, so views
	 * are laid out and can be clicked as soon as this returns.
	 */
	private static <T extends Activity> T start(Class<T> c) {
		return Robolectric.buildActivity(c).setup().get();
	}

	/**
	 * Removes the oldest queued intent. With nothing queued it returns null, so a click that
	 * starts nothing fails with a NullPointerException in the caller.
	 */
	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Only VISIBLE counts: both INVISIBLE and GONE give false.
	 */
	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Only the key-up half of a back press is delivered, by calling `onKeyUp` directly rather than
	 * dispatching through the window.
	 */
	private static void back(Activity a) {
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Asserts that `a` asked to view `url` and clears it from the started list. */
	private static void assertOpened(Activity a, String url) {
		// The intent is popped before the checks, so the next call sees the intent from the
		// following click.
		Intent i = next(a);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(url, i.getDataString());
	}

	@Test
	public void ignoreListShowsAppsAndTapTakesOneBack() {
		TestApps.install("org.example.game", "Game", 10, false);
		// The ignore list lives on the application object, so entries added here are already there
		// when the activity is created below. One entry is not installed and one is, which covers
		// both ways a row is labelled.
		CachedList ignore = ((TaskManagerApplication) RuntimeEnvironment.getApplication()).getIgnoreList();
		ignore.add("org.example.gone");
		ignore.add("org.example.game");
		IgnoreListActivity a = start(IgnoreListActivity.class);
		ListView list = (ListView) a.findViewById(R.id.ignore_list);
		assertEquals(2, list.getAdapter().getCount());
		// The package that is not installed shows its package name, while the installed one shows
		// its label "Game".
		View gone = list.getAdapter().getView(0, null, list);
		assertEquals("org.example.gone", ((TextView) gone.findViewById(R.id.ignore_item_name)).getText().toString());
		View game = list.getAdapter().getView(1, null, list);
		assertEquals("Game", ((TextView) game.findViewById(R.id.ignore_item_name)).getText().toString());

		// Tapping position 1 removes "org.example.game", which leaves one stored entry and one row
		// in the adapter.
		list.performItemClick(null, 1, 1);
		assertEquals(Arrays.asList("org.example.gone"), ignore.getCachedList());
		assertEquals(1, list.getAdapter().getCount());

		// The up/home item finishes the screen.
		a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(a.isFinishing());
	}

	@Test
	public void guideShowsOnePageAndDotsTurnIt() {
		UserGuideActivity a = start(UserGuideActivity.class);
		String[] pages = a.getResources().getStringArray(R.array.user_guide_pages);
		PageIndicator dots = (PageIndicator) a.findViewById(R.id.user_guide_indicator);
		// There is one dot per entry in the page array. Clicking the dot at index 2 needs at least
		// three pages, and it should show `pages[2]` and make 2 the current page.
		assertEquals(pages.length, dots.getChildCount());
		assertEquals(pages[0], text(a, R.id.user_guide_text));
		dots.getChildAt(2).performClick();
		assertEquals(pages[2], text(a, R.id.user_guide_text));
		assertEquals(2, dots.getCurrentPage());
	}

	@Test
	public void aboutLinksOpenTheirPages() {
		AboutActivity a = start(AboutActivity.class);
		a.findViewById(R.id.about_news).performClick();
		// The news click's intent is popped here, so the licences intent is next in the queue.
		assertEquals(AboutNewsActivity.class.getName(), next(a).getComponent().getClassName());
		a.findViewById(R.id.about_licenses).performClick();
		Intent licences = next(a);
		assertEquals(LicenseActivity.class.getName(), licences.getComponent().getClassName());
		assertEquals("file:///android_asset/licenses.html", licences.getDataString());
		// The pro build hides the translate row.
		assertFalse(shown(a, R.id.about_translate));

		// `ids` and `urls` are parallel arrays: the row at index i must open the URL at index i,
		// and both arrays must have the same length.
		int[] ids = { R.id.about_policy, R.id.about_terms_service, R.id.about_survey,
				R.id.about_googleplus, R.id.about_facebook, R.id.about_twitter };
		String[] urls = { "http://www.examplevendor.example/privacy.html",
				"http://www.examplevendor.example/tos.html",
				"http://app.examplevendor.example/survey.php?pkg=mobi.rennovik.taskmanager",
				"https://plus.google.com/100000000000000000000", "http://m.facebook.com/examplevendor",
				"https://mobile.twitter.com/EXAMPLE_VENDOR" };
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			assertOpened(a, urls[i]);
		}
	}

	@Test
	public void aboutPagesShowNewsLicencesAndTranslateText() throws Exception {
		AboutNewsActivity news = start(AboutNewsActivity.class);
		assertEquals(news.getString(R.string.about_news_text), text(news, R.id.text_page_text));

		// LicenseActivity is built from an explicit intent because the page it shows comes from
		// the intent's data URI.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LicenseActivity.class)
				.setData(Uri.parse("file:///android_asset/licenses.html"));
		LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class, i).setup().get();
		// The WebView is taken as the first child of the content frame.
		WebView web = (WebView) ((ViewGroup) licence.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/licenses.html", shadowOf(web).getLastLoadedUrl());
		InputStream page = licence.getAssets().open("licenses.html");
		// The delimiter "\\A" matches only at the start of input, so `next()` returns the whole
		// asset as one token.
		String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
		assertTrue(html.contains("appcompat-v7") && html.contains("Roboto") && html.contains("Apache License"));

		TranslateActivity translate = start(TranslateActivity.class);
		assertTrue(text(translate, R.id.text_page_text).contains("support@taskapp.example"));
	}

	@Test
	public void faqQuestionOpensAnswerBackClosesItThenLeaves() {
		FaqActivity a = start(FaqActivity.class);
		// Opening the second answer hides the other questions. The first back press brings them
		// back without finishing, and the second back press finishes.
		a.findViewById(R.id.faq_ques_two).performClick();
		assertTrue(shown(a, R.id.faq_answer_two));
		assertFalse(shown(a, R.id.faq_ques_one));
		assertFalse(shown(a, R.id.faq_question_zero));
		back(a);
		assertFalse(shown(a, R.id.faq_answer_two));
		assertTrue(shown(a, R.id.faq_ques_one));
		assertTrue(shown(a, R.id.faq_question_zero));
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void feedbackHalvesOpenAndCloseAndOptionsOpenTheirScreens() {
		FeedBackActivity a = start(FeedBackActivity.class);
		// `like_it` toggles: the first click shows the rate/share panel and hides `write_us`, and
		// the second click reverses both.
		a.findViewById(R.id.like_it).performClick();
		assertTrue(shown(a, R.id.rate_share_layout));
		assertFalse(shown(a, R.id.write_us));
		a.findViewById(R.id.like_it).performClick();
		assertFalse(shown(a, R.id.rate_share_layout));
		assertTrue(shown(a, R.id.write_us));
		// `write_us` opens the report/idea panel and hides `like_it`. A back press then collapses
		// it instead of leaving.
		a.findViewById(R.id.write_us).performClick();
		assertTrue(shown(a, R.id.report_idea_layout));
		assertFalse(shown(a, R.id.like_it));
		back(a);
		assertTrue(shown(a, R.id.like_it));
		assertFalse(shown(a, R.id.report_idea_layout));

		a.findViewById(R.id.rate_layout).performClick();
		// `startsWith` allows extra text after the package name in the store link.
		assertTrue(next(a).getDataString().startsWith("market://details?id=" + a.getPackageName()));
		a.findViewById(R.id.share_layout).performClick();
		assertEquals(ATMShareActivity.class.getName(), next(a).getComponent().getClassName());
		a.findViewById(R.id.report_layout).performClick();
		assertEquals(FaqActivity.class.getName(), next(a).getComponent().getClassName());
		a.findViewById(R.id.idea_layout).performClick();
		assertEquals("mailto:support@taskapp.example", next(a).getDataString());
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	/** Installs an app whose activity takes plain-text ACTION_SEND. */
	private static void installSharer(String pkg, String label) {
		PackageInfo pi = TestApps.install(pkg, label, 10, false);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = pi.activities[0];
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, ri);
	}

	@Test
	public void shareScreenListsPreferredAppsFirstAndSendsTheLinkToTapped() {
		installSharer("org.example.notes", "Notes");
		ATMShareActivity a = start(ATMShareActivity.class);
		GridView grid = (GridView) a.findViewById(R.id.gv1);
		// With only one sharer installed, the grid shows it and the "more" row stays hidden.
		assertEquals(1, grid.getAdapter().getCount());
		assertFalse(shown(a, R.id.share_more_layout));

		// Once a second sharer is installed, a new screen shows one item plus "more". Expanding it
		// gives two items, and position 1 is "Notes", so "Email" is listed first.
		installSharer("com.android.email", "Email");
		a = start(ATMShareActivity.class);
		grid = (GridView) a.findViewById(R.id.gv1);
		assertEquals(1, grid.getAdapter().getCount());
		assertTrue(shown(a, R.id.share_more_layout));
		a.findViewById(R.id.share_more_layout).performClick();
		assertEquals(2, grid.getAdapter().getCount());
		assertFalse(shown(a, R.id.share_more_layout));
		grid.performItemClick(null, 1, 1);
		Intent send = next(a);
		// The tap at position 1 sends to the Notes package's activity, with the text carrying the
		// short share link.
		assertEquals(new ComponentName("org.example.notes", "org.example.notes.Main"), send.getComponent());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(Utils.sShortShareLink));
	}

	@Test
	public void followUsButtonsOpenTheirLinksAndClose() {
		String[] urls = { "http://m.facebook.com/sampledeveloper", "https://mobile.twitter.com/SAMPLE_DEVELOPER",
				"https://plus.google.com/100000000000000000000" };
		// A fresh activity is started on each pass because every button click is expected to
		// finish the screen.
		for (int i = 0; i < urls.length; i++) {
			FollowUsActivity a = start(FollowUsActivity.class);
			// Walks the layout by position: root, then its first child, then that child's second
			// child holds the buttons, each wrapped in a group whose first child is clicked.
			// Reordering the layout breaks this lookup.
			ViewGroup main = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
			ViewGroup buttons = (ViewGroup) ((ViewGroup) main.getChildAt(0)).getChildAt(1);
			((ViewGroup) buttons.getChildAt(i)).getChildAt(0).performClick();
			assertOpened(a, urls[i]);
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void moreAppsOpensPublisherListingAndCloses() {
		// Only `create()` is run, so the store link and the finish have to come from onCreate
		// alone.
		Activity a = Robolectric.buildActivity(ViewMoreActivity.class).create().get();
		assertOpened(a, Utils.market.getRENNOVIKMarketLink());
		assertTrue(a.isFinishing());
	}
}
