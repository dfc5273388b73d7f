/*
 * Runs a feedback screen split into two tall panels, with the expanded state kept in mCurrentMode.
 * After the first window focus, onWindowFocusChanged gives each panel half of the usable container
 * height and hides both option rows. Tapping a panel shrinks it by a factor of 1.5, hides the
 * other panel and reveals a row of extra options. Tapping it again undoes all of that. The back
 * key and the action-bar up button both go through writeLikeSwitcher. It collapses an expanded
 * panel first and finishes the activity only from the normal mode.
 */
package mobi.rennovik.taskmanagerpro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

public class FeedBackActivity extends ActionBarActivity implements View.OnClickListener {
	private LinearLayout like_layout, write_layout, 
		like_bg_layout, write_bg_layout, rate_share_layout, container_layout,
		report_idea_layout, rate_layout, share_layout,
		idea_layout, report_layout;
	private TextView like_text, write_text;
	
	/**
	 * Stays 0 until the first sizing pass, and onWindowFocusChanged treats it as a run-once flag.
	 * If like_text still measures 0 at that point, the sizing runs again on the next focus change.
	 */
	private int contentHeight = 0;
	/**
	 * NORMAL shows both panels, while WRITE and LIKE each show one expanded panel with its option
	 * row. Only onClick and writeLikeSwitcher change mCurrentMode.
	 */
	private static final int MODE_NORMAL = 0;
	private static final int MODE_WRITE = 1;
	private static final int MODE_LIKE= 2;
	private int mCurrentMode = MODE_NORMAL;
	private int screenheight;
	
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		like_layout = (LinearLayout)findViewById(R.id.like_it);
		write_layout = (LinearLayout)findViewById(R.id.write_us);
		like_bg_layout = (LinearLayout)findViewById(R.id.like_it_background);
		write_bg_layout = (LinearLayout)findViewById(R.id.write_us_background);
		rate_share_layout = (LinearLayout)findViewById(R.id.rate_share_layout);
		container_layout = (LinearLayout)findViewById(R.id.container);
		report_idea_layout = (LinearLayout)findViewById(R.id.report_idea_layout);
		rate_layout = (LinearLayout)findViewById(R.id.rate_layout);
		share_layout = (LinearLayout)findViewById(R.id.share_layout);
		idea_layout = (LinearLayout)findViewById(R.id.idea_layout);
		report_layout = (LinearLayout)findViewById(R.id.report_layout);
		
		like_text = (TextView)findViewById(R.id.like_it_text);
		write_text = (TextView)findViewById(R.id.write_txt);
		
		// Applies the condensed family only on API 16 and up. Older devices keep the typeface from
		// the layout.
		if (Build.VERSION.SDK_INT > 15)
        {
            Typeface condensedFace = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
            like_text.setTypeface(condensedFace);
            write_text.setTypeface(condensedFace);
        }
		
