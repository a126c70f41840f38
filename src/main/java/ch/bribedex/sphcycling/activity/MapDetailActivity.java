/*
 * Shows one stored path on a static map with its statistics. Depending on the intent extras, it
 * either lets the user edit the path's name, vote and sharing flag, or lets the user pick the path
 * for a session or a target workout. onCreate reads the extras and sets the mode flags.
 * loadPointsOfPath then fills the form through fillFieldValues and collects the map points, which
 * go to the map fragment. The confirm button saves the edits and returns to the list, forwards to
 * session creation, or opens one of three nested dialog fragments. Each dialog reads its target
 * and equipment and starts MainActivity with the path id and that target.
 */
package ch.bribedex.sphcycling.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Equipment;
import ch.bribedex.sphcycling.content.Path;
import ch.bribedex.sphcycling.content.PathPoint;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.dialog.HelperDialog;
import ch.bribedex.sphcycling.dialog.SocialSharingDialog;
import ch.bribedex.sphcycling.fragment.StaticMapFragment;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public class MapDetailActivity extends SherlockFragmentActivity {

	private Activity activity;
	private StaticMapFragment fragment;
	private FragmentManager fm;
	private ActionBar actionBar;
	private Bundle fragmentBundle;
	private EditText txtName;
	private TextView txtAltitude;
	private TextView txtPower;
	private TextView txtDistance;
	private TextView txtMinTime;
	private TextView txtAvgTime;
	private TextView txtMaxTime;
	private RatingBar rateVoting;
	private Button btnConfirm;
	private CheckBox cbSharePath;
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	/**
	 * Set only when the SourceActivity extra is "Tragitto". The button listener, point loading and
	 * every branch of backActivity depend on it.
	 */
	private boolean tragitto = false;
	private String originFrom;
	/**
	 * Read from the extras in the `tragitto` case. When true, the path is being chosen for use
	 * rather than edited, so the name field is disabled and the button opens a dialog or forwards
	 * instead of saving.
	 */
	private boolean isConfirmable = false;
	/**
	 * Id of the path shown. It starts at -1, then becomes the "Id" extra, or 0 when that extra is
	 * missing, since Bundle.getLong returns 0 for an absent key.
	 */
	private long receivedId = -1;
	/**
	 * Map points in path order, each entry being {latitude, longitude, altitude}. They are filled
	 * by loadPointsOfPath and handed to the fragment once.
	 */
	private final ArrayList<double[]> pendingPoints = new ArrayList<double[]>();
	/**
	 * This id and the three scheduling strings are read only for the three session origins. They
	 * are passed forward to session creation and back to the path list, so that screen can be
	 * rebuilt.
	 */
	private long sessionModelId = -1;
	private String schedulingSessionName = "";
	private String schedulingSessionDate = "";
	private String schedulingSessionTime = "";
	private int userAccountLevel;
	/**
	 * The Before values are captured by fillFieldValues when the form is filled. The After values
	 * are read when the edit is confirmed. Comparing each pair decides whether the path is written
	 * back.
	 */
	private String nameBefore;
	private String nameAfter;
	private int voteBefore;
	private int voteAfter;
	private boolean shareBefore;
	private boolean shareAfter;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_map_detail);

		System.gc();

		/***** Bind views *****/

		activity = this;
		fm = getSupportFragmentManager();
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		btnConfirm = (Button) findViewById(R.id.activity_map_detail_btnConfirm);
		txtName = (EditText) findViewById(R.id.activity_map_detail_txtName);
		txtAltitude = (TextView) findViewById(R.id.activity_map_detail_txtAltitude);
		txtPower = (TextView) findViewById(R.id.activity_map_detail_txtPower);
		txtDistance = (TextView) findViewById(R.id.activity_map_detail_txtDistance);
		txtMinTime = (TextView) findViewById(R.id.activity_map_detail_txtMinTime);
		txtAvgTime = (TextView) findViewById(R.id.activity_map_detail_txtAvgTime);
		txtMaxTime = (TextView) findViewById(R.id.activity_map_detail_txtMaxTime);
		rateVoting = (RatingBar) findViewById(R.id.activity_map_detail_voteBar);
		cbSharePath = (CheckBox) activity.findViewById(R.id.aMapDetail_cbShare);
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(this);
		// The value is -1 when the preference is unset. It gates the power figure (shown at 2 and
		// above) and the equipment spinner in the dialogs (above 1).
		userAccountLevel = PrefUtils.getInt(activity,
				R.string.settings_profile_user_account_level_key, -1);

		// Only these three results show the platform's error dialog. Any other non-success result
		// goes on without a prompt.
		int gms = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (gms == ConnectionResult.SERVICE_MISSING
				|| gms == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| gms == ConnectionResult.SERVICE_DISABLED) {
			GooglePlayServicesUtil.getErrorDialog(gms, this, 0).show();
		}

		/***** Fragment Creation (actual view) *****/

		fragmentBundle = new Bundle();
		// This bundle becomes the fragment's arguments, and it is used only when a new fragment is
		// created here.
		fragmentBundle.putString("index", "MapDetail");
		fm = getSupportFragmentManager();
		// After recreation, the fragment manager has already restored the fragment in the
		// container, so this lookup reuses it. A new one is instantiated and committed only when
		// none is found, which avoids stacking two map fragments.
		fragment = (StaticMapFragment) fm.findFragmentById(R.id.activity_map_detail_pager);
		if (fragment == null) {
			final FragmentTransaction ft = fm.beginTransaction();
			fragment = (StaticMapFragment) Fragment.instantiate(activity,
					StaticMapFragment.class.getName(), fragmentBundle);
			ft.add(R.id.activity_map_detail_pager, fragment);
			ft.commit();
			fragment.inGps = true;

		}

		// Set again here so a restored fragment, which skipped the creation branch, also gets the
		// flag.
		fragment.inGps = true;

		/***** Get the Bundle *****/

		final Bundle bundle = getIntent().getExtras();
		// A missing or zero id leaves receivedId at 0. loadPointsOfPath then loads nothing, so the
		// form stays empty and no points reach the map.
		if (bundle.getLong("Id") != 0)
			receivedId = bundle.getLong("Id");
		else
			receivedId = 0;

		// Only this source wires the confirm button and loads data. For any other SourceActivity,
		// the button has no listener and the map gets no points.
		if (bundle.getString("SourceActivity").equals("Tragitto")) {
			tragitto = true;

			isConfirmable = bundle.getBoolean("isConfirmable");

			// Choose mode: save-and-start when the path is confirmable, plain save otherwise. The
			// name may be edited only in the plain-save case.
			if (isConfirmable) {
				originFrom = bundle.getString("from");
				btnConfirm.setText(R.string.various_save_start);
				txtName.setEnabled(false);

				// These three origins forward to session creation rather than to a target dialog,
				// so the button reads as a selection. Their session values are kept for both the
				// forward and the back navigation.
				if (originFrom.equals("TrainingAutomaticSelected")
						|| originFrom.equals("TrainingManualSelected")
						|| originFrom.equals("SchedulazioneSessione")) {
					sessionModelId = bundle.getLong("SessionModelId");
					btnConfirm.setText(R.string.various_select);
					schedulingSessionName = bundle.getString("SessionModelName");
					schedulingSessionDate = bundle.getString("SessionModelDate");
					schedulingSessionTime = bundle.getString("SessionModelTime");
				}

			} else {
				btnConfirm.setText(R.string.various_save);
				txtName.setEnabled(true);
			}

			// Three outcomes: forward to session creation, open a target dialog chosen by
			// originFrom, or validate and save the edited fields.
			btnConfirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					if (isConfirmable) {
						if (originFrom.equals("TrainingAutomaticSelected")
								|| originFrom.equals("TrainingManualSelected")
								|| originFrom.equals("SchedulazioneSessione")) {
							// Passes the chosen path id together with the session values received,
							// then finishes this activity so back does not return here.
							final Intent intent = new Intent(activity,
									SessionCreateFromModelActivity.class);
							intent.putExtra("SourceActivity", originFrom);
							intent.putExtra("SessionModelId", sessionModelId);
							intent.putExtra("SessionModelName", schedulingSessionName);
							intent.putExtra("SessionModelDate", schedulingSessionDate);
							intent.putExtra("SessionModelTime", schedulingSessionTime);
							intent.putExtra("Id", receivedId);
							activity.startActivity(intent);
							activity.finish();

						} else {
							final FragmentManager fm = getSupportFragmentManager();
							final FragmentTransaction ft = fm.beginTransaction();
							// Any existing "dialog" fragment is removed in the same transaction,
							// so only one target dialog exists. The back-stack entry lets back
							// dismiss it.
							final Fragment prev = fm.findFragmentByTag("dialog");
							if (prev != null)
								ft.remove(prev);
							ft.addToBackStack(null);

							if (originFrom.equals("Distance")) {
								final DistancePreference myDistanceDialog = new DistancePreference();
								// show commits the transaction, which runs later on the main
								// thread. passData therefore still fills the fields before
								// onCreateDialog reads them. The distance dialog is prefilled with
								// the path's total distance.
								myDistanceDialog.show(ft, "dialog");
								myDistanceDialog.passData(receivedId, userAccountLevel, activity,
										tdTrainerProviderUtils,
										tdTrainerProviderUtils.getPath(receivedId).getDistanceTot());
							}
							else if (originFrom.equals("Time")) {
								final TimePreference myTimeDialog = new TimePreference();
								// Same show-then-passData order as the distance dialog. The time
								// dialog is prefilled with the path's average time.
								myTimeDialog.show(ft, "dialog");
								myTimeDialog.passData(receivedId, userAccountLevel, activity,
										tdTrainerProviderUtils,
										tdTrainerProviderUtils.getPath(receivedId).getTimeAvg());
							}
							else if (originFrom.equals("Circuit")) {
								final CircuitPreference myCircuitDialog = new CircuitPreference();
								// The circuit dialog needs no prefill value, only the path id, the
								// account level and the provider.
								myCircuitDialog.show(ft, "dialog");
								myCircuitDialog.passData(receivedId, userAccountLevel, activity,
										tdTrainerProviderUtils);
							}
						}

					} else {
						// The rating is rounded and floored at 1. For example, 3.5 stars rounds to
						// 4, and an untouched bar at 0 becomes 1, the same floor fillFieldValues
						// uses when showing the stored vote.
						voteAfter = Math.round(rateVoting.getRating());
						if (voteAfter <= 0)
							voteAfter = 1;
						nameAfter = txtName.getText().toString();
						boolean isDuplicate = false;

						boolean isEmpty = nameAfter.isEmpty();
						// The duplicate lookup runs only when the name changed, so keeping the
						// current name does not match the path itself. An empty name is rejected
						// with the same toast as a duplicate, and the screen stays open.
						if (!nameBefore.equals(nameAfter))
							isDuplicate = tdTrainerProviderUtils.checkPathNameForDuplicates(nameAfter);

						if (isEmpty || isDuplicate) {
							Toast.makeText(activity, R.string.various_duplicated_entry, Toast.LENGTH_SHORT).show();
							return;
						}

						shareAfter = cbSharePath.isChecked();

						// The path is written only if at least one of name, vote or sharing
						// differs. For example, renaming alone still rewrites all three values,
						// sets the sync time to -1 and shows the modified toast. With nothing
						// changed, it just navigates back.
						if (!nameBefore.equals(nameAfter) || voteAfter != voteBefore || shareAfter != shareBefore) {
							final Path path = tdTrainerProviderUtils.getPath(receivedId);
							path.setName(nameAfter);
							path.setVote(voteAfter);
							path.setPrivacy(shareAfter ? Constants.PRIVACY_PUBLIC : Constants.PRIVACY_PRIVATE);
							path.setSyncTime(-1);
							tdTrainerProviderUtils.updatePath(path);
							Toast.makeText(activity, R.string.toast_path_modified, Toast.LENGTH_SHORT).show();
						}

						// After saving, or when nothing changed, it returns to the paths list with
						// this path's id.
						final Intent intent = new Intent(activity, MultiListActivity.class);
						intent.putExtra("DestinationActivity", "Paths");
						intent.putExtra("Id", (int) receivedId);
						activity.startActivity(intent);
						activity.finish();
					}
				}
			});

			// Fills the form and collects the points. The fragment receives the list only when at
			// least one point was loaded.
			loadPointsOfPath();
			if (!pendingPoints.isEmpty())
				fragment.passArrayPoints(pendingPoints);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.map_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId()) {
			case android.R.id.home:
				backActivity();
				break;

			case R.id.menu_item_share:
				// The share item has three outcomes: a notice when the path is not in sync, a
				// switch to public with a notice when it is private, or the sharing dialog
				// otherwise.
				final Path path = tdTrainerProviderUtils.getPath(receivedId);

				// A path that is not in sync only gets an informational dialog whose close button
				// does nothing extra.
				if (!path.isInSync()) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(getString(R.string.various_share));
					builder.setMessage(getString(R.string.social_path_failed_sync));
					builder.setPositiveButton(R.string.various_close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
						}
					});
					builder.show();

				} else if (path.getPrivacy() == Constants.PRIVACY_PRIVATE) {
					// The private path is made public and saved with sync time -1, and the
					// checkbox is updated to match. This tap shows a notice instead of opening the
					// sharing dialog.
					path.setPrivacy(Constants.PRIVACY_PUBLIC);
					path.setSyncTime(-1);
					tdTrainerProviderUtils.updatePath(path);
					cbSharePath.setChecked(true);

					final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(getString(R.string.various_share));
					builder.setMessage(getString(R.string.social_path_failed_private));
					builder.setPositiveButton(R.string.various_close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
						}
					});
					builder.show();

				} else {
					// Only a path that is in sync and not private reaches the sharing dialog.
					final SocialSharingDialog socialShare = new SocialSharingDialog(activity,
							1, receivedId);
					socialShare.show();
				}

				break;

			default:
				break;
		}

		// The method returns false for every item, including the two it handles.
		return false;
	}

	@Override
	public void onBackPressed() {
		backActivity();
	}

	/**
	 * Navigation back depends on the mode. A non-confirmable path returns to the paths list. The
	 * three session origins return to the set-path list with their session values. Any other
	 * origin returns to the set-path list with this path's id.
	 */
	private void backActivity() {
		if (tragitto) {
			if (!isConfirmable) {
				final Intent intent = new Intent(activity, MultiListActivity.class);
				intent.putExtra("DestinationActivity", "Paths");
				intent.putExtra("Id", (int) receivedId);
				activity.startActivity(intent);
				activity.finish();

			} else if (originFrom.equals("TrainingAutomaticSelected")
					|| originFrom.equals("TrainingManualSelected")
					|| originFrom.equals("SchedulazioneSessione")) {
				final Intent intent = new Intent(activity, MultiListActivity.class);
				intent.putExtra("DestinationActivity", "SetPath");
				intent.putExtra("SourceActivity", originFrom);
				intent.putExtra("SessionModelName", schedulingSessionName);
				intent.putExtra("SessionModelDate", schedulingSessionDate);
				intent.putExtra("SessionModelTime", schedulingSessionTime);
				// Here the session model id, not the path id, is sent as "Id" so the set-path list
				// can reopen for that session.
				intent.putExtra("Id", (int) sessionModelId);
				activity.startActivity(intent);
				activity.finish();

			} else {
				final Intent intent = new Intent(activity, MultiListActivity.class);
				intent.putExtra("DestinationActivity", "SetPath");
				intent.putExtra("SourceActivity", originFrom);
				intent.putExtra("Id", (int) receivedId);
				activity.startActivity(intent);
				activity.finish();
			}
		}
	}

	private void loadPointsOfPath () {

		// Only a positive id loads anything. fillFieldValues runs first so the form is filled even
		// when the path has no points. Then each stored point is copied in order as {latitude,
		// longitude, altitude}.
		if (receivedId > 0) {
			final List<PathPoint> pathPoints = tdTrainerProviderUtils.getAllPathPoints(receivedId);

			/* Auto-Fill the Editable Value of the Form */
			fillFieldValues();

			/* Fill the Points to feed to the Map */
			for (int i = 0; i < pathPoints.size(); i++)
				pendingPoints.add(new double[] {pathPoints.get(i).getLatitude(), pathPoints.get(i).getLongitude(), pathPoints.get(i).getAltitude()});
		}
	}

	private void fillFieldValues() {

		// If the provider returns no path, every field keeps its layout default and the Before
		// values stay unset.
		final Path path = tdTrainerProviderUtils.getPath(receivedId);
		if (path != null) {

			// Unit preference, 0 by default. It is passed to the distance formatter for both
			// distance and elevation gain.
			final int unit = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);

			nameBefore = String.valueOf(path.getName());
			txtName.setText(nameBefore);

			voteBefore = path.getVote();
			// A stored vote of 0 or less is shown as 1 star, matching the floor applied when
			// saving.
			rateVoting.setRating((voteBefore > 0) ? voteBefore : 1);

			// Any privacy value other than private counts as shared.
			shareBefore = path.getPrivacy() != Constants.PRIVACY_PRIVATE;
			cbSharePath.setChecked(shareBefore);

			txtDistance.setText(StringUtils.formatDistance(activity, path.getDistanceTot(), unit));
			txtAltitude.setText(StringUtils.formatDistance(activity, path.getElevationGain(), unit));

			final float powerValue = path.getPowerAvg();
			// Power is shown only when the average is nonzero and the account level is at least 2.
			// Otherwise the unknown-value text is shown.
			if (powerValue != 0 && userAccountLevel >= 2)
				txtPower.setText(StringUtils.formatPower(activity, powerValue, true));
			else
				txtPower.setText(R.string.value_unknown);

			// The three times are formatted the same way, with fixed Min, Med and Max prefixes.
			txtMinTime.setText("Min: " + StringUtils.formatDurationTime(path.getTimeMin(), 0));
			txtAvgTime.setText("Med: " + StringUtils.formatDurationTime(path.getTimeAvg(), 0));
			txtMaxTime.setText("Max: " + StringUtils.formatDurationTime(path.getTimeMax(), 0));
		}
	}

	/**
	 * Layout click handler for the share help button, which opens the help dialog.
	 */
	public void onClick_btnHelpSharePath(final View target) {
		showHelpDialog();
	}

	private void showHelpDialog() {
		// A help dialog is opened only if none is already attached under this tag, so repeated
		// taps do not stack copies.
		final Fragment prev = fm.findFragmentByTag("helper_dialog");
		if (prev == null) {
			final FragmentTransaction ft = fm.beginTransaction();
			ft.addToBackStack(null);
			final HelperDialog myHelperDialog = new HelperDialog();
			myHelperDialog.passData(activity, 19);
			myHelperDialog.show(ft, "helper_dialog");
		}
	}



	/* Static classes */

	public static class DistancePreference extends DialogFragment {

		/**
		 * Dialog for a distance target, split into a big unit and a small unit with an optional
		 * threshold. Its fields come from passData, or from saved state when the system recreates
		 * it.
		 */
		private EditText txtDistanceBig, txtDistanceSmall, txtThreshold;
		private TextView lblDistanceBigUnit, lblDistanceSmallUnit, lblEquipment;
		private Spinner spnrEquip;
		private Activity activity;
		private TDTrainerProviderUtils tdTrainerProviderUtils;
		private CharSequence[] equipName;
		private ArrayAdapter<CharSequence> adapterEquip;
		private int[] equipIds;
		/**
		 * -1 means no equipment chosen yet, and the OK handler does nothing while it stays -1. -2
		 * is the value of the "Default" entry and is used when no spinner choice applies.
		 */
		private int chosenEquipmentConfiguration = -1;
		private long pathId;
		private int userAccountLevel;
		/**
		 * Path distance in meters. It is converted to km and m, or to miles and yards, for
		 * prefilling.
		 */
		private float pathDistance;


		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {

			// Recreated by the system, passData was not called: the values come from the saved
			// state.
			if (savedInstanceState != null) {
				// On recreation, the values come from onSaveInstanceState, and the activity and
				// provider are fetched again from the host.
				passData(savedInstanceState.getLong("pathId"), savedInstanceState.getInt("userAccountLevel"),
						getActivity(), TDTrainerProviderUtils.Factory.get(getActivity()),
						savedInstanceState.getFloat("pathDistance"));
			}
			final LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.dialog_target_distance, null);

			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			txtDistanceBig = (EditText) layout.findViewById(R.id.dDistance_txtDistanceBig);
			lblDistanceBigUnit = (TextView) layout.findViewById(R.id.dDistance_lblDistanceBigUnit);

			txtDistanceSmall = (EditText) layout.findViewById(R.id.dDistance_txtDistanceSmall);
			lblDistanceSmallUnit = (TextView) layout.findViewById(R.id.dDistance_lblDistanceSmallUnit);

			lblEquipment = (TextView) layout.findViewById(R.id.dDistance_lblEquipChoice);
			spnrEquip = (Spinner) layout.findViewById(R.id.dDistance_spnrEquip);

			txtThreshold = (EditText) layout.findViewById(R.id.dDistance_txtThreshold);

			// The equipment choice is offered only above account level 1. Otherwise it is hidden
			// and the default -2 is used.
			final boolean isEquipShown = userAccountLevel > 1;

			final int measure = PrefUtils.getInt(getActivity(), R.string.settings_profile_user_measure_units_key, 0);
			// Measure 0 means metric. For example, 12345.6 m rounds to 12346, giving 12 km and 346
			// m. Below 1 km, such as 500 m, the big field shows 0 and the small field shows 500.
			if (measure == 0) {
				lblDistanceBigUnit.setText(R.string.unit_kilometer);
				lblDistanceSmallUnit.setText(R.string.unit_meter);

				if ((pathDistance * 0.001) >= 1) {
					txtDistanceBig.setText(String.valueOf(Math.round(pathDistance) / 1000));
					txtDistanceSmall.setText(String.valueOf(Math.round(pathDistance) % 1000));
				} else {
					txtDistanceBig.setText("0");
					txtDistanceSmall.setText(String.valueOf(Math.round(pathDistance)));
				}

			} else {
				lblDistanceBigUnit.setText(R.string.unit_mile);
				lblDistanceSmallUnit.setText(R.string.unit_yard);

				// Imperial example: 2000 m is 2187.2266 yd, which rounds to 2187. That is at least
				// one mile, so the fields show 1 mile (2187 / 1760) and 427 yards (2187 % 1760).
				final float valueYards = (float) (pathDistance * 1.0936133d); // meters to yards
				if ((valueYards * 0.0005681818181818182) >= 1) {
					txtDistanceBig.setText(String.valueOf(Math.round(valueYards) / 1760)); // yards to miles
					txtDistanceSmall.setText(String.valueOf(Math.round(valueYards) % 1760)); // 1760 yards in a mile
				} else {
					txtDistanceBig.setText("0");
					txtDistanceSmall.setText(String.valueOf(Math.round(valueYards)));
				}
			}

			final InputFilter[] filterArray = new InputFilter[1];
			// The length limit matches the small unit's range: 3 digits for meters (up to 999) and
			// 4 for yards (up to 1759 after clamping).
			filterArray[0] = new InputFilter.LengthFilter((measure == 0) ? 3 : 4);
			txtDistanceSmall.setFilters(filterArray);

			// The watcher clamps the small field to below one big unit.
			final TextWatcher textWatcherMtYrd = createTextWatcher(measure);
			txtDistanceSmall.addTextChangedListener(textWatcherMtYrd);

			if (isEquipShown) {
				lblEquipment.setVisibility(View.VISIBLE);
				spnrEquip.setVisibility(View.VISIBLE);
				int i = 1;

				// Index 0 of both arrays is the "Default" entry with id -2. Equipment follows in
				// list order, so a spinner position maps directly to equipIds.
				final List<Equipment> equipments = tdTrainerProviderUtils.getAllEquipmentsByType(1);
				equipName = new String[equipments.size() + 1];
				equipIds = new int[equipments.size() + 1];

				equipName[0] = "Default";
				equipIds[0] = -2;

				for (final Equipment equipment : equipments) {
					equipName[i] = equipment.getName();
					equipIds[i] = (int) equipment.getId();
					++i;
				}

				adapterEquip = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, equipName);
				adapterEquip.setDropDownViewResource(R.layout.spnr_nationality_single_item);

				spnrEquip.setAdapter(adapterEquip);

				// With no equipment, the spinner shows only "Default", is disabled, and the choice
				// is preset to -2. Otherwise the listener records the id of each selection.
				if (equipments.size() > 0) {
					spnrEquip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int position, final long id) {
							chosenEquipmentConfiguration = equipIds[position];
						}
						@Override
						public void onNothingSelected(final AdapterView<?> arg0) {}
					});

				} else {
					spnrEquip.setEnabled(false);
					chosenEquipmentConfiguration = -2;
				}

			} else {
				lblEquipment.setVisibility(View.GONE);
				spnrEquip.setVisibility(View.GONE);
				chosenEquipmentConfiguration = -2;
			}

			builder.setTitle(R.string.set_target_distance);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					// Empty distance fields count as "0" and an empty threshold as 0. The target
					// is accepted only if some part is nonzero and an equipment choice exists. For
					// example, 12 km 346 m sends PathTarget "12/346" with PathType 2, then
					// finishes the host activity.
					String mtString = txtDistanceBig.getText().toString();
					String ydString = txtDistanceSmall.getText().toString();
					if (mtString.isEmpty()) mtString = "0";
					if (ydString.isEmpty()) ydString = "0";
					String stringValue = txtThreshold.getText().toString();
					float floatValue = (stringValue.isEmpty()) ? 0 : Float.parseFloat(stringValue);

					if (!mtString.equals("0") || !ydString.equals("0"))
						if (chosenEquipmentConfiguration != -1) {
							final Intent intent = new Intent(getActivity(), MainActivity.class);
							intent.putExtra("PathType", 2);
							intent.putExtra("PathId", pathId);
							intent.putExtra("PathTarget", mtString + "/" + ydString);
							intent.putExtra("PathSubTarget", floatValue);
							intent.putExtra("Equipment", chosenEquipmentConfiguration);
							getActivity().startActivity(intent);
							getActivity().finish();
							dialog.dismiss();
						}
				}
			});

			builder.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.dismiss();
				}
			});

			builder.setView(layout);
			return builder.create();
		}

		/**
		 * Saves exactly what passData supplied, apart from the activity and provider, which are
		 * fetched again on recreation.
		 */
		@Override
		public void onSaveInstanceState(final Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putLong("pathId", pathId);
			outState.putInt("userAccountLevel", userAccountLevel);
			outState.putFloat("pathDistance", pathDistance);
		}

		/**
		 * Must run before onCreateDialog, because the prefill, the account-level gate and the
		 * equipment lookup all read these fields.
		 */
		public void passData(final Long pathID, final int userAccountLevel,
				final Activity activity, final TDTrainerProviderUtils tdTrainerProviderUtils,
				final float distance) {
			this.pathId = pathID;
			this.userAccountLevel = userAccountLevel;
			this.activity = activity;
			this.tdTrainerProviderUtils = tdTrainerProviderUtils;
			this.pathDistance = distance;
		}

		/**
		 * Clamps the small field after each edit, to 999 in metric or 1759 in yards, and negatives
		 * to 0. Calling setText re-enters the watcher with an in-range value, which changes
		 * nothing, so the clamping stops after one pass.
		 */
		private TextWatcher createTextWatcher(final int measure) {

			final TextWatcher textWatcherMtYrd = new TextWatcher() {

				@Override
				public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				}

				@Override
				public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				}

				@Override
				public void afterTextChanged(final Editable s) {

					if (!s.toString().isEmpty()) {
						final int insertedValue = Integer.parseInt(s.toString());

						if (measure == 0) {
							if (insertedValue >= 1000)
								txtDistanceSmall.setText("999");
							else if (insertedValue < 0)
								txtDistanceSmall.setText("0");

						} else {
							if (insertedValue >= 1760)
								txtDistanceSmall.setText("1759");
							else if (insertedValue < 0)
								txtDistanceSmall.setText("0");
						}
					}
				}
			};

			return textWatcherMtYrd;
		}
	}

	/**
	 * Dialog for a time target in hours and minutes, with an optional threshold and the same
	 * equipment choice and state restore as the distance dialog.
	 */
	public static class TimePreference extends DialogFragment {

		private EditText txtHours, txtMinutes, txtThreshold;
		private TextView lblEquipment;
		private Spinner spnrEquip;
		private Activity activity;
		private TDTrainerProviderUtils tdTrainerProviderUtils;
		private CharSequence[] equipName;
		private ArrayAdapter<CharSequence> adapterEquip;
		private int[] equipIds;
		private int chosenEquipmentConfiguration = -1;
		private long pathId;
		private int userAccountLevel;
		/**
		 * The path's average time, formatted for prefilling the hour and minute fields.
		 */
		private long averageTime;


		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {

			// Recreated by the system, passData was not called: the values come from the saved
			// state.
			if (savedInstanceState != null) {
				passData(savedInstanceState.getLong("pathId"), savedInstanceState.getInt("userAccountLevel"),
						getActivity(), TDTrainerProviderUtils.Factory.get(getActivity()),
						savedInstanceState.getLong("averageTime"));
			}
			final LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.dialog_target_time, null);

			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			txtHours = (EditText) layout.findViewById(R.id.dTime_txtHours);
			txtMinutes = (EditText) layout.findViewById(R.id.dTime_txtMinutes);
			lblEquipment = (TextView) layout.findViewById(R.id.dTime_lblEquipChoice);
			spnrEquip = (Spinner) layout.findViewById(R.id.dTime_spnrEquip);
			txtThreshold = (EditText) layout.findViewById(R.id.dTime_txtThreshold);

			// Takes characters 0–1 as hours and 3–4 as minutes, so this relies on the formatted
			// text starting with two-digit hours, one separator and two-digit minutes.
			final String time = StringUtils.formatDurationTime(averageTime, 0);
			final String hourTime = time.substring(0, 2);
			final String minutesTime = time.substring(3, 5);

			txtHours.setText(hourTime);
			txtMinutes.setText(minutesTime);

			final boolean isEquipShown = userAccountLevel > 1;

			// false builds the hours watcher (clamped to 23) and true builds the minutes watcher
			// (clamped to 59).
			final TextWatcher textWatcherHou = createTextWatcher(false);
			final TextWatcher textWatcherMin = createTextWatcher(true);

			txtHours.addTextChangedListener(textWatcherHou);
			txtMinutes.addTextChangedListener(textWatcherMin);

			if (isEquipShown) {
				lblEquipment.setVisibility(View.VISIBLE);
				spnrEquip.setVisibility(View.VISIBLE);
				int i = 1;

				final List<Equipment> equipments = tdTrainerProviderUtils.getAllEquipmentsByType(1);
				equipName = new String[equipments.size() + 1];
				equipIds = new int[equipments.size() + 1];

				equipName[0] = "Default";
				equipIds[0] = -2;

				for (final Equipment equipment : equipments) {
					equipName[i] = equipment.getName();
					equipIds[i] = (int) equipment.getId();
					++i;
				}

				adapterEquip = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, equipName);
				adapterEquip.setDropDownViewResource(R.layout.spnr_nationality_single_item);

				spnrEquip.setAdapter(adapterEquip);

				if (equipments.size() > 0) {
					spnrEquip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int position, final long id) {
							chosenEquipmentConfiguration = equipIds[position];
						}
						@Override
						public void onNothingSelected(final AdapterView<?> arg0) {}
					});

				} else {
					spnrEquip.setEnabled(false);
					chosenEquipmentConfiguration = -2;
				}

			} else {
				lblEquipment.setVisibility(View.GONE);
				spnrEquip.setVisibility(View.GONE);
				chosenEquipmentConfiguration = -2;
			}

			builder.setTitle(R.string.set_target_time);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					// Empty fields count as 0. For example, 1 hour 30 minutes sends PathTarget
					// "1/30" with PathType 3. Nothing happens when both fields are 0 or no
					// equipment choice exists yet.
					String stringValue = txtHours.getText().toString();
					final int hou = (stringValue.isEmpty()) ? 0 : Integer.parseInt(stringValue);
					stringValue = txtMinutes.getText().toString();
					final int min = (stringValue.isEmpty()) ? 0 : Integer.parseInt(stringValue);
					stringValue = txtThreshold.getText().toString();
					final float threshold = (stringValue.isEmpty()) ? 0 : Float.parseFloat(stringValue);


					if (hou != 0 || min != 0)
						if (chosenEquipmentConfiguration != -1) {
							final Intent intent = new Intent(getActivity(), MainActivity.class);
							intent.putExtra("PathType", 3);
							intent.putExtra("PathId", pathId);
							intent.putExtra("PathTarget", hou + "/" + min);
							intent.putExtra("PathSubTarget", threshold);
							intent.putExtra("Equipment", chosenEquipmentConfiguration);
							getActivity().startActivity(intent);
							getActivity().finish();
						}
				}
			});

			builder.setView(layout);
			return builder.create();
		}

		/**
		 * Stores the passData values so a recreated dialog can be prefilled again.
		 */
		@Override
		public void onSaveInstanceState(final Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putLong("pathId", pathId);
			outState.putInt("userAccountLevel", userAccountLevel);
			outState.putLong("averageTime", averageTime);
		}

		public void passData(final Long pathID, final int userAccountLevel,
				final Activity activity, final TDTrainerProviderUtils tdTrainerProviderUtils, final long time) {
			this.pathId = pathID;
			this.userAccountLevel = userAccountLevel;
			this.activity = activity;
			this.tdTrainerProviderUtils = tdTrainerProviderUtils;
			this.averageTime = time;
		}

		/**
		 * Both watchers clamp after each edit. Because setText re-enters with an in-range value,
		 * the clamping stops after one pass.
		 */
		private TextWatcher createTextWatcher(final boolean isMinutes) {

			TextWatcher textWatcherHou;

			if (isMinutes) {
				textWatcherHou = new TextWatcher() {

					@Override
					public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
					}

					@Override
					public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
					}

					@Override
					public void afterTextChanged(final Editable s) {
						if (!s.toString().isEmpty()) {
							final int insertedValue = Integer.parseInt(s.toString());
							// Values above 59 become 59, and negatives become "00".
							if (insertedValue > 59)
								txtMinutes.setText("59");
							else if (insertedValue < 0)
								txtMinutes.setText("00");
						}
					}
				};

			} else {
				textWatcherHou = new TextWatcher() {

					@Override
					public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
					}

					@Override
					public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
					}

					@Override
					public void afterTextChanged(final Editable s) {
						if (!s.toString().isEmpty()) {
							final int insertedValue = Integer.parseInt(s.toString());
							// Values above 23 become 23, and negatives become "00".
							if (insertedValue > 23)
								txtHours.setText("23");
							else if (insertedValue < 0)
								txtHours.setText("00");
						}
					}
				};
			}

			return textWatcherHou;
		}
	}

	/**
	 * Dialog for a lap-count target on a circuit, with the same equipment choice and state restore
	 * as the other two dialogs but no prefill.
	 */
	public static class CircuitPreference extends DialogFragment {

		private EditText eTxtLapNumber;
		private TextView txtEquipment;
		private Spinner spnrEquip;
		private TDTrainerProviderUtils tdTrainerProviderUtils;
		private Activity activity;
		private CharSequence[] equipName;
		private ArrayAdapter<CharSequence> adapterEquip;
		private int[] equipIds;
		private int chosenEquipmentConfiguration = -1;
		private long pathId;
		private int userAccountLevel;


		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Recreated by the system, passData was not called: the values come from the saved
			// state.
			if (savedInstanceState != null) {
				passData(savedInstanceState.getLong("pathId"), savedInstanceState.getInt("userAccountLevel"),
						getActivity(), TDTrainerProviderUtils.Factory.get(getActivity()));
			}
			final LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.dialog_lap_number, null);

			eTxtLapNumber = (EditText) layout.findViewById(R.id.dCircuit_etxtLapNumber);
			txtEquipment = (TextView) layout.findViewById(R.id.dCircuit_lblEquipChoice);
			spnrEquip = (Spinner) layout.findViewById(R.id.dCircuit_spnrEquip);

			// Same gate as the other dialogs: equipment is shown only above account level 1, and
			// otherwise the default -2 is used.
			final boolean isEquipShown = userAccountLevel > 1;

			if (isEquipShown) {
				txtEquipment.setVisibility(View.VISIBLE);
				spnrEquip.setVisibility(View.VISIBLE);
				int i = 1;

				// Index 0 is the "Default" entry with id -2, followed by the equipment in list
				// order, so positions match equipIds.
				final List<Equipment> equipments = tdTrainerProviderUtils.getAllEquipmentsByType(1);
				equipName = new String[equipments.size() + 1];
				equipIds = new int[equipments.size() + 1];

				equipName[0] = "Default";
				equipIds[0] = -2;

				for (final Equipment equipment : equipments) {
					equipName[i] = equipment.getName();
					equipIds[i] = (int) equipment.getId();
					++i;
				}

				adapterEquip = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, equipName);
				adapterEquip.setDropDownViewResource(R.layout.spnr_nationality_single_item);

				spnrEquip.setAdapter(adapterEquip);

				if (equipments.size() > 0) {
					spnrEquip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int position, final long id) {
							chosenEquipmentConfiguration = equipIds[position];
						}
						@Override
						public void onNothingSelected(final AdapterView<?> arg0) {}
					});

				} else {
					spnrEquip.setEnabled(false);
					chosenEquipmentConfiguration = -2;
				}

			} else {
				txtEquipment.setVisibility(View.GONE);
				spnrEquip.setVisibility(View.GONE);
				chosenEquipmentConfiguration = -2;
			}

			builder.setTitle(R.string.lap_number_dialog_title);

			builder.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					// An empty field is treated as "0", which is rejected. An accepted count is
					// sent as-is in PathTarget with PathType 5, and only once an equipment choice
					// exists.
					final String sNumberLapsCircuit = (eTxtLapNumber.getText().toString().isEmpty()) ? "0" : eTxtLapNumber.getText().toString();
					if (!sNumberLapsCircuit.equals("0"))
						if (chosenEquipmentConfiguration != -1) {
							final Intent intent = new Intent(getActivity(), MainActivity.class);
							intent.putExtra("PathType", 5);
							intent.putExtra("PathId", pathId);
							intent.putExtra("PathTarget", sNumberLapsCircuit);
							intent.putExtra("Equipment", chosenEquipmentConfiguration);
							getActivity().startActivity(intent);
							getActivity().finish();
							dialog.dismiss();
						}
				}
			});

			builder.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.dismiss();
				}
			});

			builder.setView(layout);
			return builder.create();
		}

		/**
		 * Only the id and account level are saved, which is everything this dialog needs from
		 * passData.
		 */
		@Override
		public void onSaveInstanceState(final Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putLong("pathId", pathId);
			outState.putInt("userAccountLevel", userAccountLevel);
		}

		/**
		 * Must run before onCreateDialog, which reads the account level and the provider for the
		 * equipment list.
		 */
		public void passData(final Long pathID, final int userAccountLevel,
				final Activity activity, final TDTrainerProviderUtils tdTrainerProviderUtils) {
			this.pathId = pathID;
			this.userAccountLevel = userAccountLevel;
			this.activity = activity;
			this.tdTrainerProviderUtils = tdTrainerProviderUtils;
		}
	}
}
