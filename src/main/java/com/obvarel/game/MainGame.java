/*
 * Runs the game in one activity: it builds a root frame holding the game container, sized to the
 * display less 50 dp, and at the bottom either an ad banner or a web view, and forwards lifecycle,
 * key and dialog events to GameView and its static render thread. Across configuration changes the
 * GameView is handed to the next instance through onRetainNonConfigurationInstance and
 * restoreWorker instead of being rebuilt. Dialogs and the popup report a choice by pressing input
 * button 5 with an id for the game to read. Ranking screens and picture requests are started for a
 * result, and messages from the game arrive through messageHandler.
 */
package com.obvarel.game;

import image.decoder.BaseActivity;
import image.decoder.DialogHelper;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import ads.AdBannerView;
import ads.AdError;
import ads.AdListenerBase;
import ads.AdRequestFactory;
import ads.BannerSize;

import adconfig.AdConfig;

import adinit.InitCompleteListener;
import adinit.InitStatus;

import com.gh.jranking.RankActivity;
import com.google.android.gms.ads.MobileAds;

import interstitial.InterstitialAd;
import interstitial.InterstitialAdCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class MainGame extends BaseActivity {
	/**
	 * Static, so shared by every instance: 1 after pause or state save, 3 while the view is handed
	 * over, -1 during onDestroy and 0 otherwise. onCreate finishes a new instance at once while it
	 * is not 0, e.g. one created after onPause set 1 and before anything reset it.
	 */
	public static int activityState = 0;
	public static String TAG = "OBVAREL";
	public static boolean hasWindowFocus = false;
	public static Toast exitToast = null;//종료 토스트 버튼중복 방지 (한개만 나오게)

	public FrameLayout rootLayout;
	public Display display;  //getDefaultDisplay
	public FrameLayout gameContainer;
	public GameView gameView;
	Handler messageHandler;

	public Uri cameraImageUri;
	
	/* webView */
	WebView webView;
	AdBannerView adBanner;
	
	Thread timerThread;
	
	public LayoutInflater inflater;

	/* 실제 전면 광고 변수는 여기에 있음 */
	InterstitialAd interstitialAd;
	AdRequestFactory.Builder adRequest;

	boolean running = true;

	/**
	 * Banner timing in milliseconds for startTimer: elapsedMs grows by 1000 each second, the
	 * banner is added once it exceeds adRefreshThreshold and removed once it exceeds
	 * bannerRefreshLimit, and each switch resets it to 0.
	 */
	int bannerRefreshLimit = 0;
	int adRefreshThreshold = 0;
	int elapsedMs = 0;

	/**
	 * Set by the first back press and cleared when the exit toast hides; a back press while it
	 * holds ends the game.
	 */
	private boolean exitPending = false;

	/**
	 * Takes the GameView kept by the previous instance, if any, and empties the map so it no
	 * longer holds the view. Returns true when there was nothing to restore; onCreate ignores this
	 * and tests gameView for null instead.
	 */
	private boolean restoreWorker() {
		Object lastData =  getLastNonConfigurationInstance() ;
		if(lastData != null) {
			@SuppressWarnings("unchecked")
			HashMap<String , GameView> stateMap = (HashMap<String, GameView>) lastData ;
			this.gameView = stateMap.get("worker") ;
			Log.d(this.toString() ,"restore!!!"+  GameView.renderThread );
			stateMap.clear() ;
		}
		else return true ;
		return false;
	}
	@Override
	public void resumeGame() {
		RenderThread renderThread = GameView.renderThread;
		if( renderThread != null ) {
			renderThread.resume(0,0,0,0);
		}
		gameView.requestLayout();
		Log.d(TAG, " create resume in");
		activityState = 0;
	}

	/**
	 * Type 1 opens the camera and has it write to a new file named by the current milliseconds in
	 * tmp_ under external storage, keeping its Uri in cameraImageUri; type 2 opens the picker on
	 * internal media images. The type is also the request code. Any other type, or a folder that
	 * can't be made, starts nothing.
	 */
	void launchImagePicker(int type) {
		Intent photoPickerIntent = null;
		switch(type) {
		case 1:
			photoPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String image_name = System.currentTimeMillis()+".jpg";
			File imagePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/tmp_/");
			if(!imagePath.exists()) {
				if(!imagePath.mkdirs()) {
					Log.d("file", "not mkdir");
					return;
				}
			}
			File newFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/tmp_/", image_name);
			cameraImageUri = Uri.fromFile(newFile);
			photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
			break;
		case 2:
			photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
			break;
		default:
			return;
		}
		startActivityForResult(photoPickerIntent , type);
	}

	/**
	 * The popup is built on the UI thread. Its handler gives button 5 id 1001 for the no button or
	 * a tap on the root and 1000 for yes, then dismisses the current dialog; other message codes
	 * return and leave it open.
	 */
	public void showPopup() {
		runOnUiThread(new Runnable() {
			public void run() {
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						switch(msg.what) {
						case R.id.cpop_no:
						case R.id.cpop_root:
							gameView.input.buttons[5].pressed = true;
							gameView.input.buttons[5].id = 1001;
							break;
						case R.id.cpop_yes:
							gameView.input.buttons[5].pressed = true;
							gameView.input.buttons[5].id = 1000;
							break;
						default:
							return;
						}
						DialogHelper.current.dismiss();
					}
				};
				DialogHelper helper = DialogHelper.create(activity, R.drawable.obvarel_ui_popup_big, R.drawable.obvarel_ui_ext_pop, R.drawable.obvarel_pop_yes, R.drawable.obvarel_pop_no, handler);
				helper.show(gameContainer);
			}
		});	
	}

	@Override
	public Display getDisplay() {
		return display;
	}

	/**
	 * Opens the ranking screen in type 1 with score, level and comment under request code 11; a
	 * non-null key adds one more string extra. onActivityResult takes the reply.
	 */
	void launchRanking(String gameid , String version , int tableSeq, int userSeq, String userName,int score,int level, String cmt, String key, String value) {
		Intent intent = new Intent(this, RankActivity.class);

		intent.putExtra("TYPE", 1);
		intent.putExtra("GID", gameid);
		intent.putExtra("VER", version);
		intent.putExtra("TID", tableSeq);
		intent.putExtra("UID", userSeq);
		intent.putExtra("NICK", userName);
		intent.putExtra("CMT", cmt);
		intent.putExtra("IP", "gs.scores.example");
		intent.putExtra("PORT", 8081);
		intent.putExtra("ORT", 1);
		intent.putExtra("SCORE",score);
		intent.putExtra("LV",level);
		if(key != null) {
			intent.putExtra(key, value);
		}
		startActivityForResult(intent , 11);
	}

	/**
	 * Starts at most one thread per activity while the field is set; the thread loops until
	 * interrupted. The banner's attach state is read on this thread, while the add or remove is
	 * posted to the UI thread by showBanner and hideBanner.
	 */
	public void startTimer() {
		if(timerThread != null ) return;
		timerThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try{
					while(true) {
						Thread.sleep(1000);
						if(adBanner != null && running) {
							elapsedMs = elapsedMs + 1000;
							// Example: with adRefreshThreshold 3000 and no banner attached,
							// elapsedMs reaches 1000, 2000, 3000, 4000, and the banner is added at
							// 4000 because the test is strictly greater.
							if (rootLayout.indexOfChild(adBanner) == -1 && elapsedMs > adRefreshThreshold) {
								showBanner();
								elapsedMs = 0;
							} else if (rootLayout.indexOfChild(adBanner) != -1 && elapsedMs > bannerRefreshLimit) {
								hideBanner();
								elapsedMs = 0;
							}
						}
					}
				} catch(InterruptedException ie) {}
			}
		});
		timerThread.start();
	}

	/**
	 * Turns off scripts and stops and clears the page before destroy, then drops the reference, so
	 * a second call does nothing.
	 */
	public void destroyWebView() {
		if(webView != null) {
			webView.getSettings().setJavaScriptEnabled( false ) ;
			webView.stopLoading() ;
			webView.clearFormData();
			webView.clearHistory() ;
			webView.clearMatches();
			webView.clearSslPreferences();
			webView.clearView();
			webView.removeAllViews() ;
			webView.destroy() ;
			webView = null;
		}
	}

	/**
	 * Logs the system's low-memory threshold and available memory in bytes.
	 */
	public void logMemoryInfo() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(outInfo);
		Log.i("HEAP",Long.toString(outInfo.threshold) + " avaialble : " + Long.toString(outInfo.availMem));
	}

	/**
	 * Same launch as launchRanking but in type 0, without score, level or comment, under request
	 * code 10; onActivityResult acts only on code 11.
	 */
	void launchOnlineRanking(String gameid , String version , int tableSeq, int userSeq, String userName, String key, String value) {
		Intent intent = new Intent(this, RankActivity.class);

		intent.putExtra("TYPE", 0);
		intent.putExtra("GID", gameid);
		intent.putExtra("VER", version);
		intent.putExtra("TID", tableSeq);
		intent.putExtra("UID", userSeq);
		intent.putExtra("NICK", userName);
		intent.putExtra("IP", "gs.scores.example");
		intent.putExtra("PORT", 8081);
		intent.putExtra("ORT", 1);
		if(key != null) {
			intent.putExtra(key, value);
		}
		startActivityForResult(intent , 10);
	}

	public void setupGameView() {
		// countryCode also guards against a second setup. It is set before the views are added, so
		// a setup that fails partway is not retried.
		if(gameView.countryCode != null) return ;
		try {
			// 언어 테스트
			Locale current = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				current = getApplicationContext().getResources().getConfiguration().getLocales().get(0);
			} else {
				current = getApplicationContext().getResources().getConfiguration().locale;
			}

			// getISO3Country throws when the locale has no three-letter country code; countryCode
			// then stays null and the catch skips adding the views.
			gameView.countryCode = current.getISO3Country(); 
			gameContainer.addView(gameView);
			// The container gets the display size less 50 dp, which leaves the bottom strip that
			// loadAd's web view also uses.
			int dp50 = (int) dpToPx(this, 50);
			rootLayout.addView(gameContainer , display.getWidth() , display.getHeight() - dp50);
			gameView.setViewSize(display.getWidth() , display.getHeight() - dp50);
		} catch (Exception e) {
			Log.d(null , e+" create error");
		}
	}

	void openUrl(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Loads only while no ad is held; adRequest must have been set by loadAd. The callbacks run
	 * later, storing the loaded ad or clearing the field on failure.
	 */
	public void loadInterstitial() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (interstitialAd == null) {
					InterstitialAd.load(activity, AdConfig.current.getInterstitialUnitId(), adRequest.build(), new InterstitialAdCallback() {
						@Override
						public void onAdFailedToLoad(AdError adError) {
							interstitialAd = null;
						}

						@Override
						public void onAdLoaded(InterstitialAd ad) {
							interstitialAd = ad;
						}
					});
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results other than OK return before super is called.
		if(resultCode != RESULT_OK) return;
		switch(requestCode) {
		case 11:
			// After the score screen, the returned name and id are saved in one begin-commit pair,
			// then the online list is opened for the returned table.
			gameView.rankList.playerName = intent.getStringExtra("NICK");
			gameView.rankList.myRank = intent.getIntExtra("UID", -1);
			gameView.saveStore.begin();
			gameView.saveStore.save(gameView.rankList);
			gameView.saveStore.commit();
			int tableSeq = intent.getIntExtra("TID", 0);
			launchOnlineRanking(gameView.gameId , gameView.versionName , tableSeq, gameView.rankList.myRank,
					gameView.rankList.playerName, "BGID" , "2131230872");
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(activityState != 0) {
			System.out.println("add new activity"+activityState);
			finish();
			return;
		}

		new AdConfig();
		baseTag = "";
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		rootLayout = new FrameLayout(this);
		/* set layout size */
		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		rootLayout.setLayoutParams(layoutParam);
		rootLayout.setLayoutParams(layoutParam);
		gameContainer = new FrameLayout(this);
		/* set gamecontainer size */
		FrameLayout.LayoutParams layoutParam2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT , Gravity.TOP | Gravity.LEFT );
		gameContainer.setLayoutParams(layoutParam2);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    // Screen always ON

		setContentView(rootLayout);   //Start Layout

		// Fills gameView when an earlier instance handed it over; the null test below then picks
		// between a new view and the reused one.
		restoreWorker();

		activityState = 0;
		inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		MobileAds.initialize(this, new InitCompleteListener() {
			@Override
			public void onComplete(InitStatus initializationStatus) {}
		});

		if(gameView== null) {
			gameView = new GameView(this.getApplicationContext(), null, this );
			gameView.setFocusable(true);
			gameView.showLogo = false;
			setupGameView();

		} 
		else {
			// The retained view comes back into this activity's layout, and reports to it.
			gameView.context = this.getApplicationContext();
			gameView.game = this;
			// Cleared so setupGameView's guard lets the reused view be added to this instance's
			// new container.
			gameView.countryCode = null;
			setupGameView();
			Log.d(null, "rest canvas");
		}
		// Message 0 shows msg.obj as a text message; 1 and 2 start the camera and the picker
		// through launchImagePicker.
		messageHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 0 :
					showMessage(getApplicationContext(), (String)msg.obj);
					break;
				case 1:
					launchImagePicker(1);
					break;
				case 2:
					launchImagePicker(2);
					break;
				}
				Log.d("act", "handle msg = " + msg.toString() );
				super.handleMessage(msg);
			}
		} ;
		activityState = 0;
		Log.d(null, "start on create" + GameView.renderThread);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		switch(id) {
        case 9 :
            dialog.setTitle(gameView.dialogTitle)
                    .setMessage(gameView.dialogMessage);

            dialog.setPositiveButton(R.string.obvarel_update, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    openUrl(gameView.url);
                    dlg.dismiss();
                }
            });
            dialog.setNegativeButton(R.string.obvarel_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    dlg.dismiss();
                }
            });
            dialog.setCancelable(false);
            return dialog.create();
			
		case 0 :
			dialog.setTitle(R.string.obvarel_pause_info)
			.setMessage(R.string.obvarel_pause_info);

			dialog.setPositiveButton(R.string.obvarel_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					gameView.input.buttons[5].pressed= true ;
					gameView.input.buttons[5].id = 1000;
					dlg.dismiss();
				}
			});
			dialog.setNegativeButton(R.string.obvarel_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					gameView.input.buttons[5].pressed= true ;
					gameView.input.buttons[5].id = 1001;
					dlg.dismiss();
				}
			});
			dialog.setCancelable(false);
			return dialog.create();
			
		case 1 :
			dialog.setTitle(gameView.dialogTitle)
			.setMessage(gameView.dialogMessage);
			break;

		case 100 :
			dialog.setTitle(R.string.obvarel_pause_info)
			.setMessage(R.string.obvarel_pause_info);
			break;

		case 2:
			dialog.setTitle(gameView.dialogTitle)
			.setMessage(gameView.dialogMessage);

			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dlg, int which) {
					gameView.input.buttons[5].pressed = true;
					gameView.input.buttons[5].id = 11002;
					dlg.dismiss();
					if (GameView.renderThread != null) {
						GameView.renderThread.endEvent(0, 0, 0, 0);
					}
					finish();
					}}
			) ;

			dialog.setCancelable(false) ;
			return dialog.create() ;

		case 10 :
			dialog.setTitle(gameView.dialogTitle)
					.setMessage(gameView.dialogMessage);

			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dlg, int which) {
					gameView.input.buttons[5].pressed = true;
					gameView.input.buttons[5].id = 11002;
					dlg.dismiss();
					if (GameView.renderThread != null) {
						GameView.renderThread.endEvent(0, 0, 0, 0);
					}
					finish();
				}}
			) ;

			dialog.setCancelable(false) ;
			return dialog.create() ;
		}

		// Ids 1, 100 and any unlisted id get a dialog with no buttons.
		return(dialog.create()) ;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		inflater = null;
		activityState = -1;
		isFinishing();
		Log.d(null, " create destroy in");
		if(gameContainer != null) gameContainer.removeAllViews();
		if(rootLayout != null ) {
			// The game view is released only while the root layout is still held, and not when it
			// is handed to the next instance.
			if (!isChangingConfigurations()) gameView.release();
			rootLayout.removeAllViews();
			rootLayout.destroyDrawingCache();
			rootLayout = null ;
			}
		destroyWebView();
		if(adBanner != null) adBanner.destroy();
		adBanner = null;
		gameContainer = null;
		System.gc();

		activityState = 0;
		finish();
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		super.onKeyDown(keyCode, event);
		if( gameView.currentScene == null || !gameView.currentScene.onKey(keyCode, event)) return false;
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
			if(exitPending && exitToast != null){
				// Before Android R the toast's view is checked: once it is no longer shown, the
				// pending exit is dropped and this press starts a new one. From R on, the hidden
				// callback below does the same.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
					View _view = exitToast.getView();
					if(_view != null && !_view.isShown()) {
						exitToast = null;
						exitPending = false;
					}
				}
				if(exitPending) {
					if(GameView.renderThread != null) {
						GameView.renderThread.endEvent(0,0,0,0);
					}
					finish();
				}
			}
			if(!exitPending) {
				// One toast is made and reused while it exists; it is reset to null once found or
				// reported hidden.
				if (exitToast == null) {
					exitToast = Toast.makeText(MainGame.this
							, R.string.obvarel_exit_info, Toast.LENGTH_LONG);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						exitToast.addCallback(new Toast.Callback() {
							@Override
							public void onToastHidden() {
								super.onToastHidden();
								exitToast = null;
								exitPending = false;
							}

							@Override
							public void onToastShown() {
								super.onToastShown();
							}
						});
					}
				}
				exitToast.show();
				exitPending = true;
			}
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return false;
		} else {
			gameView.onKeyDown(keyCode , event);
		}
		return false;

	}

	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event ) {
		super.onKeyUp(keyCode, event);
		gameView.onKeyUp(keyCode , event);
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityState = 1;
		if( GameView.renderThread != null) {
			GameView.renderThread.pause(0,0,0,0);
		}

		Log.d(TAG, " create pause in");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
	    Log.d(TAG, " create rest in");
	    activityState = 0;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the view over under the key worker, which restoreWorker reads in the next
		// instance.
		Log.d(null, " onRetainNonConfigurationInstance in");
		HashMap<String, GameView> map = new HashMap<String, GameView>();
		map.put("worker", gameView) ;
		Log.d(null, "worker save " + GameView.renderThread);
		activityState = 3;
		return map;
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState){
		// Pauses the render thread as onPause does.
		super.onSaveInstanceState(savedInstanceState);
	    Log.d(TAG, " create save in");
	    if( GameView.renderThread != null) {
	    	GameView.renderThread.pause(0,0,0,0);
	    }
	    activityState = 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		return super.onTouchEvent(me);
	}

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hasWindowFocus = hasFocus;
    }


	public void showInterstitial() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Does nothing until a load has succeeded. A shown ad is used up: the field is
				// cleared so that the next loadInterstitial loads a new one.
				if (interstitialAd != null) {
					interstitialAd.show(MainGame.this);
					interstitialAd = null;
				}
			}
		});
	}

	/**
	 * Each load removes and re-adds the banner, so it is attached once and drawn above the frame's
	 * earlier children.
	 */
	class BannerAdListener extends AdListenerBase {
		int loadCount = 0;
		@Override
		public void onAdOpened() {
		}

		@Override
		public void onAdClosed() {
		}

		@Override
		public void onAdLoaded() {
			rootLayout.removeView(adBanner);
			rootLayout.addView(adBanner);
		}
	}

	/**
	 * Checks attachment on the calling thread, so the timer thread can call it, and posts the add
	 * to the UI thread.
	 */
	void showBanner() {
		if (rootLayout.indexOfChild(adBanner) != -1) {
			return;
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rootLayout.addView(adBanner);
				}
			});
		}
	}

	void hideBanner() {
		if (rootLayout.indexOfChild(adBanner) != -1) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rootLayout.removeView(adBanner);
				}
			});
		} else {
			return;
		}
	}

	/**
	 * A null url replaces any old banner with a new standard one at the bottom of the root, starts
	 * its load and then the interstitial's; a url instead adds a 50 dp web view with scripts
	 * enabled at the bottom, loading that page.
	 */
	void loadAd(String url , String adId) {
		AdRequestFactory bannerAdRequest;
		final int dp50 = (int) dpToPx(this, 50);
		if(url == null) {
			bannerRefreshLimit = 0;
			adRefreshThreshold = 0;
			if (adBanner != null) {
				if (rootLayout.indexOfChild(adBanner) != -1) {
					rootLayout.removeView(adBanner);
				}
				adBanner.destroy() ;
				adBanner = null ;
			}

			adBanner = new AdBannerView(this);
			adBanner.setAdSize(BannerSize.STANDARD);
			adBanner.setAdUnitId(AdConfig.current.getBannerUnitId());

			bannerAdRequest = new AdRequestFactory.Builder().build();
			adBanner.setAdListener(new BannerAdListener());

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

			adBanner.setLayoutParams(params);
			rootLayout.addView(adBanner);
			adBanner.requestFocus();
			adBanner.loadAd(bannerAdRequest);
			if(bannerRefreshLimit > 0) {
				startTimer();
			}
			//Interstitial
			adRequest = new AdRequestFactory.Builder();
			loadInterstitial();
		} else {
			webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true) ;
			webView.loadUrl(url);
			rootLayout.addView(webView , new FrameLayout.LayoutParams(display.getWidth() , dp50 , Gravity.BOTTOM));
		}
	}
}
