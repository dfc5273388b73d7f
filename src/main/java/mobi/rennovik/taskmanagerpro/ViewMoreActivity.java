/*
 * Opens the store link from Utils.showRENNOVIKAppsInMarket, then finishes at once without showing
 * any screen.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.Activity;
import android.os.Bundle;

public class ViewMoreActivity extends Activity {
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.showRENNOVIKAppsInMarket(this);
		finish();
	}

}
