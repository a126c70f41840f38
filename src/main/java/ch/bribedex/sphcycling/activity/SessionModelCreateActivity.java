package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.SessionModel;
import ch.bribedex.sphcycling.content.SessionModelSubsession;
import ch.bribedex.sphcycling.content.SubsessionModel;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Creates or edits a session model: its name and its ordered subsessions, with the total
 * duration and the count kept up to date.
 * <p>
 * "DestinationActivity": "CreateSessionModel"/"CreateSessionModelAM" create one (the name typed
 * so far travels as "SessionName"), "EditSessionModel"/"EditSessionModelAM" edit the model
 * "SessionId". The AM variants come from AllModelsActivity and return there, the others return
 * to the session models list. "SubId" is -1, or a subsession model picked in the subsession list,
 * which is appended. SubsessionModelActivity and MultiListActivity are opened with
 * "SourceActivity" "SessionModelCreate" (and "SessionName") or "SessionModelEdit" (and
 * "SessionId"), and send those back. "FoodBefore"/"FoodAfter" (sent empty on creation) are not
 * read: a session model keeps no such field.
 * <p>
 * While a model is created its subsessions are stored unlinked (session model
 * NO_SESSION_MODEL); saving links them, leaving deletes them. While a model is edited, appended
 * subsessions are flagged adding and removed ones removing: saving deletes the removed ones and
 * keeps the added ones, leaving does the opposite.
 */
public class SessionModelCreateActivity extends SherlockFragmentActivity {

	private Activity activity;
	private TDTrainerProviderUtils tdTrainerProviderUtils;

	private boolean isEdit;
	private boolean isFromAllModels;
	private long sessionModelId = SessionModel.NO_SESSION_MODEL;

	private EditText txtName;
	private TextView lblDuration;
	private TextView lblCount;
	private ListView listSubsessions;

