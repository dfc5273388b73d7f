/*
 * Shows a dialog-style activity with no title bar that holds a checkbox preset from
 * SettingActivity.enableNotificationShowData. Tapping the content row flips both the box and the
 * isCheck field. OK saves isCheck under "setting_notification_newUI", starts TaskManagerService
 * only when it is true, calls Utils.enableNotification and closes. Cancel closes without saving.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * The impl of display notification dialog item click operation.
 */

public class ShowDateNotifiDialog extends Activity{

    private LinearLayout mDialogContent;
    private CheckBox mCheckBox;
    private Button okButton;
    private Button cancelButton;
    private boolean isCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView; Android throws if content
        // is already added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.show_data_notifi_dialog);
        initViews();

    }

    private void initViews() {

        // isCheck starts from the stored setting, so pressing OK without toggling writes the same
        // value back.
        isCheck = SettingActivity.enableNotificationShowData(getApplicationContext());
        mDialogContent = (LinearLayout) findViewById(R.id.dialog_content);
        mCheckBox = (CheckBox) findViewById(R.id.dialog_box);
        mCheckBox.setChecked(isCheck);
        okButton = (Button) findViewById(R.id.dialog_ok_button);
        cancelButton = (Button) findViewById(R.id.dialog_cancel_button);

        mDialogContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the box's current state and inverts it, so isCheck and the visible box
                // stay in step.
                isCheck = !mCheckBox.isChecked();
                mCheckBox.setChecked(isCheck);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Utils.enableNotification runs whether isCheck is true or false; only the service
                // start depends on it.
                SettingActivity.save("setting_notification_newUI", isCheck, ShowDateNotifiDialog.this);
                if (isCheck) {
                    TaskManagerService.startService(ShowDateNotifiDialog.this);
                }
                Utils.enableNotification(ShowDateNotifiDialog.this);
                finish();

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

}
