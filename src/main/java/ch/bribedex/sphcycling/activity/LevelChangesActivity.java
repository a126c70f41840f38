package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.util.PrefUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Shows the stored account level and what a change of it means, then goes on to MainActivity.
 * "ChangesDirection" tells why it opened: 1 the level was raised, -1 lowered (both by a sync),
 * 999 the account expired (the splash has already set level 0). "ShowInformations" (from
 * Settings' account row) only shows the current level. The level itself is only read here.
 */
public class LevelChangesActivity extends SherlockFragmentActivity {

	public static final int DIRECTION_NONE = 0;
	public static final int DIRECTION_INCREASED = 1;
	public static final int DIRECTION_DECREASED = -1;
	public static final int DIRECTION_EXPIRED = 999;

	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_level_changes);

		activity = this;
		getSupportActionBar().setTitle(R.string.title_activity_level_changes);

		int direction = DIRECTION_NONE;
		Bundle extras = getIntent().getExtras();
		if (extras != null && !extras.getBoolean("ShowInformations", false)) {
			direction = extras.getInt("ChangesDirection", DIRECTION_NONE);
		}

		int accountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);

		TextView lblChange = (TextView) findViewById(R.id.aLevelChanges_lblChange);
		TextView lblLevel = (TextView) findViewById(R.id.aLevelChanges_lblLevel);
		TextView lblDescription = (TextView) findViewById(R.id.aLevelChanges_lblDescription);
		Button btnContinue = (Button) findViewById(R.id.aLevelChanges_btnContinue);

		switch (direction) {
		case DIRECTION_INCREASED:
			lblChange.setText(R.string.level_changes_increased);
			break;
		case DIRECTION_DECREASED:
			lblChange.setText(R.string.level_changes_decreased);
			break;
		case DIRECTION_EXPIRED:
			lblChange.setText(R.string.level_changes_expired);
			break;
		default:
			lblChange.setText(R.string.level_changes_current);
			break;
		}

		lblLevel.setText(getLevelName(accountLevel));
		lblDescription.setText(getLevelDescription(accountLevel));

		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToMain();
			}
		});
	}

	/**
	 * Same labels as the users list: -1 guest, 0 basic, 1 advanced, 2 pro, 3 trainer.
	 */
	private int getLevelName(int accountLevel) {
		switch (accountLevel) {
		case 0:
			return R.string.user_level_basic;
		case 1:
			return R.string.user_level_advance;
		case 2:
			return R.string.user_level_pro;
		case 3:
			return R.string.user_level_trainer;
		default:
			return R.string.user_level_zero;
		}
	}

	/**
	 * What the level allows: from 0 the sync with the portal, from 1 the calendar, models, tests
	 * and equipment, from 2 power training.
	 */
	private int getLevelDescription(int accountLevel) {
		if (accountLevel >= 3) {
			return R.string.level_changes_description_trainer;
		} else if (accountLevel == 2) {
			return R.string.level_changes_description_pro;
		} else if (accountLevel == 1) {
			return R.string.level_changes_description_advanced;
		} else if (accountLevel == 0) {
			return R.string.level_changes_description_basic;
		}
		return R.string.level_changes_description_guest;
	}

	private void goToMain() {
		Intent intent = new Intent(activity, MainActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.empty, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	/**
	 * The caller finished itself, so back goes on to the main screen as well.
	 */
	@Override
	public void onBackPressed() {
		goToMain();
	}
}
