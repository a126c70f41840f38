package ch.bribedex.sphcycling.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.bribedex.sphcycling.R;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Tour page shown by TourActivity's pager: a title and a text.
 */
public class TourTrackActivityFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tour_track_activity, container, false);
	}
}
