/*
 * Shows a dialog-styled prompt for an app flagged for high CPU use. The package name and a time
 * value arrive as intent extras under HIGH_CPU_PKG_NAME and HIGH_CPU_TIME. onCreate fills in the
 * app's icon, its label and a formatted message. Cancel only closes the prompt, while Boost passes
 * the stored package name to TaskManager.killTask, closes the prompt and shows a confirmation
 * toast.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class HighCpuBoostDialog extends Activity implements View.OnClickListener {
	
    public static final String HIGH_CPU_PKG_NAME = "high_cpu_package_name";
    public static final String HIGH_CPU_TIME = "high_cpu_time";
    
    private String packageName;
    private String appTitle;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.high_cpu_boost_dialog);
        TextView title = (TextView) findViewById(R.id.title);
        // The title switches between the pro and the normal app name according to
        // Utils.isProVersion.
        title.setText(Utils.isProVersion ? R.string.app_name_pro : R.string.app_name);
        ImageView appIconImageView = (ImageView) findViewById(R.id.app_icon);
        TextView appTitleTextView = (TextView) findViewById(R.id.app_title);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        Button boostButton = (Button) findViewById(R.id.boost_button);
        TextView resultTextView = (TextView) findViewById(R.id.result);
        
        Intent intent = getIntent();
        packageName = intent.getExtras().getString(HIGH_CPU_PKG_NAME);
        int time = intent.getExtras().getInt(HIGH_CPU_TIME);
        PackageManager pm = getPackageManager();
        
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);
            Drawable appIcon = pkgInfo.applicationInfo.loadIcon(pm);
            appTitle = (String) pkgInfo.applicationInfo.loadLabel(pm);
            appIconImageView.setImageDrawable(appIcon);
            appTitleTextView.setText(appTitle);
            // The time is first substituted into the string resource, then the result is parsed as
            // HTML, so markup in the resource renders as styled text.
            resultTextView.setText(Html.fromHtml(getResources()
                    .getString(R.string.high_cpu_usage_result, time)));
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed closes the dialog. finish does not return, so the
            // listeners below are still attached.
            finish();
        }
        
        cancelButton.setOnClickListener(this);
        boostButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cancel_button:
            finish();
            break;
        case R.id.boost_button:
            TaskManager.killTask(this, packageName);
            finish();
            Toast.makeText(this, R.string.boost_completely, Toast.LENGTH_SHORT).show();
            break;
        default:
            break;
        }
    }
}
