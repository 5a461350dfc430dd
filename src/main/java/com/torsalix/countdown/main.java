/*
 * A countdown timer screen: the user picks hours and minutes on a 24-hour TimePicker and presses
 * one button to start or stop a countdown. A running CountDownTimer ticks once a second and
 * rebuilds an HH:MM:SS text from the shared fields currentHour, currentMinute and countSeconde,
 * which the click handler primes and onTick decrements. When time runs out, the screen resets, a
 * dialog that cannot be cancelled appears, and a ringtone chosen in preferences plays until OK is
 * pressed. The options menu opens a preference screen or closes the activity, and onStart applies
 * the keep-screen-on preference.
 */
package com.torsalix.countdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

public class main extends Activity {
    public Ringtone ring;
    protected Uri RingtoneUri;
    protected CountDownTimer cdt;
    public boolean isRunning = false;
    protected Button btnStartCountDown;
    protected TimePicker tp;
    protected TextView tv;
    /**
     * Remaining time as shown on screen; the click handler sets these before the first tick, and
     * onTick counts them down.
     */
    protected int currentHour;
    protected int currentMinute;
    protected int countSeconde;
    protected int countMinute;
    protected LinearLayout mll;
    protected Drawable btnOn;
    protected Drawable btnOff;
    protected Resources res;
    protected ImageView imgBackground;
    protected MediaPlayer mp;
    
    private final static int EXIT_DIALOG = 0;
    
    
    Handler handler = new Handler() {
    	public void handleMessage(Message msg) {
    	   
    	}
    	};
    	
    private void setTPicker(TimePicker tp2,  int min, int hours){
    	tp2.setCurrentMinute(min);//Minute & hour
    	tp2.setCurrentHour(hours);
}    
    
    /**
     * Reads the boolean preference "cbox" (default false) and sets keep-screen-on on the root
     * layout to match; it runs from onStart, so a change made on the preference screen applies on
     * return.
     */
    private void majPreference()  {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Log.v("screenTimeOut",""+sp.contains("screenTimeout"));
        LinearLayout mll = (LinearLayout)findViewById(R.id.backlayout);
        
    	if (sp.getBoolean("cbox", false)){mll.setKeepScreenOn(true);}
    	else{mll.setKeepScreenOn(false);}    	
	    }
    
	@Override
	public void onStart (){
		 super.onStart();
		 majPreference();
	}

	@Override
	public void onDestroy (){
		 // Cancelling stops further onTick/onFinish calls from touching views and the player after
		 // the activity is gone.
		 if (cdt != null) cdt.cancel();
		 mp.release();
		 super.onDestroy();
	}
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
              
        res = getResources();
		btnOff = res.getDrawable(R.drawable.btnoff);
		btnOn = res.getDrawable(R.drawable.btnon);
	
        imgBackground = (ImageView) findViewById(R.id.ImageView01);
    	imgBackground.setBackgroundDrawable(res.getDrawable(R.drawable.backgroundoff));
		   
    	 // Short click sound, played both when a countdown starts and when it is stopped.
    	 mp = MediaPlayer.create(getApplicationContext(), R.raw.clic);
        	  	
