/*
 * Screen that shows invitation statistics and lets the user invite people by email or share an
 * invite link. Each onResume runs GetInviteStatusTask, whose result goes to fill, which writes the
 * counters and unlocks sharing while earned space is below the allowed space. The invite button
 * runs InviteTask on the typed addresses; when it succeeds it reports the counts and starts a
 * fresh status fetch, so the counters refresh. Both tasks are registered in tasks and reach the
 * activity only through activityRef, and they stop early once it is gone.
 */
package net.bradalin.android.app.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.sdk.Api;
import net.bradalin.android.foundation.ui.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.SizeFormatter;

public class InviteFriendsActivity extends BradalinActivity<BradalinApp> {
	private static final String TAG = InviteFriendsActivity.class.getName();

	Button buttonInvite;
	Button buttonShare;
	EditText addressesField;
	EditText linkField;
	TextView sentField;
	TextView joinedField;
	TextView earnedField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(net.bradalin.app.R.layout.activity_invite);

		buttonInvite = (Button) findViewById(net.bradalin.app.R.id.invite_invite);
		buttonInvite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tasks.add(new InviteTask(InviteFriendsActivity.this)).execute(
						addressesField.getText().toString());
			}
		});
		// Stays off until the address text holds an '@' or a status result allows inviting.
		buttonInvite.setEnabled(false);

		buttonShare = (Button) findViewById(net.bradalin.app.R.id.invite_share);
		buttonShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String link = linkField.getText().toString();

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT,
						getResources().getString(net.bradalin.app.R.string.invite_subject));
				intent.putExtra(Intent.EXTRA_TEXT, link);

				InviteFriendsActivity.this.startActivity(Intent.createChooser(
						intent, getResources().getString(net.bradalin.app.R.string.invite_with)));
			}
		});
		// Enabled only by fill, once a status shows space can still be earned.
		buttonShare.setEnabled(false);

		addressesField = (EditText) findViewById(net.bradalin.app.R.id.invite_emails);
		addressesField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit, so the invite button follows the current text rather than
				// the last status result.
				validate();
			}

			private void validate() {
				buttonInvite.setEnabled(isValid());
			}

			private boolean isValid() {
				// A single '@' anywhere is enough here; per-address filtering happens again inside
				// InviteTask.
				return addressesField.getText().toString().contains("@");
			}
		});

		linkField = (EditText) findViewById(net.bradalin.app.R.id.invite_link);
		// Read-only: the link comes from the server in fill and is only handed to the share
		// chooser.
		linkField.setEnabled(false);

		sentField = (TextView) findViewById(net.bradalin.app.R.id.invite_n_sent);
		joinedField = (TextView) findViewById(net.bradalin.app.R.id.invite_n_joined);
		earnedField = (TextView) findViewById(net.bradalin.app.R.id.invite_space_earned);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refetched on every resume, so the numbers are current after returning from the share
		// chooser or another screen.
		tasks.add(new GetInviteStatusTask(this)).execute();
	}

	/**
	 * Called on the UI thread from GetInviteStatusTask.onSuccess with a non-null status.
	 */
	protected void fill(Api.Invites invites) {
		sentField.setText(String.valueOf(invites.emailInvitesCount));
		joinedField.setText(String.valueOf(invites.successfulInvites));

		earnedField
				.setText(SizeFormatter.formatRatioMBAsGB(
						invites.spaceReceived.longValue(),
						invites.spaceAvailable.longValue()));

		// The buttons are only turned on here, never off, so once enabled they stay enabled for
		// the life of the activity.
		if (invites.spaceReceived < invites.spaceAvailable) {
			buttonShare.setEnabled(true);
			buttonInvite.setEnabled(true);
			linkField.setText(invites.inviteShortUrl);
		}

		// Clearing the addresses goes through the text watcher whenever it removes text, which
		// turns the invite button back off until an address with '@' is typed.
		addressesField.setText("");
	}

	private static class GetInviteStatusTask extends
			BradalinTask<Void, Api.Invites> {
		public GetInviteStatusTask(InviteFriendsActivity activity) {
			super(activity);
		}

		@Override
		protected Api.Invites doWork(Void... params) throws Exception {
			InviteFriendsActivity activity = (InviteFriendsActivity) activityRef
					.get();
			if (activity == null) {
				return null;
			}

			return activity.app().api().subscription().invites().status();
		}

		@Override
		protected void onSuccess(Api.Invites invites) {
			InviteFriendsActivity activity = (InviteFriendsActivity) activityRef
					.get();
			if (activity == null) {
				return;
			}

			activity.fill(invites);
		}

		/**
		 * A failed status load toasts and closes the screen, since the counters and link would be
		 * empty.
		 */
		@Override
		protected void onError(Exception error) {
			InviteFriendsActivity activity = (InviteFriendsActivity) activityRef
					.get();
			if (activity == null) {
				return;
			}
			activity.app().toast(activity, net.bradalin.app.R.string.invite_get_failed);
			activity.finish();
		}
	}

	/**
	 * The Integer pair is {successful invites, failed invites}.
	 */
	private static class InviteTask extends BradalinTask<String, Integer[]> {
		public InviteTask(InviteFriendsActivity activity) {
			super(activity);
		}

		@Override
		protected Integer[] doWork(String... addresses) throws Exception {
			InviteFriendsActivity activity = (InviteFriendsActivity) activityRef
					.get();

			if (activity == null) {
				// With no activity, reports zero sent and zero failed instead of null.
				return new Integer[] { 0, 0 };
			}

			String[]_addresses = addresses[0].split("[\\s,;]");
			int good = 0;
			int bad = 0;

			for (String address : _addresses) {
				if (address.contains("@")) {
					try {
						activity.app().api().subscription().invites()
								.invite(address);
						good++;
					} catch (Exception e) {
						bad++;
					}
				}
			}

			return new Integer[] { good, bad };
		}

		@Override
		protected void onSuccess(Integer[] result) {
			InviteFriendsActivity activity = (InviteFriendsActivity) activityRef
					.get();
			if (activity == null) {
				return;
			}

			String report = activity
					.getResources()
					.getQuantityString(net.bradalin.app.R.plurals.invite_report_sent, result[0],
									result[0]);

			// The failure sentence is appended only when at least one invite failed.
			if (result[1] > 0) {
				report += " "
						+ activity
								.getResources()
								.getQuantityString(
										net.bradalin.app.R.plurals.invite_report_taken,
										result[1], result[1]);
			}

			activity.app().snack(activity, report);
			// Refreshes the counters, which also lets fill clear the address field after sending.
			activity.tasks.add(new GetInviteStatusTask(activity)).execute();
		}

		/**
		 * Invite errors are caught per address in doWork, so nothing more is reported here.
		 */
		@Override
		protected void onError(Exception error) {
		}
	}
}
