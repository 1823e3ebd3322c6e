/*
 * Settings screen that starts or stops a date notification and lets the user pick its day colour,
 * month colour, month format and date format. Every choice lives in a field, is saved to private
 * SharedPreferences by saveState, and is acted on by starting or stopping through a fresh
 * FullDateStatusBarChanged, which starts FullDateStatusBarService and arms an alarm for the next
 * midnight. The flag isServiceSavedToRun decides whether a change starts the service for the first
 * time or stops and restarts the running one, and setControls turns it into which buttons are
 * enabled. startService and stopService take a restart flag: true leaves the saved flags alone,
 * false records the new running state, refreshes the controls and saves. A banner and one
 * interstitial are loaded in onCreate, and the interstitial is shown at the first later user
 * action that calls displayInterstitial.
 */
package com.alsadex.fulldatestatusbar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;


public class FullDateStatusBar extends Activity {
	public static final boolean IS_SAMSUNG = false;
	public static final boolean IS_AMAZON = false;
		
	/**
	 * Null until a load succeeds, and set back to null on show, dismissal, show failure or load
	 * failure, so a non-null value means an ad ready to show.
	 */
	private InterstitialAd interstitialAd;
	private static final String test_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    private AdView mAdView1;
    
	public static final String PUBLISHER_SEARCH_GOOGLE_PRO = "market://details?id=com.alsadex.fulldatestatusbarpro";
	public static final String PUBLISHER_SEARCH_GOOGLE_PRO_HTTP = "https://play.google.com/store/apps/details?id=com.alsadex.fulldatestatusbarpro";
	public static final String PUBLISHER_SEARCH_SAMSUNG_DATE_PRO = "samsungapps://ProductDetail/com.alsadex.fulldatestatusbarpro";
	public static final String PUBLISHER_SEARCH_SAMSUNG_COUNTDOWN_APP = "samsungapps://ProductDetail/com.alsadex.countdownstatusbar";
	public static final String PUBLISHER_SEARCH_AMAZON_DATESTATUSBAR = "http://www.amazon.com/gp/mas/dl/android?p=com.alsadex.fulldatestatusbarpro";
	public static final String PUBLISHER_SEARCH_AMAZON = "http://www.amazon.com/gp/mas/dl/android?p=com.alsadex.fulldatestatusbar&showAll=1";
	public static final String PUBLISHER_SEARCH_GOOGLE = "market://search?q=pub:Example Publisher";
	public static final String PUBLISHER_SEARCH_GOOGLE_HTTP = "https://play.google.com/store/apps/developer?id=Example+Publisher";
	
    /**
     * Static, so shared by every instance of the activity; onCreate sets both back to the Google
     * Play values each time it runs.
     */
    static String ourAppsLink = PUBLISHER_SEARCH_GOOGLE;
    static String proLink = PUBLISHER_SEARCH_GOOGLE_PRO;
    
    public static final String SERVICE_RUNNING = "serviceRunning";     
    public static final String START_BOOT = "startOnBoot";
    /**
     * intMonthFormat equal to NO_MONTH (0) makes setControls disable the month colour and date
     * format spinners.
     */
    public static final int NO_MONTH=0;
    public static final int MONTH_DAY=1;

    public static final String DAY_COLOUR="intDayTextColour";
    public static final String MONTH_COLOUR="intMonthTextColour";
    public static final String MONTH_FORMAT = "intMonthFormat";
    public static final String DATE_FORMAT = "intDateFormat";
    public static final String MAX_PRIOITY = "maxpriority";
    
    
    /**
     * These values are spinner positions, stored as they are, so each one must match the order of
     * entries in the matching string array resource.
     */
    public static final int WHITE_DAY = 0;
    public static final int GREEN_DAY = 1;
    public static final int WHITE_MONTH = 0;
    public static final int GREEN_MONTH = 1;
    
    public static final int DAY_MONTH = 0;
    public static final int MM_MONTH = 1;
    public static final int MMM_MONTH = 2;
    
    
public static final String PREFS_NAME="com.alsadex.fulldatestatusbar";
    
    /**
     * These fields mirror the stored preferences; onCreate replaces these initial values with the
     * stored ones, using its own defaults for missing keys.
     */
    boolean isServiceSavedToRun=false;
    boolean isStartOnBoot=false;
    public int intDayColour=WHITE_DAY;
    public int intMonthColour=WHITE_MONTH;
    public int intMonthFormat=MMM_MONTH;
    public int intDateFormat=DAY_MONTH;
    boolean isMaxPriority=true;
    boolean hasAdShown=false;
    
    SharedPreferences settings;
    