         // The system default ringtone, used at finish unless majRingtone finds a "sonnerie"
         // preference.
         ring = RingtoneManager.getRingtone(this,
                 RingtoneManager.getActualDefaultRingtoneUri(this,
                         RingtoneManager.TYPE_RINGTONE));

        
        // Pick up a TimePicker
        tp = (TimePicker)findViewById(R.id.TimePicker);
        // A 24-hour view lets the hour field act as a plain 0–23 hour count, starting from 0:00.
        tp.setIs24HourView(true);
    	tp.setCurrentHour(0);
        tp.setCurrentMinute(0);
        tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {}
        });
        tv = (TextView)findViewById(R.id.compteRebour);


        btnStartCountDown = (Button)findViewById(R.id.btnStartCountDown);      
        btnStartCountDown.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
                		currentHour = tp.getCurrentHour();
                		currentMinute = tp.getCurrentMinute();
                		// For example 1 h 30 gives 90 minutes and 5,400,000 ms; 0:00 gives 0, so
                		// neither the start branch nor the timer runs.
                		final int totalMinute = currentHour * 60 + currentMinute;
                		int nbreMilliseconde = totalMinute * 60000;
                		Log.v("RUN", "1");
                		if (isRunning == false && totalMinute>0) {
        		            cdt = new CountDownTimer(nbreMilliseconde, 1000) {
        		            	String AffZeroMinute="";
        		            	String AffZeroHeure="";
        		            	String AffZeroSeconde="";
        		            	int CountGlobal=0;
        		            	
        		     		    // Each tick shows the current fields and then steps them back.
        		     		    // countSeconde starts at 60, so the first tick shows :59 and the
        		     		    // sixtieth shows :00. On that sixtieth tick CountGlobal % 60 is 0,
        		     		    // so the minute drops and the seconds go back to 60.
        		     		    public void onTick(long millisUntilFinished) {
        		            	    countSeconde --;
        		            	    CountGlobal ++;
        		            	    Log.v("tick", "1");
	        	                                                     
        		     			    if (currentHour < 10) 
        		     			    	AffZeroHeure="0"; else AffZeroHeure="";
        		     			    if (currentMinute < 10) 
        		     			    	AffZeroMinute="0"; else AffZeroMinute="";
        		     			    if (countSeconde < 10) 
    		     			    		AffZeroSeconde="0"; else AffZeroSeconde="";
        		     				tv.setText(AffZeroHeure+currentHour+":"+AffZeroMinute+currentMinute+":"+ AffZeroSeconde+countSeconde);        
        		    			 	Log.v("currentMinute", ""+currentMinute);
        		     				// At an hour boundary (minutes and seconds both 0) the hour
        		     				// drops and the minutes become 60; the rule on the next line
        		     				// then lowers them to 59 on the same tick.
        		     				if (currentMinute == 0 && countSeconde== 0 && currentHour>0 ) {currentHour --; currentMinute = 60;}
        		     				if ( CountGlobal % 60 ==0 && currentMinute > 0 ) {currentMinute --; countSeconde=60;}        		     				
        		     			}
        		     			
        		            	// Resets the state, the button, the background, the display and
        		            	// the picker. It also reloads the ringtone from preferences before
        		            	// playing it; failures there are swallowed so the reset still
        		            	// completes.
        		            	public void onFinish() {
        		            		isRunning=false;
        		            		btnStartCountDown.setBackgroundDrawable(btnOff);  
        		            		imgBackground.setBackgroundDrawable(res.getDrawable(R.drawable.backgroundoff));  
        		            		showDialog(EXIT_DIALOG);
        		     			    try {
        		        	    		 majRingtone(); 
        		     				     ring.play();
        		     			   } catch (Exception e) {}
        		            		tv.setText("00:00:00");
        		            		tp.setCurrentHour(0);
        		            		tp.setCurrentMinute(0);
        		            	}

        		     			}.start();
	                		 }
        		             Log.v("RUN", "2");
        		             // Same test as above, so these fields are primed right after the
        		             // timer is created; ticks arrive through this thread's message queue,
        		             // after the click handler returns.
        		             if (isRunning == false  && totalMinute>0) {
                                 imgBackground.setBackgroundDrawable(res.getDrawable(R.drawable.backgroundon));
                         		 btnStartCountDown.setBackgroundDrawable(btnOn);
                		         mp.start();
        		                 isRunning = true;
        		                 Log.v("Total",""+totalMinute);
            		             // Trace for 1 h 00: totalMinute 60 gives currentHour 0 and
            		             // currentMinute 60, then 59 below, with countSeconde 60, so the
            		             // first tick shows 00:59:59. For 0 h 05 the hour is untouched and
            		             // the minutes go to 4.
            		             if ( totalMinute % 60 ==0 && currentHour>0 ) {currentHour --; currentMinute = 60;}            		             
            		             countSeconde=60;
        		                 currentMinute --;        		             
        		             } else if (isRunning==true) {
       		     			    isRunning=false;
       	                		 cdt.cancel();
       	            			 tv.setText("00:00:00");
		            		 	 tp.setCurrentHour(0);
		            		     tp.setCurrentMinute(0);
		                		 btnStartCountDown.setBackgroundDrawable(btnOff);
		                         imgBackground.setBackgroundDrawable(res.getDrawable(R.drawable.backgroundoff));
       	                		 mp.start();
        		               }
                    }
                });
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
     }

    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
    	
        // item01 opens the preference activity by explicit class name and consumes the event.
        // item02 finishes the activity and then falls through to return false.
        switch (menuItem.getItemId()) {
    case R.id.item01: {
         Intent i = new Intent();
    	 i.setClassName("com.torsalix.countdown", "com.torsalix.countdown.preferenceUIFrameworkActivity");
         startActivity(i);
         return true;
        }

    case R.id.item02:
         finish();

    }
        return false;

        }

    /**
     * With no "sonnerie" key, ring keeps its current value; otherwise the stored string is parsed
     * as a ringtone URI.
     */
    protected void majRingtone() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Log.v("sonnerie",""+sp.contains("sonnerie"));
        if (!sp.contains("sonnerie")) return;

       Uri u = Uri.parse(sp.getString("sonnerie", "")); 
       ring = RingtoneManager.getRingtone(main.this, u);
    }   
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only RESULT_OK is handled: the picked ringtone URI replaces ring. Other results leave it
    	// unchanged.
    	switch (resultCode) {
    	case RESULT_OK:
    			
    			RingtoneUri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
    			ring = RingtoneManager.getRingtone(main.this, RingtoneUri); 
    		    Toast.makeText(this, "Sonnerie sauvegardé", 1000).show();		
    			break;    			
    		}    
    	}    
            
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch(id) {
    	case EXIT_DIALOG:
    		// Because it is not cancellable, the OK button is the only way to dismiss it, and that
    		// button also stops the ringtone; a failed stop is ignored.
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(getResources().getString(R.string.timeover));
    		builder.setCancelable(false);
        	builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
        		public void onClick(DialogInterface dialog, int which) {
        		    try {
        		    	ring.stop();
    	 		   } catch (Exception e) {}
        		}
        	});
        	dialog = builder.create();
    		break;
    		
    	// Unknown ids produce no dialog.
    	default:
    		dialog = null;    		
    	}    	
    	return dialog;
    }

    
}