	private List<SessionModelSubsession> subsessions = new ArrayList<SessionModelSubsession>();
	/** The subsessions shown and those being removed, numbered together (a move stores them all). */
	private List<SessionModelSubsession> allSubsessions = new ArrayList<SessionModelSubsession>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_model_create);

		activity = this;
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		txtName = (EditText) findViewById(R.id.aSessionModelCreate_etxtName);
		lblDuration = (TextView) findViewById(R.id.aSessionModelCreate_lblDuration);
		lblCount = (TextView) findViewById(R.id.aSessionModelCreate_lblCount);
		listSubsessions = (ListView) findViewById(R.id.aSessionModelCreate_listSubsessions);
		listSubsessions.setEmptyView(findViewById(R.id.aSessionModelCreate_lblEmpty));

		Bundle extras = getIntent().getExtras();
		String destination = extras.getString("DestinationActivity");
		isEdit = destination.startsWith("Edit");
		isFromAllModels = destination.endsWith("AM");

		if (isEdit) {
			getSupportActionBar().setTitle(R.string.title_activity_session_model_edit);
			sessionModelId = extras.getLong("SessionId");
			txtName.setText(tdTrainerProviderUtils.getSessionModel(sessionModelId).getName());
		} else {
			getSupportActionBar().setTitle(R.string.title_activity_session_model_create);
			String name = extras.getString("SessionName");
			txtName.setText(name == null ? "" : name);
		}

		long subId = extras.getLong("SubId", -1);
		// Only on the first creation: a recreated screen has appended it already.
		if (subId != -1 && savedInstanceState == null) {
			appendSubsessionModel(subId);
		}

		listSubsessions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showSubsessionActions(position);
			}
		});

		loadSubsessions();
	}

	/**
	 * Appends a copy of the subsession model at the end of the session model.
	 */
	private void appendSubsessionModel(long subId) {
		SubsessionModel subsessionModel = tdTrainerProviderUtils.getSubsessionModel(subId);

		SessionModelSubsession sessionModelSub = new SessionModelSubsession();
		sessionModelSub.setSessionModelId(sessionModelId);
		sessionModelSub.setSubsessionModelId(subId);
		sessionModelSub.setName(subsessionModel.getName());
		sessionModelSub.setDescription(subsessionModel.getDescription());
		sessionModelSub.setSubsessionType(subsessionModel.getSubsessionType());
		sessionModelSub.setSubsessionValueMin(subsessionModel.getSubsessionValueMin());
		sessionModelSub.setSubsessionValueMax(subsessionModel.getSubsessionValueMax());
		sessionModelSub.setSubsessionValueBisMin(subsessionModel.getSubsessionValueBisMin());
		sessionModelSub.setSubsessionValueBisMax(subsessionModel.getSubsessionValueBisMax());
		sessionModelSub.setDuration(subsessionModel.getDuration());
		sessionModelSub.setPosition(Integer.MAX_VALUE);
		sessionModelSub.setAdding(isEdit ? SessionModelSubsession.JUST_ADDED : SessionModelSubsession.NOT_JUST_ADDED);
		sessionModelSub.setSynctime(-1);
		tdTrainerProviderUtils.insertSessionModelSubsession(sessionModelSub);
	}

	/**
	 * Reads the subsessions, in order, and numbers them 1..n (stored on Save or a move), those being
	 * removed too, so that Back brings them back in their places; it shows the others. Position 0
	 * (a subsession created in SubsessionModelActivity) counts as not placed yet: it goes last.
	 */
	private void loadSubsessions() {
		allSubsessions = tdTrainerProviderUtils.getSessionModelSubsessions(sessionModelId);
		Collections.sort(allSubsessions, new Comparator<SessionModelSubsession>() {
			@Override
			public int compare(SessionModelSubsession a, SessionModelSubsession b) {
				long pa = a.getPosition() == 0 ? Integer.MAX_VALUE : a.getPosition();
				long pb = b.getPosition() == 0 ? Integer.MAX_VALUE : b.getPosition();
				if (pa != pb) return pa < pb ? -1 : 1;
				return a.getId() < b.getId() ? -1 : (a.getId() == b.getId() ? 0 : 1);
			}
		});

		subsessions = new ArrayList<SessionModelSubsession>();
		int duration = 0;
		for (int i = 0; i < allSubsessions.size(); i++) {
			SessionModelSubsession sub = allSubsessions.get(i);
			sub.setPosition(i + 1);
			if (sub.getRemoving() != SessionModelSubsession.JUST_REMOVED) {
				subsessions.add(sub);
				duration += sub.getDuration();
			}
		}

		lblDuration.setText(getString(R.string.session_model_duration, StringUtils.formatCronoTime(duration)));
		lblCount.setText(getString(R.string.session_model_count, subsessions.size()));
		listSubsessions.setAdapter(new SubsessionsAdapter());
	}

	private void showSubsessionActions(final int position) {
		CharSequence[] actions = {
				getString(R.string.session_model_action_edit),
				getString(R.string.session_model_action_move_up),
				getString(R.string.session_model_action_move_down),
				getString(R.string.various_delete) };
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(subsessions.get(position).getName());
		builder.setItems(actions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Intent intent = newSubsessionIntent(SubsessionModelActivity.class);
					intent.putExtra("DestinationActivity", "Edit");
					intent.putExtra("SubId", subsessions.get(position).getId());
					activity.startActivity(intent);
					activity.finish();
					break;
				case 1:
					moveSubsession(position, position - 1);
					break;
				case 2:
					moveSubsession(position, position + 1);
					break;
				default:
					removeSubsession(position);
					break;
				}
			}
		});
		builder.show();
	}

	/**
	 * Swaps two neighbours. The order is stored at once; for a model being edited the model is
	 * marked for the next sync too.
	 */
	private void moveSubsession(int from, int to) {
		if (to < 0 || to >= subsessions.size()) {
			return;
		}
		SessionModelSubsession a = subsessions.get(from);
		SessionModelSubsession b = subsessions.get(to);
		int positionA = a.getPosition();
		a.setPosition(b.getPosition());
		b.setPosition(positionA);
		for (SessionModelSubsession sub : allSubsessions) {
			tdTrainerProviderUtils.updateSessionModelSubsession(sub);
		}

		if (isEdit) {
			SessionModel sessionModel = tdTrainerProviderUtils.getSessionModel(sessionModelId);
			sessionModel.setSynctime(-1);
			tdTrainerProviderUtils.updateSessionModel(sessionModel);
		}
		loadSubsessions();
	}

	private void removeSubsession(int position) {
		SessionModelSubsession sub = tdTrainerProviderUtils.getSessionModelSubsession(subsessions.get(position).getId());
		if (isEdit && sub.getAdding() != SessionModelSubsession.JUST_ADDED) {
			sub.setRemoving(SessionModelSubsession.JUST_REMOVED);
			tdTrainerProviderUtils.updateSessionModelSubsession(sub);
		} else {
			tdTrainerProviderUtils.deleteSessionModelSubsession(sub.getId());
		}
		loadSubsessions();
	}

	/**
	 * Intent to a screen that comes back here, with what it must send back.
	 */
	private Intent newSubsessionIntent(Class<?> target) {
		Intent intent = new Intent(activity, target);
		if (isEdit) {
			intent.putExtra("SourceActivity", "SessionModelEdit");
			intent.putExtra("SessionId", sessionModelId);
		} else {
			intent.putExtra("SourceActivity", "SessionModelCreate");
			intent.putExtra("SessionName", txtName.getText().toString());
		}
		return intent;
	}

	/** Adds a subsession picked among the subsession models. */
	public void onClick_addFromModels(View v) {
		Intent intent = newSubsessionIntent(MultiListActivity.class);
		intent.putExtra("DestinationActivity", "Subsession");
		activity.startActivity(intent);
		activity.finish();
	}

	/** Adds a new subsession, made in SubsessionModelActivity (also stored as a subsession model). */
	public void onClick_newSubsession(View v) {
		Intent intent = newSubsessionIntent(SubsessionModelActivity.class);
		intent.putExtra("DestinationActivity", "Create");
		intent.putExtra("SubId", -1L);
		activity.startActivity(intent);
		activity.finish();
	}

	public void onClick_save(View v) {
		String name = txtName.getText().toString().replaceAll("\r\n|\r|\n", " ").trim();
		if (name.isEmpty() || subsessions.isEmpty()) {
			Toast.makeText(activity, R.string.various_incomplete_entry, Toast.LENGTH_SHORT).show();
			return;
		}

		SessionModel sessionModel;
		if (isEdit) {
			sessionModel = tdTrainerProviderUtils.getSessionModel(sessionModelId);
			if (!sessionModel.getName().equals(name) && tdTrainerProviderUtils.checkSessionModelNameForDuplicates(name)) {
				Toast.makeText(activity, R.string.various_duplicated_entry, Toast.LENGTH_SHORT).show();
				return;
			}
			for (SessionModelSubsession removed : tdTrainerProviderUtils.getSessionModelSubsessionsJustRemoved(sessionModelId)) {
				tdTrainerProviderUtils.deleteSessionModelSubsession(removed.getId());
			}
		} else {
			if (tdTrainerProviderUtils.checkSessionModelNameForDuplicates(name)) {
				Toast.makeText(activity, R.string.various_duplicated_entry, Toast.LENGTH_SHORT).show();
				return;
			}
			// A new model: no remote id, not synced yet
			sessionModel = new SessionModel();
			sessionModel.setDataIns(SystemUtils.getCurrentTimeSecs());
			Uri uri = tdTrainerProviderUtils.insertSessionModel(sessionModel);
			sessionModelId = Long.parseLong(uri.getLastPathSegment());
			sessionModel.setId(sessionModelId);
		}

		int duration = 0;
		for (SessionModelSubsession sub : subsessions) {
			sub.setSessionModelId(sessionModelId);
			sub.setAdding(SessionModelSubsession.NOT_JUST_ADDED);
			tdTrainerProviderUtils.updateSessionModelSubsession(sub);
			duration += sub.getDuration();
		}

		sessionModel.setName(name);
		sessionModel.setDuration(duration);
		sessionModel.setSubsessionsCount(subsessions.size());
		sessionModel.setFirstId(subsessions.get(0).getId());
		sessionModel.setLastId(subsessions.get(subsessions.size() - 1).getId());
		sessionModel.setSynctime(-1);
		tdTrainerProviderUtils.updateSessionModel(sessionModel);

		Toast.makeText(activity, isEdit ? R.string.toast_session_model_modified : R.string.toast_session_model_created, Toast.LENGTH_SHORT).show();
		backActivity();
	}

	/**
	 * Leaving without saving undoes what was not saved.
	 */
	private void discardChanges() {
		if (isEdit) {
			for (SessionModelSubsession added : tdTrainerProviderUtils.getSessionModelSubsessionsJustAdded(sessionModelId)) {
				tdTrainerProviderUtils.deleteSessionModelSubsession(added.getId());
			}
			for (SessionModelSubsession removed : tdTrainerProviderUtils.getSessionModelSubsessionsJustRemoved(sessionModelId)) {
				removed.setRemoving(SessionModelSubsession.NOT_JUST_REMOVED);
				tdTrainerProviderUtils.updateSessionModelSubsession(removed);
			}
		} else {
			tdTrainerProviderUtils.deleteUnlinkedSessionModelSubsessions();
		}
		backActivity();
	}

	private void backActivity() {
		Intent intent;
		if (isFromAllModels) {
			intent = new Intent(activity, AllModelsActivity.class);
		} else {
			intent = new Intent(activity, MultiListActivity.class);
			intent.putExtra("DestinationActivity", "SessionModels");
			intent.putExtra("SourceActivity", "Main");
		}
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
		if (item.getItemId() == android.R.id.home) {
			discardChanges();
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		discardChanges();
	}

	private class SubsessionsAdapter extends ArrayAdapter<SessionModelSubsession> {

		SubsessionsAdapter() {
			super(activity, R.layout.row_session_model_subsession_list, subsessions);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(activity).inflate(R.layout.row_session_model_subsession_list, parent, false);
			}
			SessionModelSubsession sub = getItem(position);

			((TextView) v.findViewById(R.id.rSessionModelSubsList_txtName)).setText(sub.getName());
			((TextView) v.findViewById(R.id.rSessionModelSubsList_txtTime)).setText(StringUtils.formatCronoTime(sub.getDuration()));

			TextView tvMin = (TextView) v.findViewById(R.id.rSessionModelSubsList_txtValMin);
			TextView tvMax = (TextView) v.findViewById(R.id.rSessionModelSubsList_txtValMax);
			// Heart rate (1) and power (2) subsessions show their range; pauses and free ones none.
			if (sub.getSubsessionType() == 1) {
				tvMin.setText(StringUtils.formatHeartrate(activity, sub.getSubsessionValueMin(), false));
				tvMax.setText(StringUtils.formatHeartrate(activity, sub.getSubsessionValueMax(), true));
			} else if (sub.getSubsessionType() == 2) {
				tvMin.setText(StringUtils.formatPower(activity, sub.getSubsessionValueMin(), false));
				tvMax.setText(StringUtils.formatPower(activity, sub.getSubsessionValueMax(), true));
			} else {
				tvMin.setText("");
				tvMax.setText("");
			}

			// The "#slpcom" suffix of a description is not shown, as in the other lists.
			String description = sub.getDescription();
			if (description.contains("#slpcom")) {
				description = description.substring(0, description.indexOf("#slpcom"));
			}
			((TextView) v.findViewById(R.id.rSessionModelSubsList_txtDescription)).setText(description.equals("-") ? "" : description);
			return v;
		}
	}
}