		@Override
        public void onCreate(Bundle savedInstanceState) {
			
            super.onCreate(savedInstanceState);
            setContentView(R.layout.date_status_bar_notification);
         // Ask for notification permission if needed
         	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         	if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
         	!= PackageManager.PERMISSION_GRANTED) {
         	ActivityCompat.requestPermissions(this,
         	new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);
         	}
         	}
                        
         // Initialize the Google Mobile Ads SDK
         	MobileAds.initialize(this, new OnInitializationCompleteListener() {
         	@Override
         	public void onInitializationComplete(InitializationStatus status) {}
         	});
    		mAdView1 = findViewById(R.id.adView1);

    		AdRequest adRequest = new AdRequest.Builder()
    				.build();
    		// Start loading the ad in the background.
    		
    		mAdView1.loadAd(adRequest);
    		// This is the only call to loadAd, so at most one interstitial is loaded per onCreate.
    		loadAd();
               
                  	String[] arrDayIcons = getResources().getStringArray(R.array.day_colour_icons);
                  	String[] arrMonthIcons = getResources().getStringArray(R.array.month_colour_icons);
                  	String[] arrMonthFormat = getResources().getStringArray(R.array.month_format_icons);
                  	String[] arrDateFormat = getResources().getStringArray(R.array.date_format);
                     
            proLink = PUBLISHER_SEARCH_GOOGLE_PRO;
            ourAppsLink = PUBLISHER_SEARCH_GOOGLE;

            // Restore preferences
            settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // With no stored values, for example on first launch, the service counts as stopped,
            // start on boot is off, both colours are position 0, the month format is MM_MONTH (1)
            // and priority is on.
            isServiceSavedToRun =  settings.getBoolean(SERVICE_RUNNING, false);
            isStartOnBoot = settings.getBoolean(START_BOOT, false);
            intDayColour = settings.getInt(DAY_COLOUR, WHITE_DAY);
            intMonthColour = settings.getInt(MONTH_COLOUR, WHITE_MONTH);
            intMonthFormat = settings.getInt(MONTH_FORMAT, MM_MONTH);
            intDateFormat = settings.getInt(DATE_FORMAT, DAY_MONTH);
            isMaxPriority = settings.getBoolean(MAX_PRIOITY, true);

            CheckBox chkPriority = findViewById(R.id.chkPriority);
            // The stored state is set before the listener is attached, so restoring it does not
            // run maxPriorityChanged and restart the service.
            chkPriority.setChecked(isMaxPriority);
            chkPriority.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {   

            @Override 
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	isMaxPriority=isChecked;
            	maxPriorityChanged();     

            } 
            });
            
            // On releases below API 16 the priority checkbox is removed from the layout and its
            // stored value is never changed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            chkPriority.setVisibility(View.GONE);
            }
            
            CheckBox chkStartOnBoot = findViewById(R.id.chkStartOnBoot);
            // As with the priority box, setChecked runs before the listener exists so the restore
            // does not save or try to show an ad.
            chkStartOnBoot.setChecked(isStartOnBoot);
            chkStartOnBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {   

            @Override 
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	isStartOnBoot=isChecked;
                saveState();
                displayInterstitial();
            } 
            });
            
            Spinner sp5 = this.findViewById(R.id.spFormat);

    		ArrayAdapter arrayAdapter5 = new ArrayAdapter<String>(this,
        		    android.R.layout.simple_spinner_item, arrDateFormat);
    		arrayAdapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		sp5.setAdapter(arrayAdapter5);
            // Passing false skips the selection animation; intDateFormat is used directly as an
            // index into arrDateFormat.
            sp5.setSelection(intDateFormat,false);
            
            sp5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                     public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                        // The guard only avoids assigning an equal value; saveState and
                        // iconChanged still run on every selection, including a reselect of the
                        // same position.
                        if(intDateFormat != position){
                        	intDateFormat=position;
                        }
                        saveState();
                        iconChanged();
                        // Of the four spinners, only the date format spinner tries to show the
                        // interstitial.
                        displayInterstitial();
                     }

                     public void onNothingSelected(AdapterView<?> arg0) {}
                  }); 

            
            Spinner sp1 = this.findViewById(R.id.spDaySelectIcon);

    		ArrayAdapter arrayAdapter1 = new ArrayAdapter<String>(this,
        		    android.R.layout.simple_spinner_item, arrDayIcons);
    		arrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		sp1.setAdapter(arrayAdapter1);
            sp1.setSelection(intDayColour,false);
            
            sp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                     public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                        if(intDayColour != position){
                        	intDayColour=position;
                        }
                        saveState();
                        iconChanged();
                     }

                     public void onNothingSelected(AdapterView<?> arg0) {}
                  }); 
            

    		
    		
    		Spinner sp3 = this.findViewById(R.id.spMonthFormatSelectIcon);

    		ArrayAdapter arrayAdapter3 = new ArrayAdapter<String>(this,
        		    android.R.layout.simple_spinner_item, arrMonthFormat);
    		arrayAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		sp3.setAdapter(arrayAdapter3);
            sp3.setSelection(intMonthFormat,false);
            
            sp3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                     public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                        if(intMonthFormat != position){
                        	intMonthFormat=position;
                        }
                        saveState();
                        iconChanged();
                     }

                     public void onNothingSelected(AdapterView<?> arg0) {}
                  }); 
            
            
            
            
            Spinner sp2 = this.findViewById(R.id.spMonthSelectIcon);

    		ArrayAdapter arrayAdapter2 = new ArrayAdapter<String>(this,
        		    android.R.layout.simple_spinner_item, arrMonthIcons);
    		arrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		sp2.setAdapter(arrayAdapter2);
            sp2.setSelection(intMonthColour,false);
            
            sp2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                     public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                        if(intMonthColour != position){
                        	intMonthColour=position;
                        }
                        saveState();
                        iconChanged();
                     }

                     public void onNothingSelected(AdapterView<?> arg0) {}
                  }); 
            
            findViewById(R.id.notifyStart).setOnClickListener(mStartListener);
            findViewById(R.id.notifyStop).setOnClickListener(mStopListener);
            
            ExternalButtonManager buttons = new ExternalButtonManager(this);
            buttons.setupAllButtons();
            // A saved running state is reapplied with restart set, so the service is stopped,
            // started and the midnight alarm re-armed without rewriting the saved flags.
            if (isServiceSavedToRun == true)
            {
            	boolean isRestart=true;
            	stopService(isRestart);
            	startService(isRestart);
            	
            	
            }
            
            // Runs after every restore so the buttons, checkbox and spinners match the loaded
            // state.
            setControls(); 
            
    }
        
        /**
         * Saves first so the stored priority matches the field before the service is touched; if
         * the service was stopped, changing the box starts it and marks it running.
         */
        public void maxPriorityChanged()
        {
        	
        	saveState();
        	
        	boolean restart = true;
        	if (isServiceSavedToRun == false)
        	{
        		startService(false);
        	}
        	else
        	{
        		stopService(restart);
            	startService(restart);
        	}
        	
        }
        
        /**
         * Shows only once an ad has loaded. The field is cleared as soon as the ad is shown, as a
         * second call may follow before the callbacks report the dismissal, and loadAd runs only
         * from onCreate, so no further interstitial appears until onCreate runs again.
         */
        public void displayInterstitial() {
            if (interstitialAd != null) {
                interstitialAd.show(this);
                interstitialAd = null;
                hasAdShown=true;
            }
        }
        
        public void loadAd() {
            // Load an interstitial ad asynchronously
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(this, AD_UNIT_ID, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    // The full screen callback is attached as soon as the ad arrives, before
                    // displayInterstitial can show it, so dismissal and show failure always clear
                    // the field.
                    FullDateStatusBar.this.interstitialAd = interstitialAd;
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            FullDateStatusBar.this.interstitialAd = null;
                            Log.d("TAG", "The ad was dismissed.");
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            FullDateStatusBar.this.interstitialAd = null;
                            Log.d("TAG", "The ad failed to show.");
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            Log.d("TAG", "The ad was shown.");
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // No field of that name exists in the callback, so this clears the activity's
                    // field, keeping displayInterstitial from showing a stale ad.
                    interstitialAd = null;

                    // For example a failure becomes a short toast reading "onAdFailedToLoad() with
                    // error: domain: ..., code: ..., message: ..." with the three values from the
                    // error.
                    String error =
                            String.format(
                                    "domain: %s, code: %d, message: %s",
                                    loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                    Toast.makeText(
                                    FullDateStatusBar.this,
                                    "onAdFailedToLoad() with error: " + error,
                                    Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }
        
        @Override 
        public void onConfigurationChanged(Configuration newConfig) { 
        	
            super.onConfigurationChanged(newConfig);
            
        }

        /** Called when the activity will start interacting with the user. */
        @Override
        protected void onResume() {
            super.onResume();
            // The banner follows the activity lifecycle: resumed after super.onResume, paused
            // before super.onPause and destroyed before super.onDestroy.
            mAdView1.resume();
        }



        
        /** Called when the activity is no longer in the foreground. */
        @Override
        protected void onPause() {
            mAdView1.pause();
            super.onPause();
        }

        /** Called when the activity is finishing */
        @Override
        protected void onDestroy() {
            mAdView1.destroy();
            super.onDestroy();
            
        }
        
        /**
         * Called after each colour or format change; the toast appears every time, whether the
         * service was running or not.
         */
        public void iconChanged ()
		{
			boolean isRestart = true;
			final Toast toast = Toast.makeText(this, R.string.restart_colour, Toast.LENGTH_SHORT);
			toast.show();
        	if (isServiceSavedToRun == false)
        	{
        		startService(false);
        		
        	}
        	else
        	{
        		stopService(isRestart);
            	startService(isRestart);
            	// The restart path inside startService skips setControls, so it is called here to
            	// refresh the spinners for a new month format.
            	setControls(); 
        	}
		}
       
        /**
         * With pRestart false this is a user start and the state is recorded; with true only the
         * service and alarm are touched.
         */
        private void startService(boolean pRestart){
            //start service
        	FullDateStatusBarChanged alarmNew1 = new FullDateStatusBarChanged();
        	boolean isForeground=false;
        	// With isForeground false, start uses a plain context.startService on every API level,
        	// then schedules the broadcast for the next midnight.
        	alarmNew1.start(this, isForeground);
    		
        	if (pRestart == false)
        	{
        		isServiceSavedToRun=true;
        		// Starting the service also turns start on boot on; setControls then checks the
        		// box from this value.
        		isStartOnBoot=true;
        		setControls();
        		saveState();
        	}
        }
        
        private void setControls(){
            CheckBox chkStartOnBoot = findViewById(R.id.chkStartOnBoot);
            Button btnStart = findViewById(R.id.notifyStart);
            Button btnStop = findViewById(R.id.notifyStop);
            
            if (isServiceSavedToRun == true)
            {
            	// setChecked runs the listener set in onCreate whenever the checked state changes,
            	// which saves the state and may show the interstitial.
            	chkStartOnBoot.setChecked(isStartOnBoot);
                chkStartOnBoot.setEnabled(true);
                btnStart.setEnabled(false);
                btnStop.setEnabled(true);    	
            }
            else
            {
            	// When the box was checked, unchecking it here runs the checkbox listener, which
            	// sets isStartOnBoot to false and saves it, so stopping also clears start on boot.
            	chkStartOnBoot.setChecked(false);
                chkStartOnBoot.setEnabled(false);
                btnStart.setEnabled(true);
                btnStop.setEnabled(false);
            }
            
            Spinner sp2 = this.findViewById(R.id.spMonthSelectIcon);
            Spinner sp5 = this.findViewById(R.id.spFormat);
            
            // Choosing the NO_MONTH position (0) in the month format spinner greys out the month
            // colour and date format spinners; any other position enables them.
            if(intMonthFormat == NO_MONTH)
            {
            	sp2.setEnabled(false);
            	sp5.setEnabled(false);
            }
            else
            {
            	sp2.setEnabled(true);
            	sp5.setEnabled(true);
            }
            
        }
        
        /**
         * These listeners are fields built with the activity, so they exist before onCreate
         * attaches them to the buttons.
         */
        private View.OnClickListener mStartListener = new View.OnClickListener() {
            public void onClick(View v) {
            	boolean isRestart=false;
            	startService(isRestart);
            	displayInterstitial();
            };
        };
        private void stopService(boolean pRestart)
        {
        	// The fresh instance has a null pendingIntent, so stop builds one for the same
        	// receiver class with request code 0 and the same flags, which matches the alarm armed
        	// by setAlarm and lets it be cancelled.
        	FullDateStatusBarChanged alarmNew1 = new FullDateStatusBarChanged();
        	alarmNew1.stop(this);
        	
        	if (pRestart == false)
        	{
        		// isStartOnBoot is not changed here directly; only the checkbox listener run by
        		// setControls clears it.
        		isServiceSavedToRun=false;
        		setControls();
        		saveState();
        	}
        }
        
     // When this Button is clicked, we want to stop the Service
        private View.OnClickListener mStopListener = new View.OnClickListener() {
            public void onClick(View v) {
            	boolean isRestart=false;
            	stopService(isRestart);
            	displayInterstitial();
            	
            };
        };
        
        
        
        /**
         * All seven values are written each time, so any field change is persisted by one call;
         * apply writes to disk in the background while the in-memory preferences update at once.
         */
        private void saveState() {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(SERVICE_RUNNING, isServiceSavedToRun);
            editor.putBoolean(START_BOOT, isStartOnBoot);
            
            //save state of day colour 
            //save state of Month colour
            editor.putInt(DAY_COLOUR, intDayColour);
            editor.putInt(MONTH_COLOUR, intMonthColour);
            editor.putInt(MONTH_FORMAT, intMonthFormat);
            editor.putInt(DATE_FORMAT, intDateFormat);
            editor.putBoolean(MAX_PRIOITY, isMaxPriority);
            editor.apply();
                
        }
}
