package mobi.rennovik.taskmanagerpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/*
 * Picks the old or the new main UI, depending on the Android version
 * and the user's setting, then starts it and finishes.
 *
 * */
public class StartupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is set before super.onCreate, so it is in place before any of this activity
        // is created.
        Utils.setLocale(this);
        super.onCreate(savedInstanceState);

        Intent intent;

        if (!Utils.isGTAndroidV16()) {
            // older Android: only the old UI
            intent = new Intent(this, TaskManagerActivityV1.class);
        } else if (SettingActivity.useOldUI(this)) {
            // use old UI
            intent = new Intent(this, TaskManagerActivityV1.class);
        } else {
            // use new UI
            intent = new Intent(this, TaskManagerActivityV3.class);
        }

        // If the chosen UI is already in the task, every activity above it is cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing here means Back from the main UI does not return to this routing screen.
        finish();
    }
}
