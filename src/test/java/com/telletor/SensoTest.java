/*
 * Robolectric tests that drive the Senso game screen through its real views. Each test launches
 * the activity, uses playBack to wait out the rounds SensoManager plays on another thread, and
 * reads the expected keys from sensoList. It then taps keys with synthetic touch events and checks
 * scores, progress, the lose menu, the best score kept in SharedPreferences, sounds and the
 * leaderboard. The leaderboard, ad and Play services classes come from the stubs below. The
 * @Before hook runs before every test and gives each sound a duration, which ShadowMediaPlayer
 * needs before it will load a source.
 */
package com.telletor;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SensoTest {
  /**
   * Both arrays are indexed by key number and compared with the resource id a key's drawable was
   * created from, as image() returns it.
   */
  static final int[] PLAIN = {R.drawable.default_key1, R.drawable.default_key2, R.drawable.default_key3, R.drawable.default_key4};
  static final int[] PRESSED = {R.drawable.default_key1_pressed, R.drawable.default_key2_pressed, R.drawable.default_key3_pressed, R.drawable.default_key4_pressed};

  /**
   * Filled by the media info provider, one entry per sound source loaded; a test expects exactly
   * 4.
   */
  final List<DataSource> soundsLoaded = new ArrayList<>();

  @Before
  public void tellTheHostAboutTheSounds() {
    // ShadowMediaPlayer rejects a data source with no MediaInfo, so every source gets a 300 ms
    // duration and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      soundsLoaded.add(source);
      return new ShadowMediaPlayer.MediaInfo(300, 0);
    });
  }

  /** Launches the game screen and lets its first round play. */
  static Senso launch() throws InterruptedException {
    Senso senso = Robolectric.buildActivity(Senso.class).setup().get();
    playBack(senso);
    return senso;
  }

  /**
   * Idles the main looper while SensoManager plays a round on its own thread, then once more.
   * Returns the keys seen pressed meanwhile.
   */
  static Set<Integer> playBack(Senso senso) throws InterruptedException {
    Set<Integer> pressed = new HashSet<>();
    do {
      // Idling runs the view updates the playback thread posted to the main thread, so the key
      // images can be sampled between them.
      shadowOf(Looper.getMainLooper()).idle();
      for (int k = 0; k < 4; k++) {
        if (image(senso, k) == PRESSED[k]) pressed.add(k);
      }
      // The short sleep lets the playback thread advance; a press shorter than the gap between
      // samples can be missed.
      Thread.sleep(5);
    } while (senso.sensoMgr.isPlaying);
    // A last idle flushes updates posted just before isPlaying turned false, such as the release
    // of the final key.
    shadowOf(Looper.getMainLooper()).idle();
    return pressed;
  }

  static int image(Senso senso, int k) {
    return shadowOf(senso.keys[k].getDrawable()).getCreatedFromResId();
  }

  static int key(Senso senso, int j) throws JSONException {
    // sensoList is a JSONArray whose get returns Object, hence the cast; entry j holds the j-th
    // key of the sequence.
    return ((JSONObject) senso.sensoMgr.sensoList.get(j)).getInt("key");
  }

  static boolean touch(View view, int action, float x, float y) {
    // Coordinates are in the view's own space, and the return value tells whether the view took
    // the touch.
    return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  static void tap(View view) {
    // Presses the centre, for example (100, 100) on a 200 by 200 key, where the image is opaque,
    // unlike the corner used in aTouchOnATransparentPixelIsNotTaken.
    touch(view, ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
    touch(view, ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
  }

  /** Completes the first round, then presses a wrong key in the second: a new best of 1. */
  static void loseAfterOneRound(Senso senso) throws Exception {
    tap(senso.keys[key(senso, 0)]);
    playBack(senso);
    // (k + 1) % 4 always differs from the expected key k, for example 3 gives 0, so this press is
    // wrong and ends the game with score 1.
    tap(senso.keys[(key(senso, 0) + 1) % 4]);
  }

  @Test
  public void opensTheGameScreenAndPlaysTheFirstRound() throws Exception {
    Senso senso = launch();
    assertEquals("Best: 0", senso.bestScore.getText().toString());
    // A typeface other than the default shows that a custom font was applied.
    assertNotSame(Typeface.DEFAULT, senso.bestScore.getTypeface());
    assertEquals(View.INVISIBLE, senso.menu.getVisibility());
    assertEquals(1, senso.sensoMgr.sensoList.length());
  }

  @Test
  public void showsTheAdBanner() {
    Senso senso = Robolectric.buildActivity(Senso.class).setup().get();
    LinearLayout adContainer = senso.findViewById(R.id.adContainer);
    assertTrue(adContainer.getChildAt(0) instanceof AdView);
  }

  @Test
  public void playsTheSequenceWhileTouchesAreIgnored() throws Exception {
    Senso senso = Robolectric.buildActivity(Senso.class).setup().get();
    // These taps land during playback and must be ignored: the sequence stays one long and no key
    // stays pressed.
    for (View key : senso.keys) tap(key);
    Set<Integer> pressed = playBack(senso);
    int k = key(senso, 0);
    assertEquals(Set.of(k), pressed);
    assertEquals(State.STARTED, shadowOf(senso.sp.sounds[k]).getState());
    for (int i = 0; i < 4; i++) assertEquals(PLAIN[i], image(senso, i));
    assertEquals(1, senso.sensoMgr.sensoList.length());
    assertEquals(View.INVISIBLE, senso.menu.getVisibility());
  }

  @Test
  public void rightPressesPlayTheNextLongerSequence() throws Exception {
    Senso senso = launch();
    View first = senso.keys[key(senso, 0)];
    // ACTION_DOWN alone shows the pressed image; the score only changes on release.
    touch(first, ACTION_DOWN, first.getWidth() / 2f, first.getHeight() / 2f);
    assertEquals(PRESSED[key(senso, 0)], image(senso, key(senso, 0)));
    touch(first, ACTION_UP, first.getWidth() / 2f, first.getHeight() / 2f);
    assertEquals(PLAIN[key(senso, 0)], image(senso, key(senso, 0)));
    assertEquals("Score: 1", senso.score.getText().toString());
    // The best rises as soon as the score passes the stored 0, before any loss.
    assertEquals("Best: 1", senso.bestScore.getText().toString());
    playBack(senso);
    tap(senso.keys[key(senso, 0)]);
    // Progress is the share of the current sequence entered so far: 1 of 2 keys gives 50.
    assertEquals(50, senso.progress.getProgress());
    tap(senso.keys[key(senso, 1)]);
    assertEquals("Score: 2", senso.score.getText().toString());
    playBack(senso);
    assertEquals(3, senso.sensoMgr.sensoList.length());
  }

  @Test
  public void wrongPressStoresANewBestThatARelaunchShows() throws Exception {
    Senso senso = launch();
    loseAfterOneRound(senso);
    assertEquals(View.VISIBLE, senso.menu.getVisibility());
    assertEquals("Score: 1", senso.menuScore.getText().toString());
    // The best is stored under best_score in the preferences, and the new-score badge shows.
    assertEquals(1, senso.sharedPref.getInt("best_score", 0));
    assertEquals("Best: 1", senso.bestScore.getText().toString());
    assertEquals(View.VISIBLE, senso.isNewScore.getVisibility());
    // A key tap while the menu is shown must not restart the game or change the menu score.
    tap(senso.keys[0]);
    assertEquals("Score: 1", senso.menuScore.getText().toString());
    // A fresh activity reads the stored best, so the value survives a relaunch.
    assertEquals("Best: 1", launch().bestScore.getText().toString());
  }

  @Test
  public void wrongPressBelowTheBestKeepsIt() throws Exception {
    // commit writes synchronously, so the launched activity reads 5 from the same preferences
    // file.
    RuntimeEnvironment.getApplication().getSharedPreferences("Senso", 0).edit().putInt("best_score", 5).commit();
    Senso senso = launch();
    assertEquals("Best: 5", senso.bestScore.getText().toString());
    // Wrong on the first key gives score 0, below 5, so the best and the badge stay as they were.
    tap(senso.keys[(key(senso, 0) + 1) % 4]);
    assertEquals("Score: 0", senso.menuScore.getText().toString());
    assertEquals(5, senso.sharedPref.getInt("best_score", 0));
    assertEquals("Best: 5", senso.bestScore.getText().toString());
    assertEquals(View.INVISIBLE, senso.isNewScore.getVisibility());
  }

  @Test
  public void restartStartsOverOnlyOnAReleaseInside() throws Exception {
    Senso senso = launch();
    loseAfterOneRound(senso);
    View restart = senso.findViewById(R.id.restart);
    touch(restart, ACTION_DOWN, 10, 10);
    assertEquals(new PorterDuffColorFilter(0x66FFFFFF, PorterDuff.Mode.SRC_ATOP), restart.getBackground().getColorFilter());
    // Dragging out past the left edge and releasing there must clear the highlight without
    // restarting.
    touch(restart, ACTION_MOVE, -10, 10);
    touch(restart, ACTION_UP, -10, 10);
    assertEquals(new PorterDuffColorFilter(0, PorterDuff.Mode.SRC_ATOP), restart.getBackground().getColorFilter());
    assertEquals(View.VISIBLE, senso.menu.getVisibility());
    tap(restart);
    assertEquals(View.INVISIBLE, senso.menu.getVisibility());
    assertEquals(View.INVISIBLE, senso.isNewScore.getVisibility());
    playBack(senso);
    // A restart begins again with a one-key sequence.
    assertEquals(1, senso.sensoMgr.sensoList.length());
  }

  @Test
  public void aPressPlaysItsKeysSoundFromItsStart() throws Exception {
    Senso senso = launch();
    int k = (key(senso, 0) + 1) % 4;
    MediaPlayer sound = senso.sp.sounds[k];
    // Moves the sound to 200 ms of its 300 so the test can see that a press rewinds it to 0.
    shadowOf(sound).setCurrentPosition(200);
    tap(senso.keys[k]);
    // Polls up to 200 times, 5 ms apart, until the sound reports STARTED.
    for (int i = 0; i < 200 && shadowOf(sound).getState() != State.STARTED; i++) Thread.sleep(5);
    assertEquals(State.STARTED, shadowOf(sound).getState());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, sound.getCurrentPosition());
    assertEquals(new int[] {R.raw.piano01, R.raw.piano02, R.raw.piano03, R.raw.piano04}[k], shadowOf(sound).getSourceResId());
    // Four loads in all show that each sound is loaded once and not again on every press.
    assertEquals(4, soundsLoaded.size());
  }

  @Test
  public void leaderboardConnectsOpensAndSubmitsTheBest() throws Exception {
    Senso senso = launch();
    loseAfterOneRound(senso);
    View board = senso.findViewById(R.id.leaderboard);
    touch(board, ACTION_DOWN, 10, 10);
    // Releasing 10 px above the view must not open the leaderboard.
    touch(board, ACTION_UP, 10, -10);
    assertNull(shadowOf(senso).getNextStartedActivityForResult());
    // The first tap connects, and the stub client connects at once, so the leaderboard opens with
    // request code 1 and no score is sent yet.
    tap(board);
    IntentForResult opened = shadowOf(senso).getNextStartedActivityForResult();
    assertEquals(1, opened.requestCode);
    assertEquals("YOUR_LEADERBOARD_ID", opened.intent.getStringExtra("leaderboardId"));
    assertTrue(ShadowLog.getLogsForTag("Games").isEmpty());
    tap(board);
    assertEquals(1, shadowOf(senso).getNextStartedActivityForResult().requestCode);
    // On a tap while already connected, the stored best of 1 is submitted before the leaderboard
    // opens again.
    assertTrue(ShadowLog.getLogsForTag("Games").get(0).msg.startsWith("score 1 "));
    tap(senso.findViewById(R.id.restart));
    playBack(senso);
    tap(senso.keys[(key(senso, 0) + 1) % 4]);
    // A later loss, here with score 0, while still connected submits once more.
    assertEquals(2, ShadowLog.getLogsForTag("Games").size());
    senso.googleApiClient.disconnect();
    senso.onConnectionSuspended(2);
    // getLeaderboardIntent throws on an unconnected client, so an intent here shows the suspension
    // handler reconnected before opening the leaderboard.
    assertEquals(1, shadowOf(senso).getNextStartedActivityForResult().requestCode);
  }

  @Test
  public void aTouchOnATransparentPixelIsNotTaken() throws Exception {
    Senso senso = launch();
    int k = (key(senso, 0) + 1) % 4;
    // The pixel at (1, 1) is transparent, so the key declines the touch, stays plain and the game
    // goes on.
    assertFalse(touch(senso.keys[k], ACTION_DOWN, 1, 1));
    assertEquals(PLAIN[k], image(senso, k));
    assertEquals(View.INVISIBLE, senso.menu.getVisibility());
  }

  @Test
  public void sequenceRulesAtTheListsEnds() throws Exception {
    // Built with null, so only its list logic is used here.
    SensoManager manager = new SensoManager(null);
    // On an empty list no key is right and the sequence is not complete.
    assertFalse(manager.isRight(0));
    assertFalse(manager.isLast());
    manager.sensoList.put(new JSONObject().put("key", 2));
    assertTrue(manager.isLast());
    assertTrue(manager.isRight(2));
    assertFalse(manager.isRight(1));
    // With currentIndex past the only entry, isRight gives false rather than reading out of range.
    manager.currentIndex = 1;
    assertFalse(manager.isRight(2));
    assertFalse(manager.isLast());
  }
}
