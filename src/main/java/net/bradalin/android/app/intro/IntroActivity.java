/*
 * Shows a swipeable intro with one page for each layout listed in the intro_frags array, plus a
 * dots indicator and sign-in and create-account buttons, and reports the chosen path back through
 * the activity result. onCreate loads the fragment and dot resource arrays, and the pager adapter
 * and page callback keep reading them until onDestroy recycles them. Page changes update both the
 * dot images and IntroAnimations, which fades and recolours the views named in the
 * intro_animate_fade and intro_animate_text arrays.
 */
package net.bradalin.android.app.intro;

import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.account.AuthenticateActivity;
import net.bradalin.android.app.account.ProfileSwitchActivity;
import net.bradalin.android.foundation.ui.DotsIndicator;
import net.bradalin.android.foundation.ui.BradalinActivity;
import net.bradalin.app.R;

public class IntroActivity extends BradalinActivity<BradalinApp> {
	private static final String TAG = IntroActivity.class.getName();

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The adapter and the page callback read these arrays lazily, so they are released only
		// here and must not be read after this.
		fragIds.recycle();
		dotIds.recycle();
	}

	private TypedArray fragIds;
	private TypedArray dotIds;

	/**
	 * The result code is always RESULT_OK, and the actual choice, such as RESULT_LOGIN or
	 * RESULT_CREATE_ACCOUNT, travels in the ARG_INTRO_RESULT extra. This does not finish the
	 * activity, so callers call finish() themselves.
	 */
	protected void introResult(int result) {
		final Intent i = new Intent();
		i.putExtra(AuthenticateActivity.ARG_INTRO_RESULT, result);
		setResult(RESULT_OK, i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		fragIds = getResources().obtainTypedArray(R.array.intro_frags);
		dotIds = getResources().obtainTypedArray(R.array.intro_dots);

		final FragmentStateAdapter pagerAdapter = new FragmentStateAdapter(this) {
			@Override
			public Fragment createFragment(int position) {
				// Each page is a generic IntroFragment told which layout to inflate; position 2
				// inflates the third entry of intro_frags, and an entry that is not a resource
				// yields 0.
				Bundle args = new Bundle();
				IntroFragment frag = new IntroFragment();
				args.putInt(IntroFragment.ARG_LAYOUT_ID,
						fragIds.getResourceId(position, 0));
				frag.setArguments(args);
				return frag;
			}

			@Override
			public int getItemCount() {
				// If reading the array fails, the pager shows no pages instead of crashing.
				try {
					return fragIds.length();
				} catch (Exception ex) {
					return 0;
				}
			}
		};

		final Button btnCreateAccount = (Button) findViewById(R.id.btn_create_account);
		final Button btnSignIn = (Button) findViewById(R.id.btn_sign_in);

		btnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				introResult(AuthenticateActivity.RESULT_LOGIN);
				finish();
			}
		});

		final TypedArray fadeIds = getResources().obtainTypedArray(R.array.intro_animate_fade);
		final TypedArray textIds = getResources().obtainTypedArray(R.array.intro_animate_text);
		// Only the found views are kept, so both id arrays can be recycled right after this
		// lookup; an entry that is not a resource falls back to R.id.background here and to
		// R.id.btn_sign_in below.
		final Object fadeTargets[] = new Object[fadeIds.length()];

		for (int i = 0; i < fadeIds.length(); ++i) {
			fadeTargets[i] = findViewById(fadeIds.getResourceId(i, R.id.background));
		}

		final Object textTargets[] = new Object[textIds.length()];

		for (int i = 0; i < textIds.length(); ++i) {
			textTargets[i] = findViewById(textIds.getResourceId(i, R.id.btn_sign_in));
		}

		fadeIds.recycle();
		textIds.recycle();

		final IntroAnimations introAnimations = new IntroAnimations(this, fadeTargets, textTargets);

		final DotsIndicator dots = (DotsIndicator) findViewById(R.id.dots);
		// Starts the indicator on the first entry of intro_dots, matching the pager's initial page
		// 0.
		dots.setIndicators(dotIds.getResourceId(0, 0), dotIds.getResourceId(0, 0));

		ViewPager2 pager = (ViewPager2) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			// Previously selected page; 0 matches the pager's start position.
			int last = 0;

			@Override
			public void onPageSelected(int position) {
				int outDotId = dotIds.getResourceId(last, 0);
				int inDotId = dotIds.getResourceId(position, 0);

				// Animations run only when crossing between page 0 and some other page: 0 to 1
				// plays toward the tail, 3 to 0 plays back to the head, and 2 to 3 plays nothing.
				if (last == 0 && position > 0) {
					introAnimations.animateToTail();
				} else if (last > 0 && position == 0) {
					introAnimations.animateToHead();
				}

				// The indicator image is replaced only when the new page lists a different dot
				// resource than the old one.
				if (outDotId != inDotId) {
					dots.setIndicators(inDotId, inDotId);
				}

				last = position;
			}
		});
		dots.setViewPager(pager);

		// The create-account button is optional in the layout, unlike the sign-in button, which is
		// used without a check.
		if (btnCreateAccount != null) {
			btnCreateAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A config flag chooses between handing account creation back to the caller
					// and opening the configured signup URL in a browser; in the browser case the
					// intro stays open and no result is set.
					if (getResources().getBoolean(
							R.bool.net_bradalin_app_config_createaccountinternal)) {
						introResult(AuthenticateActivity.RESULT_CREATE_ACCOUNT);
						finish();
					} else {
						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse(getResources().getString(
										R.string.net_bradalin_app_config_create_account_url)));
						startActivity(i);
					}
				}
			});
		}
	}

	/**
	 * Public and static with an empty constructor so the framework can recreate it; its layout
	 * comes only from the arguments bundle.
	 */
	public static class IntroFragment extends Fragment {
		public static final String ARG_LAYOUT_ID = IntroFragment.class
				.getName() + ".ARG_LAYOUT_ID";

		public IntroFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			Bundle args = getArguments();
			// Without arguments there is no layout id, so no view is created.
			if (args == null) {
				return null;
			}
			int layout = getArguments().getInt(ARG_LAYOUT_ID);
			View r = inflater.inflate(layout, null);
			View logo = r.findViewById(R.id.logo);
			// A long press on the logo opens the profile switcher, but only when the page has a
			// logo and profile switching is enabled in config.
			if (logo != null
					&& getResources().getBoolean(
					R.bool.net_bradalin_app_config_profileswitch)) {
				logo.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						ProfileSwitchActivity.start(getActivity());
						return true;
					}
				});
			}
			return r;
		}
	}
}
