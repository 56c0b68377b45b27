/*
 * Collects an email address and a comment, sends them in the background and, when this screen was
 * opened from the rate prompt, reports the prompt's answer to RateAppManager. A text watcher on
 * both fields enables the send button only while both are non-empty. Tapping the button disables
 * it and starts FeedbackTask, whose result sets the sent flag, reports the answer and, if the
 * activity is in the foreground, shows a thanks dialog. Leaving by back or home without sending
 * reports the prompt as declined without feedback, and closing the thanks dialog leaves the
 * screen.
 */
package com.bridanix.fm.bridanix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.bridanix.fm.bridanix.analytics.ScreenName;
import com.bridanix.fm.bridanix.data.RateAppManager;
import com.bridanix.fm.bridanix.tasks.SendFeedbackTask;

import java.lang.ref.WeakReference;

public class ActivityFeedback extends AppCompatActivity {

	// ------ Fields ------
	private EditText email;
	private EditText comment;
	private Button sendButton;

	private boolean fromRate = false;
	private RateAppManager rateManager;

	private FeedbackWatcher watcher;

	/**
	 * True between onResume and onPause; the task checks it so the thanks dialog is only built
	 * while this activity is in the foreground.
	 */
	private boolean resumed = false;
	/**
	 * Set only by FeedbackTask on completion; onBackPressed reads it to decide whether the rate
	 * prompt still needs an answer.
	 */
	private boolean sent;

	// ------ Inner classes ------
	private static class FeedbackTask extends SendFeedbackTask {

		/**
		 * Held weakly so a send that outlives the activity does not keep it alive; a cleared
		 * reference makes onPostExecute do nothing.
		 */
		private WeakReference<ActivityFeedback> activityRef;

		private FeedbackTask(ActivityFeedback activity, String url, String email, String message) {
			super(url, email, message);
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected void onPostExecute(String result) {
			if (activityRef.get() == null) {
				return;
			}
			ActivityFeedback activity = activityRef.get();
			activity.sent = true;
			if (activity.fromRate) {
				// Reports the rate prompt as declined with feedback given, before any dialog;
				// onBackPressed then reports nothing more, as the feedback was sent.
				activity.rateManager.onRateAnswer(false, true);
			}
			if (activity.resumed) {
				activity.showThanksDialog();
			}
		}
	}

	private static class FeedbackWatcher implements TextWatcher {

		WeakReference<EditText> emailRef;
		WeakReference<EditText> commentRef;
		WeakReference<Button> buttonRef;

		public FeedbackWatcher(EditText comment, EditText email, Button button) {
			emailRef = new WeakReference<EditText>(email);
			commentRef = new WeakReference<EditText>(comment);
			buttonRef = new WeakReference<Button>(button);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Does nothing once any of the three views has been collected.
			if (emailRef.get() != null && commentRef.get() != null && buttonRef.get() != null) {
				if (isReadyToSend(emailRef.get(), commentRef.get())) {
					// Example: with an email typed, the first character in the comment enables the
					// button and fades it from 0.6 to full alpha over 100 ms; the isEnabled check
					// keeps later keystrokes from restarting the animation.
					if (buttonRef.get().isEnabled() == false) {
						buttonRef.get().setEnabled(true);
						buttonRef.get().animate().alpha(1).setDuration(100);
					}
				} else {
					if (buttonRef.get().isEnabled() == true) {
						buttonRef.get().setEnabled(false);
						buttonRef.get().animate().alpha(.6f).setDuration(100);
					}
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		private boolean isReadyToSend(EditText email, EditText comment) {
			return email.length() > 0 && comment.length() > 0;
		}
	}

	// ------ Public methods ------
	public void tapNegative(View v) {
		this.onBackPressed();
	}

	public void tapPositive(View v) {
		String emailText = email.getText().toString();
		String commentText = comment.getText().toString();

		// Empty fields give an early return with nothing sent and the button left as it is.
		if (emailText.length() == 0 || commentText.length() == 0) {
			return;
		}
		// The button is disabled while the send runs, so a second tap starts no second task.
		sendButton.setEnabled(false);
		FeedbackTask task = new FeedbackTask(this,
			getString(R.string.url_feedback), emailText, commentText);
		task.execute();
	}

	// ------ Overrides ------

	@Override
	public void onBackPressed() {
		// Opened from the rate prompt but feedback never sent, so the prompt is answered as
		// declined without feedback on the way out.
		if (fromRate && !sent) {
			rateManager.onRateAnswer(false, false);
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_feedback);
		BridanixApplication.getInstance().sendScreenView(
			ScreenName.FEEDBACK.toString());

		sendButton = findViewById(R.id.positive);
		email = findViewById(R.id.email);
		comment = findViewById(R.id.comment);

		watcher = new FeedbackWatcher(comment, email, sendButton);
		email.addTextChangedListener(watcher);
		comment.addTextChangedListener(watcher);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Absent extras leave fromRate false, so no rate answer is reported for this visit.
			fromRate = extras.getBoolean("key_from_rate");
		}
		rateManager = RateAppManager.getInstance(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		email = null;
		comment = null;
		watcher = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		resumed = true;
		super.onResume();
	}

	private void showThanksDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("Radio.example");
		dialog.setMessage(getString(R.string.feedback_thanks));
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Закрыть",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Closing via the button also fires the dismiss listener, which then finds the
					// activity finishing and does not go back a second time.
					ActivityFeedback.this.onBackPressed();
				}
			});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!isFinishing()) {
					ActivityFeedback.this.onBackPressed();
				}
			}
		});
		dialog.show();
	}
}
