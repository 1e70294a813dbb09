/*
 * Full-screen dialog that lets the user turn media upload and backup on and pick wifi-only, image
 * and video options, seeded from the app preferences. create() builds the dialog and stores mounts
 * and app config in its arguments, which onCreate reads back. getDialogContent wires the switches
 * so the three options are enabled only while upload or backup is on. Pressing OK writes the
 * choices to the preferences and asks the hosting BrowserActivity to enable upload or backup, and
 * every action dismisses the dialog.
 */
package net.bradalin.android.app.intro;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.foundation.ui.dialogs.BradalinDialogFragment;
import net.bradalin.android.foundation.ui.dialogs.BradalinFullscreenDialogFragment;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class MediaUploadIntroDialogFragment extends
		BradalinFullscreenDialogFragment<BradalinApp> {
	public static final String TAG = MediaUploadIntroDialogFragment.class
			.getName();

	private static final String ARG_MOUNTS = MediaUploadIntroDialogFragment.class
			.getName() + ".ARG_MOUNTS";
	private static final String ARG_APPCONFIG = MediaUploadIntroDialogFragment.class
			.getName() + ".ARG_APPCONFIG";

	Map<String, Object> appConfig;

	Mounts mounts;

	CompoundButton upload;
	CompoundButton backup;
	CompoundButton wifi;
	CompoundButton images;
	CompoundButton videos;

	public static MediaUploadIntroDialogFragment create(Context context,
			Mounts mounts, Map<String, Object> appConfig) {
		Builder builder = new BradalinFullscreenDialogFragment.Builder(context);

		builder.setButtonText(R.string.media_upload_intro_ok).setTitle(
				R.string.media_upload_intro_title);

		MediaUploadIntroDialogFragment fragment = new MediaUploadIntroDialogFragment(
				builder);

		// The values go into arguments rather than fields so they survive when the framework
		// rebuilds the fragment through the no-argument constructor; appConfig must be a
		// Serializable map, or the cast throws.
		fragment.getArguments().putSerializable(ARG_MOUNTS, mounts);
		fragment.getArguments().putSerializable(ARG_APPCONFIG,
				(Serializable) appConfig);
		return fragment;
	}

	public MediaUploadIntroDialogFragment() {
		super();
	}

	public MediaUploadIntroDialogFragment(Builder builder) {
		super(builder);
	}

	@Override
	protected View getDialogContent(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View r = inflater.inflate(R.layout.frag_media_upload_intro, container,
				false);

		wifi = (CompoundButton) r.findViewById(R.id.media_upload_wifi);
		images = (CompoundButton) r.findViewById(R.id.media_upload_images);
		videos = (CompoundButton) r.findViewById(R.id.media_upload_videos);

		upload = (CompoundButton) r.findViewById(R.id.media_upload_enable);
		upload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton,
					boolean checked) {
				// Each listener combines its own new state with the other switch's state, because
				// the options stay usable while either upload or backup is checked.
				final boolean bkupChecked = backup.isChecked();
				images.setEnabled(checked || bkupChecked);
				videos.setEnabled(checked || bkupChecked);
				wifi.setEnabled(checked || bkupChecked);
			}
		});
		backup = (CompoundButton) r.findViewById(R.id.media_upload_backup);
		backup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton,
					boolean checked) {
				final boolean uplChecked = upload.isChecked();
				images.setEnabled(checked || uplChecked);
				videos.setEnabled(checked || uplChecked);
				wifi.setEnabled(checked || uplChecked);
			}
		});

		// Listeners are attached before seeding so a changed state updates the options, but
		// setChecked fires nothing when the value does not change.
		upload.setChecked(app().prefs().isMediaUploadEnabled());
		backup.setChecked(app().prefs().isMediaBackupEnabled());

		wifi.setChecked(app().prefs().isMediaUploadWifiOnly());
		images.setChecked(app().prefs().isMediaUploadImagesEnabled());
		videos.setChecked(app().prefs().isMediaUploadVideosEnabled());

		// These lines cover the unchanged case: with upload and backup both off, no listener
		// fired, and the options would otherwise keep their layout defaults.
		wifi.setEnabled(upload.isChecked() || backup.isChecked());
		images.setEnabled(upload.isChecked() || backup.isChecked());
		videos.setEnabled(upload.isChecked() || backup.isChecked());

		return r;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appConfig = (Map<String, Object>) getArguments().getSerializable(
				ARG_APPCONFIG);
		mounts = (Mounts) getArguments().getSerializable(ARG_MOUNTS);

		setActionHandler(new BradalinDialogFragment.OnDialogAction<BradalinDialogFragment<BradalinApp>>() {
			@Override
			public void onAction(BradalinDialogFragment<BradalinApp> fragment,
					int actionId) {
				// Only OK saves, and any other action just closes the dialog. This relies on
				// getDialogContent having already assigned the switches. If both switches are on,
				// only auto upload is requested, though apply() has enabled both in the
				// preferences. The host must be a BrowserActivity, or the cast throws.
				if (actionId == OnDialogAction.ACTION_OK) {
					apply();

					if (upload.isChecked()) {
						((BrowserActivity) requireActivity()).requestEnableAutoUpload();
					} else if (backup.isChecked()) {
						((BrowserActivity) requireActivity()).requestEnableBackup();
					}
				}

				dismiss();
			}
		});
	}

	private void apply() {
		app().prefs().setMediaUploadWifiOnly(wifi.isChecked());
		app().prefs().setMediaUploadImagesEnabled(images.isChecked());
		app().prefs().setMediaUploadVideosEnabled(videos.isChecked());

		// A checked switch turns its feature on, but an unchecked one leaves the stored enabled
		// flag as it was.
		if (upload.isChecked()) {
			// Stores a time five minutes ahead: 5 * 60 * 1000 is 300000 ms, added to the current
			// epoch milliseconds.
			app().prefs().setMediaAutouploadLast(new Date().getTime() + 5 * 60 * 1000);
			app().prefs().setMediaUploadEnabled(true);
		}

		if (backup.isChecked()) {
			app().prefs().setMediaBackupEnabled(true);
		}
	}
}
