/*
 * Runs the voting screen: it signs the player into Google Play Games, reads the current tallies
 * from leaderboards, and submits each vote as an incremented leaderboard score. After sign-in
 * succeeds, one request fetches the top score of the total leaderboard. For each index below
 * SurfaceViewPresiki.PRESIK_NUMBER, two more requests fetch that index's top score and whether the
 * current player has a score there. Results arrive asynchronously and are stored in the shared
 * public fields total_voices, presik_voices, presik_loaded, voted_id and load_state, and each
 * callback sets request_redraw. The surface view is given this activity through setParent.
 */
package org.lorrolio.ukrainianelections;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.DataBuffer;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.util.Locale;

public class MainActivity extends BaseGameActivity implements
        ActionBar.TabListener, View.OnClickListener {

    SectionsPagerAdapter mSectionsPagerAdapter;

    ViewPager mViewPager;
    
    SurfaceViewPresiki svp;
    
    /**
     * Grand total of votes, taken from the top raw score of the total leaderboard; vote
     * pre-increments it, so 41 becomes 42 and 42 is what gets submitted.
     */
    public long total_voices = 0;

    /**
     * Set whenever loaded or submitted counts change; nothing in this class ever clears it.
     */
    public boolean request_redraw = false;
    
    /**
     * Per-index vote counts, filled from each leaderboard's top score and pre-incremented by vote.
     */
    public long presik_voices[] = new long[SurfaceViewPresiki.PRESIK_NUMBER];
    
    /**
     * True once the top-score result for that index has arrived, even when the leaderboard was
     * empty.
     */
    public boolean presik_loaded[] = new boolean[SurfaceViewPresiki.PRESIK_NUMBER];

    /**
     * Index whose leaderboard holds a score for the signed-in player, or -1 if none was found; if
     * several do, the last result to arrive wins.
     */
    public int voted_id = -1;
    
    /**
     * Only the total-leaderboard callback in onSignInSucceeded changes this.
     */
    public int load_state = 0; //0 - not loaded, 1 - loaded ok, 2  - error
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    
        // Marks every index as not loaded until its leaderboard result arrives.
        for (int i=0; i < presik_loaded.length; i++) {
            presik_loaded[i] = false;
        }
        
        // Requests only the games client, and does so before super.onCreate so the base class's
        // setup sees the choice.
        setRequestedClients(BaseGameActivity.CLIENT_GAMES);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        for (int i = 0; i < SurfaceViewPresiki.PRESIK_NUMBER; i++) {
            presik_voices[i] = 0;
        }
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Both sign buttons route their clicks to onClick in this activity.
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.sign_out_button).setOnClickListener(this);
        SurfaceViewPresiki svp = findViewById(R.id.surfaceViewPresiki);
        svp.setParent(this);
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
        }
        // Loads a banner ad with a request built with no options.
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    
    /**
     * Records one vote for idx only when signed in. Both counters are incremented first and their
     * new values are submitted as scores, so each leaderboard's top score tracks the running
     * tally. idx must be a valid index into both LeaderboardID and presik_voices.
     */
    public void vote(int idx)
    {
    	if (isSignedIn()) {
    		Log.i("Ukr", "vote!");
    		// This same leaderboard ID is read back as the total in onSignInSucceeded.
    		Games.Leaderboards.submitScore(getApiClient(), "CgkI1fHTpOYWEAIQAQ", ++total_voices);
    		Games.Leaderboards.submitScore(getApiClient(), LeaderboardID[idx], ++presik_voices[idx]);
    		request_redraw = true;
    	} 
    	else {
    		Log.i("Ukr", "not signed in!");
    	}
    }

    /**
     * Leaderboard IDs by index, used both to submit and to load per-index scores; position i pairs
     * with presik_voices[i] and presik_loaded[i].
     */
    String LeaderboardID[] = {
    		"CgkI1fHTpOYWEAIQAg", "CgkI1fHTpOYWEAIQAw", "CgkI1fHTpOYWEAIQBA", "CgkI1fHTpOYWEAIQBQ",
    		"CgkI1fHTpOYWEAIQBg", "CgkI1fHTpOYWEAIQBw", "CgkI1fHTpOYWEAIQCA", "CgkI1fHTpOYWEAIQCQ",
    		"CgkI1fHTpOYWEAIQCg", "CgkI1fHTpOYWEAIQCw", "CgkI1fHTpOYWEAIQDA", "CgkI1fHTpOYWEAIQDQ",
    		"CgkI1fHTpOYWEAIQDg", "CgkI1fHTpOYWEAIQDw", "CgkI1fHTpOYWEAIQEA", "CgkI1fHTpOYWEAIQEQ",
    		"CgkI1fHTpOYWEAIQEg", "CgkI1fHTpOYWEAIQEw", "CgkI1fHTpOYWEAIQFA", "CgkI1fHTpOYWEAIQFQ", 
    		"CgkI1fHTpOYWEAIQFg", "CgkI1fHTpOYWEAIQFw", "CgkI1fHTpOYWEAIQGA"
    		};
    
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.sign_in_button) {
            Log.i("Ukr", "sign_in_button");
            // start the sign-in flow
            beginUserInitiatedSignIn();

        } else if (v.getId() == R.id.sign_out_button) {
            Log.i("Ukr", "sign_out_button");
            // sign out.
            signOut();
            // show sign-in button, hide the sign-out button
            findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            findViewById(R.id.sign_out_button).setVisibility(View.GONE);
        }
        else {
            Log.i("Ukr", "click in space");
        }
		
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * A placeholder fragment for one pager section.
     */
    @SuppressLint("ValidFragment")
	public static class PlaceholderFragment extends Fragment {
        /**
         * Set by the one-argument constructor; after the framework re-creates the fragment through
         * the no-argument constructor this is 0, and only the arguments bundle keeps the number.
         */
        int sectionNumber = 0;

        public PlaceholderFragment() { }
        public PlaceholderFragment(int secNum) {
        	sectionNumber = secNum;
        }
        
        /**
         * Passes the number both to the constructor and into the arguments bundle under
         * ARG_SECTION_NUMBER.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment(sectionNumber);
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        private static final String ARG_SECTION_NUMBER = "section_number";
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

    	public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Sections are numbered from 1, so page 0 gets section 1.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the device's default locale; positions other than 0 and
            // 1 get null.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.title_section2).toUpperCase(l);
            }
            return null;
        }
    }

	/**
	 * Any sign-in failure restores the sign-in button, and vote will then only log.
	 */
	@Override
	public void onSignInFailed() {
        // Sign in has failed. So show the user the sign-in button
        // and let them click it to retry or do something else.
        findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
        findViewById(R.id.sign_out_button).setVisibility(View.GONE);
        Log.i("Ukr", "Connection failed");
	}
	
	@Override
	public void onSignInSucceeded() {
        // hide the sign-in button, show the sign-out button
        findViewById(R.id.sign_in_button).setVisibility(View.GONE);
        findViewById(R.id.sign_out_button).setVisibility(View.VISIBLE);

        Log.i("Ukr", "Connected");
        
        // Asks for just the single top all-time public score and forces a reload rather than
        // cached data; that score's raw value becomes total_voices.
        Games.Leaderboards.loadTopScores(getApiClient(), "CgkI1fHTpOYWEAIQAQ", LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 1, true).setResultCallback(
                new ResultCallback<Leaderboards.LoadScoresResult>() {
                    @Override
                    public void onResult(Leaderboards.LoadScoresResult loadScoresResult) {
                	// On failure total_voices keeps its value and load_state becomes 2; an empty
                	// leaderboard still counts as loaded.
                	if (loadScoresResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                		DataBuffer<LeaderboardScore> scores = loadScoresResult.getScores();

                		if (scores.getCount() > 0) {
                			total_voices = scores.get(0).getRawScore();
                			Log.i("Ukr", "total voices: " + total_voices);                			
                		} else {
                			Log.i("Ukr", "no total voices");
                        }
                		scores.close();
                		load_state = 1;
                	}
                	else {
                		load_state = 2;
                		Log.i("Ukr", "status code " + loadScoresResult.getStatus().getStatusCode());
                	}
                	request_redraw = true;

                }
        });
        // Each index issues two independent requests, and their callbacks may arrive in any order.
        for (int i = 0; i < SurfaceViewPresiki.PRESIK_NUMBER; i++) {
        Games.Leaderboards.loadTopScores(getApiClient(), LeaderboardID[i], LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 1, true).setResultCallback(
                new MyResultCallback<Leaderboards.LoadScoresResult>(i) {
                    @Override
                    public void onResult(Leaderboards.LoadScoresResult loadScoresResult) {
                    	DataBuffer<LeaderboardScore> scores = loadScoresResult.getScores();
                		if (scores.getCount() > 0) {
                			// Only the top score is read, so presik_voices[id] keeps its earlier
                			// value when the leaderboard is empty.
                			presik_voices[id] = scores.get(0).getRawScore();
                		}
                		scores.close();
                		presik_loaded[id] = true;
                		request_redraw = true;
                    }
                });

        
            // A non-null player score means the player has submitted to this leaderboard, which is
            // taken as their vote.
            Games.Leaderboards.loadCurrentPlayerLeaderboardScore(getApiClient(), LeaderboardID[i], LeaderboardVariant.TIME_SPAN_ALL_TIME,
                    LeaderboardVariant.COLLECTION_PUBLIC).setResultCallback(new MyPlayerResultCallback<Leaderboards.LoadPlayerScoreResult>(i) {
                @Override
                public void onResult(Leaderboards.LoadPlayerScoreResult loadPlayerScoreResult) {
                    LeaderboardScore ls = loadPlayerScoreResult.getScore();
                    if (ls != null) {
                        Log.i("Ukr", "current player score for " + id + ": " + ls.getRawScore());
                        voted_id = id;
                        request_redraw = true;
                    }
                    else {
                        Log.i("Ukr", "current player score for " + id + " not found");
                    }
                }
            });
        }
        
	}
    /**
     * Carries the leaderboard index into an anonymous top-scores callback, because the loop
     * variable cannot be captured directly.
     */
    public abstract class MyResultCallback<T> implements ResultCallback<Leaderboards.LoadScoresResult> {

	    int id;

	    public MyResultCallback(int id) {
	        this.id = id;
	    }
	}
    /**
     * The same index-carrying base class, used for the player-score callbacks.
     */
    public abstract class MyPlayerResultCallback<T> implements ResultCallback<Leaderboards.LoadPlayerScoreResult> {

        int id;

        public MyPlayerResultCallback(int id) {
            this.id = id;
        }
    }

}
