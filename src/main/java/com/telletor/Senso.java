/*
 * Runs a four-key memory game. SensoManager plays a growing random sequence on a background thread
 * and calls back into pressKey and releaseKey on the UI thread; the player then repeats the
 * sequence by touching the key images. pressKey serves both playback and player input, and
 * sensoMgr.isPlaying decides whether a press is only shown and sounded or also judged against the
 * sequence. A wrong key ends the game, stores a higher best score in activity preferences, shows
 * the menu and, when signed in, submits the best score to a Play Games leaderboard. The restart
 * and leaderboard buttons tint while held and act only when released inside the button.
 */
package com.telletor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class Senso extends Activity implements  GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
  /**
   * Key images indexed 0 to 3; index i maps to the view button(i+1) and to the drawables numbered
   * i+1.
   */
  ImageView[] keys = new ImageView[4];
	
	/**
	 * Prefix for the key drawable names built in pressKey and releaseKey.
	 */
	String layoutType = "default";
	
	TextView isNewScore;
	TextView bestScore;
	TextView menuScore;
	TextView best;
	TextView score;
	
	ProgressBar progress;
	RelativeLayout menu;
	
	SensoManager sensoMgr;
	SoundPlayer sp;
	SharedPreferences sharedPref;
	/**
	 * Editor used to write the best score; commit in pressKey writes it synchronously.
	 */
	SharedPreferences.Editor editor;
	GoogleApiClient googleApiClient;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.senso_default);

    // No connect call is made here; the leaderboard button starts the connection.
    googleApiClient = new GoogleApiClient.Builder( this )
        .addApi(Games.API)
        .build();
    googleApiClient.registerConnectionCallbacks( this );
    googleApiClient.registerConnectionFailedListener(this);

	  AdView adView = new AdView(this);
	  adView.setAdUnitId("YOUR_AD_UNIT_ID");
	  adView.setAdSize(AdSize.SMART_BANNER);
	  LinearLayout adContainer = (LinearLayout)findViewById(R.id.adContainer);
	  adContainer.addView(adView);
		
	  AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
	  Log.i("ads", ""+ adRequest.isTestDevice(this));
	  Log.i("asdf", "abc");
	  adView.loadAd(adRequest);

	  keys[0] = (ImageView) findViewById(R.id.button1);
	  keys[1] = (ImageView) findViewById(R.id.button2);
	  keys[2] = (ImageView) findViewById(R.id.button3);
	  keys[3] = (ImageView) findViewById(R.id.button4);
	
	  // Each listener captures its own index, so a touch on a key maps to the same position that
	  // the sequence uses.
	  addEventListener(0);
    addEventListener(1);
    addEventListener(2);
    addEventListener(3);

    sp = new SoundPlayer(this, "piano");
    
    progress = (ProgressBar) findViewById(R.id.progress);
    bestScore = (TextView) findViewById(R.id.bestScore);
    score	  = (TextView) findViewById(R.id.score);
    menuScore = (TextView) findViewById(R.id.menuScore);
    isNewScore= (TextView) findViewById(R.id.isNewScore);

    TextView gameover = (TextView) findViewById(R.id.gameover);
    
    Typeface Bold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Bold.ttf");
    Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
    Typeface Light = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf");
    
    bestScore.setTypeface(Bold);
    score.setTypeface(Bold);
    gameover.setTypeface(Bold);
    menuScore.setTypeface(Light);

    menu = (RelativeLayout) findViewById(R.id.menu);

    // Starting playback here means a one-key sequence plays as soon as the activity opens.
    sensoMgr = new SensoManager(this, progress);
    sensoMgr.addKeyAndPlay();


	  Button restartButton = (Button) findViewById(R.id.restart);
    restartButton.setOnTouchListener(new View.OnTouchListener() {
      @SuppressLint("NewApi")
			public boolean onTouch(View v, MotionEvent event) {
        Drawable b = v.getBackground();
        int color_pressed = Color.parseColor("#66FFFFFF");
        int color_released = Color.parseColor("#00000000");
				
			  // A release inside the button's bounds counts as a click. Moving outside clears the
			  // tint, so dragging off and lifting does nothing.
			  if (event.getAction() == MotionEvent.ACTION_UP && event.getX() < v.getWidth() && event.getY() < v.getHeight() && event.getX() > 0 && event.getY() > 0) {
					// The new round starts playing while the menu and the new-best label are
					// hidden.
					sensoMgr.addKeyAndPlay();
					menu.setVisibility(View.INVISIBLE);
					isNewScore.setVisibility(View.INVISIBLE);
					b.setColorFilter(color_released, PorterDuff.Mode.SRC_ATOP);
				} else if(event.getX() > v.getWidth() || event.getY() > v.getHeight() || event.getX() < 0 || event.getY() < 0) {
					b.setColorFilter(color_released, PorterDuff.Mode.SRC_ATOP);
				} else {
					b.setColorFilter(color_pressed, PorterDuff.Mode.SRC_ATOP);
				}
				return true;
			}
		});

    Button leaderboard = (Button) findViewById(R.id.leaderboard);
    leaderboard.setOnTouchListener(new View.OnTouchListener () {
			public boolean onTouch(View v, MotionEvent event) {
        Drawable b = v.getBackground();
        int color_pressed = Color.parseColor("#66FFFFFF");
        int color_released = Color.parseColor("#00000000");

        if (event.getAction() == MotionEvent.ACTION_UP && event.getX() < v.getWidth() && event.getY() < v.getHeight() && event.getX() > 0 && event.getY() > 0) {
          // When connected, opens the board and submits the stored best. Otherwise it connects,
          // and onConnected opens the board once the connection succeeds.
          if (googleApiClient.isConnected()) {
            startActivityForResult(Games.Leaderboards.getLeaderboardIntent(googleApiClient, "YOUR_LEADERBOARD_ID"), 1);
            Games.Leaderboards.submitScore(
                googleApiClient,
                "YOUR_LEADERBOARD_ID",
                sharedPref.getInt(getString(R.string.best_score), 0)
            );
          } else {
            googleApiClient.connect();
          }
          b.setColorFilter(color_released, PorterDuff.Mode.SRC_ATOP);
        } else  if(event.getX() > v.getWidth() || event.getY() > v.getHeight() || event.getX() < 0 || event.getY() < 0) {
          b.setColorFilter(color_released, PorterDuff.Mode.SRC_ATOP);
        } else {
          b.setColorFilter(color_pressed, PorterDuff.Mode.SRC_ATOP);
        }
        return true;
      }
    });

    // The listeners above read sharedPref only when touched, and by then it has been assigned
    // here.
    sharedPref = getPreferences(Context.MODE_PRIVATE);
    editor = sharedPref.edit();
    
    // Shows 0 when no best score has been stored yet.
    bestScore.setText("Best: "+ sharedPref.getInt(getString(R.string.best_score), 0));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    googleApiClient.disconnect();
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    Log.i("googleApiClient", "connection failed");
    // With a resolution, Play services shows its own UI, for example sign-in, and the result
    // returns with request code 1001. Without one, the failure is only logged.
    if (connectionResult.hasResolution()) {
      try {
        connectionResult.startResolutionForResult(this, 1001);
      } catch (IntentSender.SendIntentException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onConnectionSuspended(int i) {
    Log.i("googleApiClient", "connection suspended");
    // The leaderboard Intent needs a connection, so reconnect; onConnected then reopens the board.
    googleApiClient.connect();
  }

  @Override
  public void onConnected(Bundle bundle) {
    Log.i("googleApiClient", "connected!!!");
    // Every successful connection opens the leaderboard, including a reconnect after a suspension.
    startActivityForResult(Games.Leaderboards.getLeaderboardIntent(googleApiClient, "YOUR_LEADERBOARD_ID"), 1);
  }
    
  void addEventListener(final int i) {
    keys[i].setOnTouchListener(new View.OnTouchListener () {
    	@Override
      public boolean onTouch(View v, MotionEvent event) {		
				// Key presses are not judged while the sequence plays, and only the down event
				// runs the hit test.
				if (event.getAction()==MotionEvent.ACTION_DOWN && !sensoMgr.isPlaying){					
					Bitmap bitmap = ((BitmapDrawable)keys[i].getDrawable()).getBitmap();
				  
				  // Mapping through the inverse image matrix turns view coordinates into bitmap
				  // pixel coordinates, undoing the image's scaling and offset.
				  float[] eventXY = new float[] {event.getX(), event.getY()};
				
				  Matrix invertMatrix = new Matrix();
				  keys[i].getImageMatrix().invert(invertMatrix);
				  invertMatrix.mapPoints(eventXY);
				
				  int x = (int) eventXY[0];
				  int y = (int) eventXY[1];
				
				  // Clamping keeps getPixel in range for touches at the edge: x of -3 becomes 0,
				  // and x equal to the width becomes width-1.
				  if(x < 0){
				    x = 0;
				  } else if(x > bitmap.getWidth()-1){
				    x = bitmap.getWidth()-1;
				  }
				
				  if(y < 0){
				    y = 0;
				  } else if(y > bitmap.getHeight()-1){
				    y = bitmap.getHeight()-1;
				  }
				
				  int touchedARGB = bitmap.getPixel(x,y);						
				
				  // Touches on transparent parts of the key image are ignored
				  if(Color.alpha(touchedARGB)==0) {
					  // Returning false leaves the down event unconsumed, so Android sends no
					  // further events of that gesture here and no releaseKey follows.
					  return false;
				  } else {
					pressKey(i);
				  }
				} else if (event.getAction()==MotionEvent.ACTION_UP) {
					releaseKey(i);
				}
				return true;
      }
    });
  }
	
	/**
	 * Called from touches and, through runOnUiThread, from playback. During playback isPlaying is
	 * true, so only the image swaps and the sound plays.
	 */
	public void pressKey(int index) {
		keys[index].setImageResource(getResourceId(layoutType+"_key"+(index+1)+"_pressed", "drawable", getPackageName()));
		
		if(!sensoMgr.isPlaying) {
			if(!sensoMgr.isRight(index)) {
				// The failed sequence was not completed, so the score is its length minus one:
				// failing within a 5-key sequence scores 4.
				int finalScore = sensoMgr.sensoList.length()-1;
				
				Log.i("SENSO", "GAME OVER");
				menuScore.setText("Score: "+ finalScore);
				int currentBest = sharedPref.getInt(getString(R.string.best_score), 0);

				if (finalScore > currentBest) {
					editor.putInt(getString(R.string.best_score), finalScore);
					editor.commit();
					bestScore.setText("Best: "+ finalScore);
					isNewScore.setVisibility(View.VISIBLE);
				}

        if (googleApiClient.isConnected()) {
          Games.Leaderboards.submitScore(
              googleApiClient,
              "YOUR_LEADERBOARD_ID",
              sharedPref.getInt(getString(R.string.best_score), 0)
          );
        }
				
				// After the sequence is emptied, setting isPlaying keeps keys from being judged
				// while the menu shows. The restart button then starts a new round, whose playback
				// clears the flag when it ends.
				sensoMgr.reset();
				menu.setVisibility(View.VISIBLE);
				sensoMgr.isPlaying = true;
				// The list was just emptied, so this shows a score of 0.
				score.setText("Score: "+ sensoMgr.sensoList.length());
			}
			
			// A correct press on the last key finishes the round: the score becomes the full
			// length, and one more key is added and the sequence replays.
			if(sensoMgr.isLast()) {
				int roundScore = sensoMgr.sensoList.length();
				int currentBest = sharedPref.getInt(getString(R.string.best_score), 0);

				// Only the label previews a new best during play; preferences are written only at
				// game over.
				if(roundScore > currentBest) {
					bestScore.setText("Best: "+ roundScore);
				}
				
				score.setText("Score: "+ sensoMgr.sensoList.length());
		   		sensoMgr.addKeyAndPlay();
			}
		
			// Moves the expected position to the next key and redraws the progress bar.
			sensoMgr.currentIndex++;
			sensoMgr.updateProgress();
		}
		
    // The sound plays for every press, judged or not.
    sp.playSound(index);
	}
	
	public void releaseKey(int index){
		keys[index].setImageResource(getResourceId(layoutType+"_key"+(index+1), "drawable", getPackageName()));
		sensoMgr.updateProgress();
	}
	
	/**
	 * Names are built as layoutType + "_key" + number, so a press on index 0 gives
	 * default_key1_pressed. getIdentifier gives 0 for an unknown name, and -1 is returned if the
	 * lookup throws.
	 */
	public int getResourceId(String pVariableName, String pResourcename, String pPackageName) {
	  int identifier;
	  try {
		identifier = getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
	  } catch (Exception e) {
		  e.printStackTrace();
		  identifier = -1;
	  }
	  return identifier;
  	}
	
  /**
   * Holds one MediaPlayer per key, chosen by instrument: "guitar" selects the guitar clips and any
   * other type selects piano.
   */
  class SoundPlayer implements Runnable {
    MediaPlayer sound;
    MediaPlayer[] sounds = new MediaPlayer[4];
	  Senso context;
    
		public SoundPlayer(Senso context, String type)
		{
      if (type.equals("guitar")) {
        sounds[0] = MediaPlayer.create(context, R.raw.guitar01);
        sounds[1] = MediaPlayer.create(context, R.raw.guitar02);
        sounds[2] = MediaPlayer.create(context, R.raw.guitar03);
        sounds[3] = MediaPlayer.create(context, R.raw.guitar04);
      } else {
        sounds[0] = MediaPlayer.create(context, R.raw.piano01);
        sounds[1] = MediaPlayer.create(context, R.raw.piano02);
        sounds[2] = MediaPlayer.create(context, R.raw.piano03);
        sounds[3] = MediaPlayer.create(context, R.raw.piano04);
      }
			
      this.context = context;
		}
    
		/**
		 * The chosen player is stored before the thread starts so that run picks it up; each call
		 * starts a new thread.
		 */
		public void playSound(int i)
		{
      Thread t = new Thread(this);
      sound = sounds[i];
			t.start();
		}
		
    public void run() {
      Log.i("SoundPlayer", "start");
      // Rewinding first lets a key sound from the start again even if its clip is still playing.
      sound.seekTo(0);
      sound.start();
    }
  }
}