		like_layout.setOnClickListener(this);
		write_layout.setOnClickListener(this);
		rate_layout.setOnClickListener(this);
		share_layout.setOnClickListener(this);
		idea_layout.setOnClickListener(this);
		report_layout.setOnClickListener(this);
	}
    
    @Override
    protected void onResume() {
        super.onResume();
    }

	public void onWindowFocusChanged(boolean hasFocus) {
		// Sizing waits for window focus because view heights are 0 before the first layout pass.
		// For example, a 1000px container with a 48px margin leaves 952px, so each panel gets
		// 476px.
		if (contentHeight == 0) {
			screenheight = container_layout.getHeight() - Utils.dip2px(this, 24);
			contentHeight = like_text.getHeight();
			
			LayoutParams lp_like = (LayoutParams) like_layout.getLayoutParams();
			lp_like.height = screenheight / 2;
			like_layout.setLayoutParams(lp_like);
			
			LayoutParams lp_write = (LayoutParams) write_layout.getLayoutParams();
			lp_write.height = screenheight / 2;
			write_layout.setLayoutParams(lp_write);
			
			// The option rows start hidden so the two panels fill the screen. onClick reveals one
			// of them.
			rate_share_layout.setVisibility(View.GONE);
			report_idea_layout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.like_it:
			LayoutParams lp_like = (LayoutParams) like_layout.getLayoutParams();
			// From NORMAL the panel shrinks to two thirds of its height, so 476px becomes 317px
			// after int truncation, which makes room for the option row. Any other mode restores
			// the panel. In practice that mode is LIKE, because write mode hides this panel so it
			// cannot be tapped.
			if (mCurrentMode == MODE_NORMAL) {
				lp_like.height = (int) (lp_like.height / 1.5f);
				like_layout.setLayoutParams(lp_like);
				report_idea_layout.setVisibility(View.GONE);
				write_layout.setVisibility(View.GONE);
				rate_share_layout.setVisibility(View.VISIBLE);
				// Resource 0 clears the background while the panel is expanded. Collapsing puts
				// color_feedback_button back.
				like_bg_layout.setBackgroundResource(0);
				mCurrentMode = MODE_LIKE;
			} else {
				lp_like.height = (int) (lp_like.height * 1.5f);
				like_layout.setLayoutParams(lp_like);
				write_layout.setVisibility(View.VISIBLE);
				rate_share_layout.setVisibility(View.GONE);
				like_bg_layout.setBackgroundResource(R.color.color_feedback_button);
				mCurrentMode = MODE_NORMAL;
			}
			break;
		case R.id.write_us:
			LayoutParams lp_write = (LayoutParams) write_layout.getLayoutParams();
			// Mirrors the like case for the write panel: it switches to MODE_WRITE, hides
			// like_layout and shows the other option row.
			if (mCurrentMode == MODE_NORMAL) {
				lp_write.height = (int) (lp_write.height / 1.5f);
				write_layout.setLayoutParams(lp_write);	
				rate_share_layout.setVisibility(View.GONE);
				like_layout.setVisibility(View.GONE);
				report_idea_layout.setVisibility(View.VISIBLE);
				write_bg_layout.setBackgroundResource(0);
				mCurrentMode = MODE_WRITE;
			} else {
				lp_write.height = (int) (lp_write.height * 1.5f);
				write_layout.setLayoutParams(lp_write);
				like_layout.setVisibility(View.VISIBLE);
				report_idea_layout.setVisibility(View.GONE);
				write_bg_layout.setBackgroundResource(R.color.color_feedback_button);
				mCurrentMode = MODE_NORMAL;
			}
			break;
		case R.id.rate_layout:
				// Opens the store page for this package only when Utils.market allows it.
				// Otherwise the tap does nothing.
				if (Utils.market.enableSearchGoogleMarket())
				Utils.gotoMarket(this, getPackageName(), "feedback");
			break;
		case R.id.share_layout:
			startActivity(new Intent(this, ATMShareActivity.class));
			break;
		case R.id.report_layout:
			startActivity(new Intent(this, FaqActivity.class));
			break;
		case R.id.idea_layout:
			Utils.sendEmail2Developer(this, null, null, false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns true for every item, so all menu selections are consumed here, but only home has an
	 * effect.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			writeLikeSwitcher();
		}
		
		return true;
	}
	
	/**
	 * Shared by the up button and the back key. It collapses the expanded panel the same way a
	 * second tap in onClick does, and finishes only from MODE_NORMAL, so leaving an expanded
	 * screen takes two presses.
	 */
	private void writeLikeSwitcher() {
		if (mCurrentMode == MODE_WRITE) {
			LayoutParams lp_write = (LayoutParams) write_layout.getLayoutParams();
			lp_write.height = (int) (lp_write.height * 1.5f);
			write_layout.setLayoutParams(lp_write);
			like_layout.setVisibility(View.VISIBLE);
			report_idea_layout.setVisibility(View.GONE);
			write_bg_layout.setBackgroundResource(R.color.color_feedback_button);
			mCurrentMode = MODE_NORMAL;
		} else if (mCurrentMode == MODE_LIKE) {
			LayoutParams lp_like = (LayoutParams) like_layout.getLayoutParams();
			lp_like.height = (int) (lp_like.height * 1.5f);
			like_layout.setLayoutParams(lp_like);
			write_layout.setVisibility(View.VISIBLE);
			rate_share_layout.setVisibility(View.GONE);
			like_bg_layout.setBackgroundResource(R.color.color_feedback_button);
			mCurrentMode = MODE_NORMAL;
		} else
			finish();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Every key-up is consumed by returning true, and super is never called. Only the back key
		// has an effect.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				writeLikeSwitcher();
				
				break;
			default:
				break;
			}
		}
		return true;
	}
}
