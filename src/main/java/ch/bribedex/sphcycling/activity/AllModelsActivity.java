package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.fragment.ModelSessionFragment;
import ch.bribedex.sphcycling.fragment.ModelSubsessionFragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * The session models and the subsession models, one tab each. The fragments handle their own
 * menus (add, help, up) and call backActivity() for up.
 * "WhatFragToShow" = "SubsessionModels" opens on the subsession models, anything else (or no
 * extra, as from the main menu) on the session models.
 */
public class AllModelsActivity extends SherlockFragmentActivity {

	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_models);

		activity = this;

		boolean showSubsessions = false;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			showSubsessions = "SubsessionModels".equals(extras.getString("WhatFragToShow"));
		}
		// Recreated (a rotation), the screen shows the tab it showed, whose dialogs reload it.
		if (savedInstanceState != null) {
			showSubsessions = savedInstanceState.getInt("Tab") == 1;
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.title_activity_all_models);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		actionBar.addTab(actionBar.newTab()
				.setText(R.string.all_models_tab_session_models)
				.setTabListener(new ModelsTabListener(false)), !showSubsessions);
		actionBar.addTab(actionBar.newTab()
				.setText(R.string.all_models_tab_subsession_models)
				.setTabListener(new ModelsTabListener(true)), showSubsessions);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Tab", getSupportActionBar().getSelectedNavigationIndex());
	}

	/**
	 * Back to the main screen, which finished itself when it opened this one.
	 */
	public void backActivity() {
		Intent intent = new Intent(activity, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	@Override
	public void onBackPressed() {
		backActivity();
	}

	/**
	 * Puts a new fragment of the tab's kind in the container; the fragments reload their lists in
	 * onStart.
	 */
	private class ModelsTabListener implements ActionBar.TabListener {
		private final boolean subsessions;

		ModelsTabListener(boolean subsessions) {
			this.subsessions = subsessions;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (subsessions) {
				ft.replace(R.id.aAllModels_container, new ModelSubsessionFragment());
			} else {
				ft.replace(R.id.aAllModels_container, new ModelSessionFragment());
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
