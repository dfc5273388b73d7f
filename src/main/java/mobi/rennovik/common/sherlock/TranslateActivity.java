package mobi.rennovik.common.sherlock;

import mobi.rennovik.taskmanagerpro.AboutNewsActivity;
import mobi.rennovik.taskmanagerpro.R;

/**
 * Asks users to help translate the app, with the support address to write to.
 */
public class TranslateActivity extends AboutNewsActivity {

	@Override
	protected int getTextRes() {
		return R.string.translate_text;
	}
}
