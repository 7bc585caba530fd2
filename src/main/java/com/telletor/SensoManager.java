/*
 * Holds the game sequence and plays it back. Each round appends one random key from 0 to 3 and
 * replays the whole list on a new thread, pressing and releasing keys through the activity's UI
 * thread. isPlaying and currentIndex are shared with Senso, which reads isPlaying to block input
 * and advances currentIndex as the player repeats the keys.
 */
package com.telletor;

import android.widget.ProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensoManager implements Runnable {
  /**
   * Each entry is an object whose "key" holds a key index.
   */
  JSONArray sensoList = new JSONArray();
	boolean isPlaying = false;
	/**
	 * Milliseconds each key stays pressed during playback.
	 */
	int pressTime = 400;
  int currentIndex = 0;
  ProgressBar progress = null;
  Senso senso;
	
	public SensoManager(Senso context) {
		senso = context;
	}
	
  public SensoManager(Senso context, ProgressBar progress) {
    senso = context;
    this.progress = progress;
  }
	
  private void play() {
    isPlaying = true;
    Thread play = new Thread(this);
    play.start();
  }
	
	public boolean isRight(int key) {
		try {
			// An index past the end or a read error counts as a wrong key.
			if ((sensoList.length()>currentIndex && ((JSONObject) sensoList.get(currentIndex)).getInt("key") == key)) {
				return true;
			} else {
				return false;
			}
		} catch (JSONException exception) {
		  exception.printStackTrace();
	  }
	  return false;
	}
	
	public boolean isLast() {
		// An empty list gives -1, so isLast is never true at index 0.
		return sensoList.length() - 1 == currentIndex;
	}

  public void addKeyAndPlay() {
    play();
  }
	
	public void reset() {
		sensoList = new JSONArray();
		currentIndex = 0;
	}
  
	/**
	 * Playback of n keys takes about 500 + 450n ms, so 3 keys take about 1850 ms.
	 */
	public void run() {
		currentIndex = 0;
		sleep(500);

		int i = (int) (Math.random() * 4);

		try {
      JSONObject jsonObject = new JSONObject("{'key':"+ i +"}");
	  
		  sensoList.put(jsonObject);
		  for (int j = 0; j < sensoList.length(); j++) {
	  		int key = ((JSONObject)sensoList.get(j)).getInt("key");
	  	  
	  		sleep(50);
	  		pressKey(key);
	  		// During playback the index advances only to fill the progress bar, and it is reset to
	  		// 0 afterwards.
	  		currentIndex++;
	  		updateProgress();
	  	  	sleep(pressTime);
	  	  	releaseKey(key);
	  	}
		} catch (JSONException exception) {
			exception.printStackTrace();
	  }
		
		isPlaying = false;
		currentIndex = 0;
		
		updateProgress();
	}
	
	private void sleep(int milliseconds) {
	  try {
		 Thread.sleep(milliseconds);
	  } catch (InterruptedException exception) {
		 exception.printStackTrace();
	  }
	}
	
	private void pressKey(final int i) {
		senso.runOnUiThread(new Runnable() {
		  public void run() {
			 senso.pressKey(i);
		  }
		});
	}
	
	private void releaseKey(final int i) {
		senso.runOnUiThread(new Runnable() {
		  public void run() {
			 senso.releaseKey(i);
		  }
		});
	}
	
	
	void updateProgress() {
		// The float cast avoids integer division. For example, index 2 of 5 with max 100 gives 40.
		progress.setProgress((int) ((float) currentIndex / sensoList.length() * progress.getMax()));
	}
}
