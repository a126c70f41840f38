/*
 * Shows a nine-page swipeable tour: a ViewPager backed by a FragmentPagerAdapter builds one tour
 * fragment for each page index named by the FRAGMENT_TOUR_* constants. Leaving by the back key or
 * by any action bar item, including the home-up arrow, starts SplashActivity again and finishes
 * this activity, because the splash finished itself when it opened the tour.
 */
package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.fragment.TourConconiFragment;
import ch.bribedex.sphcycling.fragment.TourIntroductionFragment;
import ch.bribedex.sphcycling.fragment.TourMaderFragment;
import ch.bribedex.sphcycling.fragment.TourRealTimeShareFragment;
import ch.bribedex.sphcycling.fragment.TourSharePathFragment;
import ch.bribedex.sphcycling.fragment.TourSyncFragment;
import ch.bribedex.sphcycling.fragment.TourTrackActivityFragment;
import ch.bribedex.sphcycling.fragment.TourTrainPowerFragment;
import ch.bribedex.sphcycling.fragment.TourTrainingTableFragment;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class TourActivity extends SherlockFragmentActivity {


	/**
	 * Must match the switch cases in getItem, indices 0 to 8; a page index with no case would get
	 * a null fragment.
	 */
	private static final int FRAGMENTS_COUNT = 9;
	private static final int FRAGMENT_TOUR_APPLICATION_INTRO = 0;
	private static final int FRAGMENT_TOUR_TRACK_YOUR_ACTIVITY = 1;
	private static final int FRAGMENT_TOUR_TRAIN_POWER = 2;
	private static final int FRAGMENT_TOUR_REAL_TIME_TRAINER = 3;
	private static final int FRAGMENT_TOUR_CONCONI = 4;
	private static final int FRAGMENT_TOUR_MADER = 5;
	private static final int FRAGMENT_TOUR_TRAINING_TABLE = 6;
	private static final int FRAGMENT_TOUR_SYNC = 7;
	private static final int FRAGMENT_TOUR_SHARE_SESSION_AND_PATH = 8;
	private Activity activity;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour);
        
        // Kept so onOptionsItemSelected and onBackPressed can start the splash from this activity.
        activity =this;
        
        // Enable back on title bar
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // FragmentPagerAdapter keeps the fragments it has created in the fragment manager and
        // calls getItem only for a page whose fragment is not there yet.
        FragmentPagerAdapter adapter = new TestActivityAdapter(getSupportFragmentManager());
    	ViewPager pager = (ViewPager)findViewById(R.id.activity_tour_pager);
    	pager.setAdapter(adapter);
    	
    }    

    class TestActivityAdapter extends FragmentPagerAdapter {
        public TestActivityAdapter(FragmentManager fm){
            super(fm);
        }

        /**
         * Called with positions 0 to getCount() minus 1; each call builds a new fragment for that
         * page.
         */
        @Override
        public Fragment getItem(int position) {
            SherlockFragment fragment;

            switch(position)
            {
                case FRAGMENT_TOUR_APPLICATION_INTRO:
                    fragment = new TourIntroductionFragment();
                    break;
                case FRAGMENT_TOUR_TRACK_YOUR_ACTIVITY:
                    fragment = new TourTrackActivityFragment();
                    break;
                case FRAGMENT_TOUR_TRAIN_POWER:
                    fragment = new TourTrainPowerFragment();
                    break;
                case FRAGMENT_TOUR_REAL_TIME_TRAINER:
                    fragment = new TourRealTimeShareFragment();
                    break;
                case FRAGMENT_TOUR_CONCONI:
                    fragment = new TourConconiFragment();
                    break;
                case FRAGMENT_TOUR_MADER:
                    fragment = new TourMaderFragment();
                    break;
                case FRAGMENT_TOUR_TRAINING_TABLE:
                    fragment = new TourTrainingTableFragment();
                    break;
                case FRAGMENT_TOUR_SYNC:
                    fragment = new TourSyncFragment();
                    break;
                case FRAGMENT_TOUR_SHARE_SESSION_AND_PATH:
                    fragment = new TourSharePathFragment();
                    break;
                default:
                    // Never reached for positions below FRAGMENTS_COUNT.
                    fragment=null;
            } 
            return fragment;
        }

        @Override
        public int getCount() {
            return FRAGMENTS_COUNT;
        }
        
    }    
    
    
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

	    // Inflate the menu; this adds items to the action bar if it is present.
	    getSupportMenuInflater().inflate(R.menu.tour, menu);

	    return true;
	}
    
	/**
	 * Every item, the home-up arrow included, leads back to the splash.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        // Torna alla Splash Screen
        Intent intent = new Intent(activity, SplashActivity.class);
        activity.startActivity(intent);
        activity.finish();
	    // Returns false even though it has already navigated.
	    return false;
	}
    
    
	/**
	 * super is not called, so the default finish does not run; the splash is started first, then
	 * this activity finishes.
	 */
	@Override
	public void onBackPressed() {
		
					// Torna alla Splash Screen
			        Intent intent = new Intent(activity, SplashActivity.class);
			        activity.startActivity(intent);
			        activity.finish();

				
	}  
  

}
