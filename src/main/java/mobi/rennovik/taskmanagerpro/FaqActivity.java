/*
 * Shows a FAQ screen of six tappable questions under a heading row, with a footer link that emails
 * the developer. Tapping a question hides the heading row and the other five questions, enlarges
 * the tapped question's text and reveals its answer. contentStatus records which question is open.
 * The Up button and the Back key undo that step, or finish the activity when no answer is open.
 * init must run after setContentView, since it looks up and styles every view and wires the
 * question rows to the shared click listener.
 */
package mobi.rennovik.taskmanagerpro;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FaqActivity extends ActionBarActivity {

	/**
	 * Question numbers used as keys by every helper. QUESTION_ZERO is the heading row and has no
	 * answer. In contentStatus it also means that no answer is open.
	 */
	private static final int QUESTION_ZERO = 0;
	private static final int QUESTION_ONE = 1;
	private static final int QUESTION_TWO = 2;
	private static final int QUESTION_THREE = 3;
	private static final int QUESTION_FOUR = 4;
	private static final int QUESTION_FIVE = 5;
	private static final int QUESTION_SIX = 6;
	/**
	 * Clickable question rows. Their layout ids are the ones the click listener switches on.
	 */
	private LinearLayout mQuestion0;
	private LinearLayout mQuestion1;
	private LinearLayout mQuestion2;
	private LinearLayout mQuestion3;
	private LinearLayout mQuestion4;
	private LinearLayout mQuestion5;
	private LinearLayout mQuestion6;
	/**
	 * Answer views, shown or hidden one at a time by setAnswerVisible.
	 */
	private TextView mAnswer1;
	private TextView mAnswer2;
	private TextView mAnswer3;
	private TextView mAnswer4;
	private TextView mAnswer5;
	private TextView mAnswer6;

	/**
	 * Question text views. Numbers 1 to 6 get the light asset font and are resized by
	 * text2SmallSize and text2BigSize.
	 */
	private TextView mQuestionTextView0;
	private TextView mQuestionTextView1;
	private TextView mQuestionTextView2;
	private TextView mQuestionTextView3;
	private TextView mQuestionTextView4;
	private TextView mQuestionTextView5;
	private TextView mQuestionTextView6;
	private TextView mOthers;
	private TextView mNoAnswerTextView;

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mQuestion0 != null) {
				mQuestion0.setVisibility(View.GONE);// mainMenu已经隐藏
			}

			// Each row id maps to its question number. Any other id gets only the heading change
			// above.
			switch (v.getId()) {
			case R.id.faq_ques_one:
				showAnswer(QUESTION_ONE, true);
				break;
			case R.id.faq_ques_two:
				showAnswer(QUESTION_TWO, true);
				break;
			case R.id.faq_ques_three:
				showAnswer(QUESTION_THREE, true);
				break;
			case R.id.faq_ques_four:
				showAnswer(QUESTION_FOUR, true);
				break;
			case R.id.faq_ques_five:
				showAnswer(QUESTION_FIVE, true);
				break;
			case R.id.faq_ques_six:
				showAnswer(QUESTION_SIX, true);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Iteration order for showAnswer. QUESTION_ZERO is left out, so the heading row is never
	 * toggled there.
	 */
	private int[] answerableQuestions = { QUESTION_ONE, QUESTION_TWO, QUESTION_THREE,
			QUESTION_FOUR, QUESTION_FIVE, QUESTION_SIX };
	// 存储当前的内容
	private int contentStatus = QUESTION_ZERO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq_layout);
		// Hides the icon and shows the Up arrow, whose clicks arrive in onOptionsItemSelected as
		// android.R.id.home.
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		init();

		// Attached after init because init is what assigns mOthers.
		mOthers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.sendEmail2Developer(FaqActivity.this, null, null, false);
			}
		});
	}

	private void init() {
		// Read from the app's assets folder on every create.
		Typeface lightFace = Typeface.createFromAsset(getAssets(),
				"roboto_light.ttf");
		mQuestionTextView0 = (TextView) findViewById(R.id.faq_textView_ques_0);
		mQuestionTextView1 = (TextView) findViewById(R.id.faq_textView_ques_1);
		mQuestionTextView2 = (TextView) findViewById(R.id.faq_textView_ques_2);
		mQuestionTextView3 = (TextView) findViewById(R.id.faq_textView_ques_3);
		mQuestionTextView4 = (TextView) findViewById(R.id.faq_textView_ques_4);
		mQuestionTextView5 = (TextView) findViewById(R.id.faq_textView_ques_5);
		mQuestionTextView6 = (TextView) findViewById(R.id.faq_textView_ques_6);
		mNoAnswerTextView = (TextView) findViewById(R.id.faq_no_answer_prompt);
		mQuestionTextView1.setTypeface(lightFace);
		mQuestionTextView2.setTypeface(lightFace);
		mQuestionTextView3.setTypeface(lightFace);
		mQuestionTextView4.setTypeface(lightFace);
		mQuestionTextView5.setTypeface(lightFace);
		mQuestionTextView6.setTypeface(lightFace);
		// SDK_INT above ICE_CREAM_SANDWICH_MR1 (15) means Jelly Bean or later, where the
		// "sans-serif-condensed" family exists. Older versions keep the font from the layout.
		if (Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 < Build.VERSION.SDK_INT) {
			Typeface noAnswer = Typeface.create("sans-serif-condensed",
					Typeface.ITALIC);
			mNoAnswerTextView.setTypeface(noAnswer);
		}
		if (Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 < Build.VERSION.SDK_INT) {
			Typeface knowItAll = Typeface.create("sans-serif-condensed",
					Typeface.NORMAL);
			mQuestionTextView0.setTypeface(knowItAll);
		}

		mOthers = (TextView) findViewById(R.id.faq_others);
		mQuestion0 = (LinearLayout) findViewById(R.id.faq_question_zero);
		mQuestion1 = (LinearLayout) findViewById(R.id.faq_ques_one);
		mQuestion2 = (LinearLayout) findViewById(R.id.faq_ques_two);
		mQuestion3 = (LinearLayout) findViewById(R.id.faq_ques_three);
		mQuestion4 = (LinearLayout) findViewById(R.id.faq_ques_four);
		mQuestion5 = (LinearLayout) findViewById(R.id.faq_ques_five);
		mQuestion6 = (LinearLayout) findViewById(R.id.faq_ques_six);
		mAnswer1 = (TextView) findViewById(R.id.faq_answer_one);
		mAnswer2 = (TextView) findViewById(R.id.faq_answer_two);
		mAnswer3 = (TextView) findViewById(R.id.faq_answer_three);
		mAnswer4 = (TextView) findViewById(R.id.faq_answer_four);
		mAnswer5 = (TextView) findViewById(R.id.faq_answer_five);
		mAnswer6 = (TextView) findViewById(R.id.faq_answer_six);
		// Only rows 1 to 6 get the listener, so the heading row does not react to taps through it.
		mQuestion1.setOnClickListener(onClickListener);
		mQuestion2.setOnClickListener(onClickListener);
		mQuestion3.setOnClickListener(onClickListener);
		mQuestion4.setOnClickListener(onClickListener);
		mQuestion5.setOnClickListener(onClickListener);
		mQuestion6.setOnClickListener(onClickListener);
	}

	/**
	 * isShow is a View visibility constant (VISIBLE or GONE) passed straight to setVisibility. A
	 * number outside 1 to 6, including QUESTION_ZERO, does nothing, and a missing view is skipped.
	 */
	private void setQuestionVisible(int which, int isShow) {
		switch (which) {
		case QUESTION_ONE:
			if (mQuestion1 != null) {
				mQuestion1.setVisibility(isShow);
			}
			break;
		case QUESTION_TWO:
			if (mQuestion2 != null) {
				mQuestion2.setVisibility(isShow);
			}
			break;
		case QUESTION_THREE:
			if (mQuestion3 != null) {
				mQuestion3.setVisibility(isShow);
			}
			break;
		case QUESTION_FOUR:
			if (mQuestion4 != null) {
				mQuestion4.setVisibility(isShow);
			}
			break;
		case QUESTION_FIVE:
			if (mQuestion5 != null) {
				mQuestion5.setVisibility(isShow);
			}
			break;
		case QUESTION_SIX:
			if (mQuestion6 != null) {
				mQuestion6.setVisibility(isShow);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Same mapping as setQuestionVisible, applied to the answer views.
	 */
	private void setAnswerVisible(int which, int isShow) {
		switch (which) {
		case QUESTION_ONE:
			if (mAnswer1 != null) {
				mAnswer1.setVisibility(isShow);
			}
			break;
		case QUESTION_TWO:
			if (mAnswer2 != null) {
				mAnswer2.setVisibility(isShow);
			}
			break;
		case QUESTION_THREE:
			if (mAnswer3 != null) {
				mAnswer3.setVisibility(isShow);
			}
			break;
		case QUESTION_FOUR:
			if (mAnswer4 != null) {
				mAnswer4.setVisibility(isShow);
			}
			break;
		case QUESTION_FIVE:
			if (mAnswer5 != null) {
				mAnswer5.setVisibility(isShow);
			}
			break;
		case QUESTION_SIX:
			if (mAnswer6 != null) {
				mAnswer6.setVisibility(isShow);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * getDimension returns pixels, so the size is passed as COMPLEX_UNIT_PX. Passing it in the
	 * default sp unit would scale it a second time.
	 */
	private void text2SmallSize(int which) {
		switch (which) {
		case QUESTION_ONE:
			if (mQuestionTextView1 != null) {// 还原回小的字体
				mQuestionTextView1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.faq_question_small));
			}
			break;
		case QUESTION_TWO:
			if (mQuestionTextView2 != null) {
				mQuestionTextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.faq_question_small));
			}
			break;
		case QUESTION_THREE:
			if (mQuestionTextView3 != null) {
				mQuestionTextView3.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.faq_question_small));
			}
			break;
		case QUESTION_FOUR:
			if (mQuestionTextView4 != null) {
				mQuestionTextView4.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.faq_question_small));
			}
			break;
		case QUESTION_FIVE:
			if (mQuestionTextView5 != null) {
				mQuestionTextView5.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.faq_question_small));
			}
			break;
		case QUESTION_SIX:
			if (mQuestionTextView6 != null) {
				mQuestionTextView6.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.faq_question_small));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Mirror of text2SmallSize, using the larger dimension.
	 */
	private void text2BigSize(int which) {
		switch (which) {
		case QUESTION_ONE:
			if (mQuestionTextView1 != null) {// 使字体突出
				mQuestionTextView1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.faq_question_big));
			}
			break;
		case QUESTION_TWO:
			if (mQuestionTextView2 != null) {
				mQuestionTextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.faq_question_big));
			}
			break;
		case QUESTION_THREE:
			if (mQuestionTextView3 != null) {
				mQuestionTextView3.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.faq_question_big));
			}
			break;
		case QUESTION_FOUR:
			if (mQuestionTextView4 != null) {
				mQuestionTextView4.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.faq_question_big));
			}
			break;
		case QUESTION_FIVE:
			if (mQuestionTextView5 != null) {
				mQuestionTextView5.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.faq_question_big));
			}
			break;
		case QUESTION_SIX:
			if (mQuestionTextView6 != null) {
				mQuestionTextView6.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.faq_question_big));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Trace with which = 3. Showing sets contentStatus to 3, enlarges question 3, shows its answer
	 * and hides rows 1, 2, 4, 5 and 6. Hiding resets contentStatus to QUESTION_ZERO, shrinks
	 * question 3, hides its answer and shows the other five rows again. The heading row is left to
	 * the caller.
	 */
	private void showAnswer(int which, boolean show) {
		if (show) {
			contentStatus = which;
			for (int i : answerableQuestions) {
				if (i == which) {
					text2BigSize(i);
					setAnswerVisible(i, View.VISIBLE);
				} else {
					setQuestionVisible(i, View.GONE);
				}
			}
		} else {
			contentStatus = QUESTION_ZERO;
			for (int i : answerableQuestions) {
				if (i == which) {
					text2SmallSize(i);
					// 隐藏答案信息
					setAnswerVisible(i, View.GONE);
				} else {
					setQuestionVisible(i, View.VISIBLE);
				}
			}
		}
	}

	// 返回键和home按键隐藏答案信息
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// With nothing open, Up leaves the screen. Otherwise it restores the heading row
			// before closing the open answer.
			if (contentStatus == QUESTION_ZERO) {
				finish();
			} else {
				if (mQuestion0 != null) {
					mQuestion0.setVisibility(View.VISIBLE);// 显示mainMenu
				}
				showAnswer(contentStatus, false);
			}
		}
		// Returns true for every menu item, so none of them falls through to the default handling.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back behaves the same way as Up above.
		if (event.getAction() == KeyEvent.ACTION_UP
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			Utils.log("contentStatus : " + contentStatus);
			if (contentStatus == QUESTION_ZERO) {
				finish();
			} else {
				if (mQuestion0 != null) {
					mQuestion0.setVisibility(View.VISIBLE);// 显示mainMenu
				}
				showAnswer(contentStatus, false);
			}
			return true;
		}
		// Other keys are also reported as handled, so their key-up events do not reach the default
		// Activity handling.
		return true;
	}
}
