/*
 * Runs the game's title and menu screens as a state machine that update() steps once per frame,
 * drawing the current screen onto spriteSheet and reacting to input in the same call. The
 * constructor calls loadResources, which loads the images, builds the menu and text sprites in
 * game.spriteManager, creates the name EditText on the UI thread, connects to the ranking server
 * and starts the title music. onTouch stores each accepted touch's id in game.input.buttons[5],
 * and the menu, rank, option and help states read that record and then clear it. The online
 * ranking view is fed by networkListener, which reads packets from game.network.messages, fills
 * game.rankList and moves the waiting view to the result table by clearing the shared active flag.
 * onEnd saves game.rankList, then releases images, sounds, sprites and both sheets.
 */
package com.obvarel.game;

import image.decoder.AbstractFrameListener;
import image.decoder.BaseView;
import image.decoder.BitmapFrame;
import image.decoder.DrawBuffer;
import engine.Packet;
import image.decoder.TouchEvent;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The screens run in the order APP_INIT, LOGO_INIT, LOGO_TITLE, LOGO_MENU. From the menu the
 * player reaches LOGO_RANK, LOGO_RANKNET, LOGO_OPTION or LOGO_HELP, and stateTime and active hold
 * each screen's animation phase.
 */
public class TitleScene extends GameScene {
	/**
	 * setState matches GameView.renderThread.mode against each constant's ordinal, so reordering
	 * the constants changes which screen a given mode resumes. update has no case for LOGO_START,
	 * LOGO_MAIN, LOGO_NICK, LOGO_INFO, WAIT_INIT, LOGO_END or LOGO_MAX. In those states it draws
	 * nothing and returns true.
	 */
	public enum LogoState {
		APP_INIT,
		LOGO_INIT,
		LOGO_START,
		LOGO_TITLE,
		LOGO_MENU,
		LOGO_MAIN,
		LOGO_RANK,
		LOGO_RANKNET,
		LOGO_OPTION,
		LOGO_HELP,
		LOGO_NICK,
		LOGO_INFO,
		LOGO_ERROR,
		WAIT_INIT,
		LOGO_END,
		LOGO_MAX
	}
	
	/**
	 * update and networkListener both read this. The listener drops ranking replies unless the
	 * state is LOGO_RANKNET, and it can set the state back to LOGO_INIT.
	 */
	public LogoState state;
	float scrollOffset = 0;
	BitmapFrame ciTitleImage;
	BitmapFrame titleNameImage;
	BitmapFrame titleBackgroundImage;
	BitmapFrame pressTouchImage;
	BitmapFrame helpImage;
	BitmapFrame ciLogoImage;
	BitmapFrame cliffImage;
	BitmapFrame woodImage;
	BitmapFrame cloudImage;
	BitmapFrame grbImage;
	float startAlpha;
	float endAlpha;

	/**
	 * This is created on the UI thread by the Runnable that loadResources posts, so it can still
	 * be null for a short time after the constructor returns.
	 */
	EditText nameInput;
	/**
	 * onEnd recycles this and sets it to null when it is non-null.
	 */
	Bitmap logoBitmap;
    
	public TitleScene(GameView g, Handler h) {
		init(g, h);
        loadResources();   
    }
	
    /**
     * game.rankList is saved first, with the same begin, save, commit order used by the sound and
     * quality toggles. After that the image references are dropped, sound is released and reset,
     * the shared bitmap cache and all sprites are emptied, and both sheets are released.
     */
    @Override
    public void onEnd() {
    	game.saveStore.begin();
    	game.saveStore.save(game.rankList);
    	game.saveStore.commit();
    	
    	ciTitleImage = null;
    	titleBackgroundImage = null;
    	titleNameImage = null;
    	pressTouchImage = null;
    	ciLogoImage = null;
    	cliffImage = null;
    	woodImage = null;
    	cloudImage = null;
    	helpImage = null;
    	grbImage = null;
    	
    	nameInput.clearFocus();
    	nameInput.clearComposingText();
    	nameInput = null;
		game.soundPlayer.release();
		game.bitmapCache.clear();
		game.spriteManager.releaseAll();
		game.soundPlayer.reset();
		if (logoBitmap != null) {
			logoBitmap.recycle();
			logoBitmap = null;
		}
		
		spriteSheet.release();
		tileSheet.release();
		
		networkListener = null;
		Log.d("logo", "end");
    }
    
    /**
     * Only silences all sounds; the title music is not restarted here.
     */
    @Override
    public void onResume() {
    	game.soundPlayer.stopAll();
    }

	/**
	 * Called once per frame. It draws the current state's screen onto spriteSheet, advances
	 * stateTime by RenderThread.frameTime where the state animates, and handles at most one
	 * recorded touch. It returns false on a frame that handled a press in buttons[5] or left
	 * LOGO_RANKNET because the network was offline, and true otherwise.
	 */
	@Override
	public boolean update() {
		switch (state) {
			case APP_INIT:
				// APP_INIT lasts one frame: it requests an ad with the fixed id, resets the timer
				// and moves straight on to the intro.
				game.loadAd(null, "AD_PUBLISHER_ID");
				stateTime = 0;
				active = true;
				state = LogoState.LOGO_INIT;
				break;
			case LOGO_INIT:
				// LOGO_INIT has two phases, chosen by active. First ciTitleImage fades in on a
				// grey fill over 500 units of stateTime, with alpha 255*stateTime/500, so 250
				// gives about 127. Then a black layer grows over it for 1000 units.
				if (active) {
					spriteSheet.setColor(0xff959595);
					spriteSheet.fillRect(0, 0, BaseView.SCREEN_WIDTH, BaseView.SCREEN_HEIGHT);
					spriteSheet.setAlpha(255 * stateTime / 500);
	                spriteSheet.drawImage(ciTitleImage, BaseView.CENTER_X, BaseView.CENTER_Y, 5);
					stateTime += RenderThread.frameTime;
                    // When the fade-in reaches 500, the timer restarts at zero for the
                    // fade-to-black phase.
                    if (stateTime >= 500) {
                    	active = false;
    					stateTime = 0;
                    }                    
				}
				else {
					spriteSheet.setColor(0xff959595);
					spriteSheet.fillRect(0, 0, BaseView.SCREEN_WIDTH, BaseView.SCREEN_HEIGHT);
	                spriteSheet.drawImage(ciTitleImage, BaseView.CENTER_X, BaseView.CENTER_Y, 5);
					// The overlay alpha comes from easing.interpolate over a 1000-unit span with
					// 255 as its end value. It is drawn after the logo, so the logo darkens under
					// it.
					spriteSheet.setARGB(game.easing.interpolate(stateTime, 1000, 255), 0, 0, 0);
					spriteSheet.fillRect(0, 0, BaseView.SCREEN_WIDTH, BaseView.SCREEN_HEIGHT);
					stateTime += RenderThread.frameTime;
                    // LOGO_TITLE is entered with active true and stateTime 0, so its own fade-in
                    // starts from zero.
                    if (stateTime > 1000) {
                    	active = true;
    					stateTime = 0;
                    	state = LogoState.LOGO_TITLE;
                    }                    
				}
                // Phase one leaves the sheet alpha below 255, so alpha is restored here before any
                // later draw in this frame or in other states.
                spriteSheet.setAlpha(255);				
				break;
			case LOGO_TITLE:
				// LOGO_TITLE first fades the whole scene in over 1000 units, with alpha
				// 255*stateTime/1000. In its second phase it slides in the title name and waits
				// for a press.
				if (active) {
					spriteSheet.setColor(0xff000000);
					spriteSheet.fillRect(0, 0, BaseView.SCREEN_WIDTH, BaseView.SCREEN_HEIGHT);
					spriteSheet.setAlpha(255 * stateTime / 1000);
	                spriteSheet.drawImage(titleBackgroundImage, BaseView.CENTER_X, 0, 1);
	                spriteSheet.drawImage(cliffImage, BaseView.CENTER_X, titleBackgroundImage.height, 9);
	                // The cloud follows the global clock, not stateTime, so it keeps drifting
	                // across state changes. Its x is SCREEN_HEIGHT - (elapsed % 7001) * 1800 /
	                // 7000; elapsed 3500 gives an offset of 900, and the offset sweeps from about
	                // 0 to 1800 before it wraps. Every screen that shows the cloud uses the same
	                // expression.
	                spriteSheet.drawScaled(cloudImage, BaseView.SCREEN_HEIGHT - RenderThread.elapsed %7001 * 1800 / 7000, 92, 0, 2);
	                spriteSheet.drawImage(ciLogoImage, BaseView.CENTER_X, BaseView.SCREEN_HEIGHT - 5, 9);
	                spriteSheet.setAlpha(255);
					// The increment sits inside the test, so stateTime grows before it is
					// compared. On reaching 1000, the title name's move from y -176 to 180 starts
					// and phase two begins.
					if ((stateTime += RenderThread.frameTime) >= 1000) {
						game.easing.move(BaseView.CENTER_X, -176, BaseView.CENTER_X, 180, 1000);
						active = false;
	                    stateTime = 0;
					}
				}
				else {
					spriteSheet.setColor(0xff000000);
					spriteSheet.fillRect(0, 0, BaseView.SCREEN_WIDTH, BaseView.SCREEN_HEIGHT);
	                spriteSheet.drawImage(titleBackgroundImage, BaseView.CENTER_X, 0, 1);
	                spriteSheet.drawImage(cliffImage, BaseView.CENTER_X, titleBackgroundImage.height, 9);
	                spriteSheet.drawScaled(cloudImage, BaseView.SCREEN_HEIGHT - RenderThread.elapsed %7001 * 1800 / 7000, 92, 0, 2);
					// For the first 1000 units the title name's y comes from easing.wave. After
					// that it is fixed at 180, the end point passed to easing.move above.
					if (stateTime < 1000) {
		                spriteSheet.drawImage(titleNameImage, BaseView.CENTER_X, game.easing.wave(stateTime), 1);
		                stateTime += RenderThread.frameTime;
					}
					else {
		                spriteSheet.drawImage(titleNameImage, BaseView.CENTER_X, 180, 1);
					}
	                spriteSheet.drawImage(ciLogoImage, BaseView.CENTER_X, BaseView.SCREEN_HEIGHT - 1, 9);
	                // blink the "press touch" prompt
	                if (RenderThread.elapsed %1000 <= 500) {
	                	// The test elapsed % 1000 <= 500 holds for 501 of every 1000 clock values,
	                	// so the prompt shows about half the time.
	                	spriteSheet.drawImage(pressTouchImage, BaseView.CENTER_X, 565, 1);
	                }
					// This state reads buttons[0], not the buttons[5] record that onTouch writes;
					// onTouch also clears buttons[0] on each touch it accepts.
					if (game.input.buttons[0].pressed) {
						game.soundPlayer.play(R.raw.obvarel_select);
						active = true;
						stateTime = 0;
						state = LogoState.LOGO_MENU;
					}
				}
                
				// The grbImage badge is drawn in both phases, at the bottom-left. It appears only
				// when the device locale's ISO 3166 alpha-3 country code is KOR, and the locale is
				// checked every frame.
				if (game.context.getResources().getConfiguration().locale.getISO3Country().equals("KOR")) {
					spriteSheet.drawImage(grbImage, 1, BaseView.SCREEN_HEIGHT - 1, 8);
				}
				break;
			case LOGO_MENU:
				spriteSheet.setColor(0xff000000);
				spriteSheet.fillRect(0, 0, BaseView.SCREEN_WIDTH, BaseView.SCREEN_HEIGHT);
				// The active phase animates the move from the title layout to the menu layout over
				// 2000 units. Each offset is chosen so that, at its full easing value, it lands on
				// the fixed positions used by the settled menu and by the rank, option and help
				// screens.
				if (active) {
	                spriteSheet.drawImage(titleBackgroundImage, BaseView.CENTER_X, 0, 1);
	                // At full easing the title name goes from x CENTER_X-240 to CENTER_X-220 and
	                // from y 180 to 40. Its scale goes from 1 to 1-0.55 = 0.45, which matches the
	                // 0.45 used once the menu settles.
	                spriteSheet.drawScaled(titleNameImage, BaseView.CENTER_X - 240 + game.easing.ease(stateTime, 1000, 20), 180 - game.easing.ease(stateTime, 1000, 140), 0, 1 - game.easing.fade(stateTime, 1000, 0.55f));
	                // The cliff moves left by up to 150, and the wood panel slides in from the
	                // right edge by its own width; both end on the settled layout.
	                spriteSheet.drawImage(cliffImage, BaseView.CENTER_X - game.easing.ease(stateTime, 1000, 150), titleBackgroundImage.height, 9);
	                spriteSheet.drawImage(woodImage, BaseView.SCREEN_WIDTH - game.easing.ease(stateTime, 1000, woodImage.width), 65, 0);
	                spriteSheet.drawScaled(cloudImage, BaseView.SCREEN_HEIGHT - RenderThread.elapsed %7001 * 1800 / 7000, 92, 0, 2);
	                // The small logo slides down by its height plus 10 over only 500 units, which
	                // takes it below the bottom of the screen.
	                spriteSheet.drawImage(ciLogoImage, BaseView.CENTER_X, BaseView.SCREEN_HEIGHT - 1 + game.easing.ease(stateTime, 500, ciLogoImage.height + 10), 9);

	                // The five menu bars slide in from the right edge by up to 283, the width
	                // given to sprites 0 to 4 in loadResources. They sit in rows 60 apart, from
	                // SCREEN_HEIGHT-410 down to SCREEN_HEIGHT-170.
	                game.spriteManager.sprites[0].draw(spriteSheet, BaseView.SCREEN_WIDTH - game.easing.ease(stateTime, 2000, 283), BaseView.SCREEN_HEIGHT - 50 - 360);
	                game.spriteManager.sprites[1].draw(spriteSheet, BaseView.SCREEN_WIDTH - game.easing.ease(stateTime, 2000, 283), BaseView.SCREEN_HEIGHT - 50 - 300);
	                game.spriteManager.sprites[2].draw(spriteSheet, BaseView.SCREEN_WIDTH - game.easing.ease(stateTime, 2000, 283), BaseView.SCREEN_HEIGHT - 50 - 240);
	                game.spriteManager.sprites[3].draw(spriteSheet, BaseView.SCREEN_WIDTH - game.easing.ease(stateTime, 2000, 283), BaseView.SCREEN_HEIGHT - 50 - 180);
	                game.spriteManager.sprites[4].draw(spriteSheet, BaseView.SCREEN_WIDTH - game.easing.ease(stateTime, 2000, 283), BaseView.SCREEN_HEIGHT - 50 - 120);
					// After 2000 units the slide is done, so the menu resets stateTime and
					// switches to its interactive phase.
					if ((stateTime += RenderThread.frameTime) > 2000) {
						stateTime = 0;
						active = false;
					}
				}
				else {
	                spriteSheet.drawImage(titleBackgroundImage, BaseView.CENTER_X, 0, 1);
	                spriteSheet.drawScaled(titleNameImage, BaseView.CENTER_X - 220, 40, 0, 0.45f);
	                spriteSheet.drawImage(cliffImage, BaseView.CENTER_X - 150, titleBackgroundImage.height, 9);
	                spriteSheet.drawImage(woodImage, BaseView.SCREEN_WIDTH - woodImage.width, 65, 0);
	                spriteSheet.drawScaled(cloudImage, BaseView.SCREEN_HEIGHT - RenderThread.elapsed %7001 * 1800 / 7000, 92, 0, 2);

					// In the settled menu the bars and the sprites with ids 40 and 20 are drawn
					// through drawSpriteFade. Input is handled only in this phase.
					game.spriteManager.drawSpriteFade(spriteSheet, 0);
					game.spriteManager.drawSpriteFade(spriteSheet, 1);
					game.spriteManager.drawSpriteFade(spriteSheet, 2);
					game.spriteManager.drawSpriteFade(spriteSheet, 3);
					game.spriteManager.drawSpriteFade(spriteSheet, 4);
					game.spriteManager.drawSpriteFade(spriteSheet, 40);
					game.spriteManager.drawSpriteFade(spriteSheet, 20);
		            
					// buttons[5].id holds the touch.id saved by onTouch. The ids matched below are
					// the same indices that loadResources gives the menu bars (0 to 4), the sound
					// icon (20) and the obvarel_gh_ci image (40).
					if (game.input.buttons[5].pressed) {
						switch (game.input.buttons[5].id) {
							case 0:
								// Starting the game is only queued on the render thread as
								// EVT_GAME1; the state stays LOGO_MENU here.
								GameView.renderThread.addEvent(RenderThread.SceneEvent.EVT_GAME1);
								break;
							case 1:
								// The state becomes LOGO_RANK first. Then the online ranking is
								// launched with the game id, the version, the player's rank and
								// name, and two fixed strings.
								state = LogoState.LOGO_RANK;
								game.game.launchOnlineRanking(game.gameId, 
										game.versionName,
										1,
										game.rankList.myRank,
										game.rankList.playerName,
										"BGID",
										"2131230872");
								break;
							case 2:
								state = LogoState.LOGO_HELP;
								stateTime = 0;
								active = true;
								break;
							case 3:
								state = LogoState.LOGO_OPTION;
								break;
							case 4:
								game.game.finish();
								break;
							case 20:
								// The sound toggle stores its state in game.rankList.bestScore, 0
								// for off and 1 for on. It swaps sprite 20's image and
								// defaultImage to match, then saves rankList through saveStore.
								if (game.soundPlayer.enabled) {
									game.rankList.bestScore = 0;
									game.soundPlayer.stop();
									game.soundPlayer.enabled = false;
							        game.spriteManager.sprites[20].image = spriteSheet.loadImage(R.drawable.sound_off, game.bitmapCache);
							        game.spriteManager.sprites[20].defaultImage = game.spriteManager.sprites[20].image;
								}
								else {
									game.rankList.bestScore = 1;
									game.soundPlayer.enabled = true;
									game.soundPlayer.start(true);
							        game.spriteManager.sprites[20].image = spriteSheet.loadImage(R.drawable.sound_on, game.bitmapCache);
							        game.spriteManager.sprites[20].defaultImage = game.spriteManager.sprites[20].image;
								}
								game.saveStore.begin();
						    	game.saveStore.save(game.rankList);
						    	game.saveStore.commit();
								break;
							case 40:
								game.game.openUrl("");
								break;
							default:
								break;
						}
						// Any press, even an id that no case handles, plays the select sound,
						// unlocks the sprite manager and clears buttons[5] and buttons[2]. That
						// lets onTouch record the next touch, and the frame returns false. The
						// same block ends every state that handles input.
						game.soundPlayer.play(R.raw.obvarel_select);
						game.spriteManager.locked = false;
						game.input.buttons[5].pressed = false;
						game.input.buttons[2].pressed = false;
						return false;
					}
				}
				break;
			case LOGO_RANK:
				spriteSheet.setColor(0xff000000);
				spriteSheet.fillRect(0, 0, BaseView.SCREEN_WIDTH, BaseView.SCREEN_HEIGHT);
                spriteSheet.drawImage(titleBackgroundImage, BaseView.CENTER_X, 0, 1);
                spriteSheet.drawScaled(titleNameImage, BaseView.CENTER_X - 220, 40, 0, 0.45f);
                spriteSheet.drawImage(cliffImage, BaseView.CENTER_X - 150, titleBackgroundImage.height, 9);
                spriteSheet.drawImage(woodImage, BaseView.SCREEN_WIDTH - woodImage.width, 65, 0);
                spriteSheet.drawScaled(cloudImage, BaseView.SCREEN_HEIGHT - RenderThread.elapsed %7001 * 1800 / 7000, 92, 0, 2);

                spriteSheet.setColor(0xcc000000);
				spriteSheet.drawRoundRect(BaseView.CENTER_X - 200, BaseView.CENTER_Y - 250, 400, 500, 10, 10, Paint.Style.FILL);
                spriteSheet.setColor(0xffFFFFFF);
				spriteSheet.setTextSize(40, 1);
		        spriteSheet.drawString("RANK LIST", BaseView.CENTER_X, BaseView.CENTER_Y - 250, 1);
				spriteSheet.setTextSize(18, 1);
				// The local list is always drawn as ten rows, 35 apart, starting at CENTER_Y-160,
				// using getRankText(false, i).
				for (int i = 0; i<10; i++) {
					spriteSheet.drawString(game.rankList.getRankText(false, i), BaseView.CENTER_X - 190, BaseView.CENTER_Y - 160 + i * 35, 0);
				}
		        
				game.spriteManager.drawSpriteFade(spriteSheet, 10);
				game.spriteManager.drawSpriteFade(spriteSheet, 11);
	            	
				// Sprite 10 goes back to the settled menu, and sprite 11 asks the server for the
				// online list.
				if (game.input.buttons[5].pressed) {
					switch (game.input.buttons[5].id) {
						case 10:
							stateTime = 0;
							active = false;
							state = LogoState.LOGO_MENU;
							break;
						case 11:
							// With no connection, the player gets the info dialog and goes back to
							// the menu instead of waiting.
							if (!game.network.isConnected()) {
								game.showDialogById(1, "INFO", game.context.getString(R.string.obvarel_info_sever));
								active = false;
								stateTime = 0;
								state = LogoState.LOGO_MENU;
								return false;
							}
				
							// request the online ranking list
							Packet packet = new Packet();
							// The request asks for at most 10 entries. UID is sent only when
							// myRank is zero or more.
							packet.setType("RRG");
							packet.putString("GID", game.gameId);
							packet.putString("TID", "0");
							packet.putInt("MAX", 10);
							if (game.rankList.myRank >= 0) {
								packet.putInt("UID", game.rankList.myRank);
							}
							packet.putString("VER", game.versionName);
							
							// The state becomes LOGO_RANKNET before send, because networkListener
							// discards RRG replies in any other state. Setting active to true
							// marks the wait for the reply.
							stateTime = 0;
							active = true;
							state = LogoState.LOGO_RANKNET;
							game.network.send(packet, networkListener);
				
							packet.clear();
							packet.release();
							break;
						default:
							break;
					}
					game.soundPlayer.play(R.raw.obvarel_select);
					game.spriteManager.locked = false;
					game.input.buttons[5].pressed = false;
					game.input.buttons[2].pressed = false;
					return false;
				}
				break;
			case LOGO_RANKNET:
				spriteSheet.setColor(0xff000000);
				spriteSheet.fillRect(0, 0, BaseView.SCREEN_WIDTH, BaseView.SCREEN_HEIGHT);
                spriteSheet.drawImage(titleBackgroundImage, BaseView.CENTER_X, 0, 1);
                spriteSheet.drawScaled(titleNameImage, BaseView.CENTER_X - 220, 40, 0, 0.45f);
                spriteSheet.drawImage(cliffImage, BaseView.CENTER_X - 150, titleBackgroundImage.height, 9);
                spriteSheet.drawImage(woodImage, BaseView.SCREEN_WIDTH - woodImage.width, 65, 0);
                spriteSheet.drawScaled(cloudImage, BaseView.SCREEN_HEIGHT - RenderThread.elapsed %7001 * 1800 / 7000, 92, 0, 2);
                
				// While active is true the reply has not arrived yet. If game.network.online is
				// false the wait is abandoned for the menu; otherwise the wait message is drawn.
				// networkListener sets active to false once it has processed the RRG reply.
				if (active) {
					if (!game.network.online) {
						game.showDialogById(1, "INFO", game.context.getString(R.string.obvarel_info_sever));
						active = false;
						stateTime = 0;
						state = LogoState.LOGO_MENU;
						return false;
					}
					else {
						spriteSheet.drawParagraph("Please Wait ...", BaseView.CENTER_X - 190, BaseView.CENTER_Y - 100, 380,
								0, 0xffFFFF00, 55);
						// This break skips the back and next buttons, so neither can be pressed
						// while waiting. A touch made during the wait stays recorded in buttons[5]
						// and is handled once the table shows.
						break;
					}
				}
				else {
					spriteSheet.setColor(0xcc000000);
					spriteSheet.drawRoundRect(BaseView.CENTER_X - 200, BaseView.CENTER_Y - 250, 400, 500, 10, 10, Paint.Style.FILL);
					spriteSheet.setColor(0xffFFFFFF);
					spriteSheet.setTextSize(40, 1);
					spriteSheet.drawString(game.context.getString(R.string.obvarel_rank_info),
							BaseView.CENTER_X, BaseView.CENTER_Y - 250, 1);
					spriteSheet.setTextSize(16, 1);
			        
					if (!active) {
						spriteSheet.drawString("Rank", BaseView.CENTER_X - 190, BaseView.CENTER_Y - 185, 0);
						spriteSheet.drawString("SCORE", BaseView.CENTER_X - 130, BaseView.CENTER_Y - 185, 0);
						spriteSheet.drawString("NAME", BaseView.CENTER_X, BaseView.CENTER_Y - 185, 1);
						spriteSheet.drawString("NATION", BaseView.CENTER_X + 190, BaseView.CENTER_Y - 185, 2);

						RankList.RankEntry entry;
						// Each row comes from game.rankList.getEntry(true, i). An entry with a
						// null name shows as No Rank. Otherwise its rankNo, name and date go under
						// the SCORE, NAME and NATION headings.
						for (int i = 0; i < 10; i++) {
							entry = game.rankList.getEntry(true, i);
							spriteSheet.drawString("NO."+(i+1),
									BaseView.CENTER_X - 190, BaseView.CENTER_Y -150 + i * 35, 0);
							if (entry.name == null) {
								spriteSheet.drawString("No Rank",
										BaseView.CENTER_X, BaseView.CENTER_Y -150 + i * 35, 1);
							}
							else {
								spriteSheet.drawString(""+entry.rankNo,
										BaseView.CENTER_X - 130, BaseView.CENTER_Y -150 + i * 35, 0);
								spriteSheet.drawString(""+entry.name,
										BaseView.CENTER_X - 40, BaseView.CENTER_Y -150 + i * 35, 0);
								spriteSheet.drawString(""+entry.date,
										BaseView.CENTER_X + 190, BaseView.CENTER_Y -150 + i * 35, 2);
							}
						}
						// mode holds the last positive NRANK from a reply; when it is set, it is
						// appended to the obvarel_wrank_info text below the table.
						if (game.rankList.mode > 0) {
							spriteSheet.drawString(game.context.getString(R.string.obvarel_wrank_info) + game.rankList.mode,
									BaseView.CENTER_X, BaseView.CENTER_Y -150 + 360, 1);
						}
	    	        }
				}
				game.spriteManager.drawSpriteFade(spriteSheet, 10);
				game.spriteManager.drawSpriteFade(spriteSheet, 11);

				// Here sprite 10 goes back to the local LOGO_RANK list, and sprite 11 goes to the
				// menu.
				if (game.input.buttons[5].pressed) {
					switch (game.input.buttons[5].id) {
						case 10:
							stateTime = 0;
							active = false;
							state = LogoState.LOGO_RANK;
							break;
						case 11:
							stateTime = 0;
							active = false;
							state = LogoState.LOGO_MENU;
							break;
						default:
							break;
					}
					game.soundPlayer.play(R.raw.obvarel_select);
					game.spriteManager.locked = false;
					game.input.buttons[5].pressed = false;
					game.input.buttons[2].pressed = false;
					return false;
				}
				break;
			case LOGO_OPTION:
                // The option screen shows the back button (sprite 10) and the quality label
                // (sprite 30), which acts as a toggle.
                spriteSheet.drawImage(titleBackgroundImage, BaseView.CENTER_X, 0, 1);
                spriteSheet.drawScaled(titleNameImage, BaseView.CENTER_X - 220, 40, 0, 0.45f);
                spriteSheet.drawImage(cliffImage, BaseView.CENTER_X - 150, titleBackgroundImage.height, 9);
                spriteSheet.drawImage(woodImage, BaseView.SCREEN_WIDTH - woodImage.width, 65, 0);
                spriteSheet.drawScaled(cloudImage, BaseView.SCREEN_HEIGHT - RenderThread.elapsed %7001 * 1800 / 7000, 92, 0, 2);

                spriteSheet.setColor(0xcc000000);
				spriteSheet.drawRoundRect(BaseView.CENTER_X - 200, BaseView.CENTER_Y - 250, 400, 500, 10, 10, Paint.Style.FILL);

				game.spriteManager.drawSpriteFade(spriteSheet, 10);
				game.spriteManager.drawSpriteFade(spriteSheet, 30);
	            	
				if (game.input.buttons[5].pressed) {
					switch (game.input.buttons[5].id) {
						case 10:
							stateTime = 0;
							active = false;
							state = LogoState.LOGO_MENU;
							break;
						case 30:
							// Quality is stored in game.rankList.losses: 0 means high, with
							// setQuality(false, true), and 1 means low. A press flips it, rebuilds
							// sprite 30's label with the same text choice loadResources makes, and
							// saves rankList.
							if (game.rankList.losses == 0) {
								game.rankList.losses = 1;
								spriteSheet.setQuality(false, false);
							}
							else {
								game.rankList.losses = 0;
								spriteSheet.setQuality(false, true);
							}
							game.spriteManager.createOutlinedTextSprite(game, 30, 
									((game.rankList.losses == 0)?
											game.context.getString(R.string.obvarel_quality) + " : " + game.context.getString(R.string.obvarel_high):
												game.context.getString(R.string.obvarel_quality) + " : " + game.context.getString(R.string.obvarel_low)),
											40, 0xffFFFFFF, 0xff000000, BaseView.CENTER_X, BaseView.CENTER_Y, 5);
							game.saveStore.begin();
					    	game.saveStore.save(game.rankList);
					    	game.saveStore.commit();
							break;
						default:
							break;
					}
					game.soundPlayer.play(R.raw.obvarel_select);
					game.spriteManager.locked = false;
					game.input.buttons[5].pressed = false;
					game.input.buttons[2].pressed = false;
					return false;
				}
				break;
			case LOGO_ERROR:
				// This shows game.network.message in a panel. A press on buttons[0] clears
				// network.status and returns to the title with stateTime already at 1000, so the
				// title's fade-in ends on its first frame and the name slide starts at once.
				spriteSheet.drawImage(titleBackgroundImage, BaseView.CENTER_X, 0, 1);
				spriteSheet.setColor(0xcc000000);
				spriteSheet.drawRoundRect(BaseView.CENTER_X - 200, BaseView.CENTER_Y - 100, 400, 300, 10, 10, Paint.Style.FILL);
		        spriteSheet.drawParagraph(game.network.message,
		        		BaseView.CENTER_X - 190, BaseView.CENTER_Y - 100, 380, 0, 0xffFFFFFF, 25);
		            
				if (game.input.buttons[0].pressed) {
					game.network.status = 0;
					active = true;
					stateTime = 1000;
					state = LogoState.LOGO_TITLE;
				}
				break;
			case LOGO_HELP:
				// The help screen draws helpImage and the credit text. Only sprite 10 changes the
				// state, but any recorded press is still cleared and the frame returns false.
				spriteSheet.drawImage(titleBackgroundImage, BaseView.CENTER_X, 0, 1);
                spriteSheet.drawScaled(titleNameImage, BaseView.CENTER_X - 220, 40, 0, 0.45f);
                spriteSheet.drawImage(cliffImage, BaseView.CENTER_X - 150, titleBackgroundImage.height, 9);
                spriteSheet.drawImage(woodImage, BaseView.SCREEN_WIDTH - woodImage.width, 65, 0);
                spriteSheet.drawScaled(cloudImage, BaseView.SCREEN_HEIGHT - RenderThread.elapsed %7001 * 1800 / 7000, 92, 0, 2);
				spriteSheet.drawImage(helpImage, BaseView.CENTER_X, 10, 1);
				spriteSheet.setColor(0xaa000000);
		        spriteSheet.drawRoundRect(BaseView.CENTER_X - 200, 430, 400, 300, 10, 10, Paint.Style.FILL);
		        spriteSheet.drawParagraph(game.context.getString(R.string.obvarel_credit), BaseView.CENTER_X - 180, 420, 360, 0, 0xffFFFFFF, 30);
		            
				game.spriteManager.drawSpriteFade(spriteSheet, 10);
				if (game.input.buttons[5].pressed) {
					if (game.input.buttons[5].id == 10) {
						stateTime = 0;
						active = false;
						state = LogoState.LOGO_MENU;
					}
		    		game.soundPlayer.play(R.raw.obvarel_select);
		    		game.spriteManager.locked = false;
		    		game.input.buttons[5].pressed = false;
		    		game.input.buttons[2].pressed = false;
					return false;
				}
				break;			
		}
		return true;
	}

	/**
	 * Playback is paused and the player released; onResume only stops sounds, so this scene does
	 * not restart playback.
	 */
	@Override
	public void onPause() {
		game.soundPlayer.pause();
		game.soundPlayer.release();
	}
	
	/**
	 * Only one touch is recorded at a time. While an earlier touch in buttons[5] is still
	 * unhandled, new touches are ignored and not marked consumed. Otherwise the touch is marked
	 * DrawBuffer.TOUCH_CONSUMED, its id is stored in buttons[5] and buttons[0] is cleared.
	 */
	@Override
	public void onTouch(TouchEvent touch) {
		int button = touch.id;
		
		if (game.input.buttons[5].pressed) {
			return;
		}
		touch.result = DrawBuffer.TOUCH_CONSUMED;
	    game.input.buttons[0].pressed = false;
	    game.input.buttons[5].pressed = true;
	    game.input.buttons[5].id = button;
	}
	
	/**
	 * Resets the scene to APP_INIT with the timer at zero and active set, so update starts from
	 * the ad request unless the render thread asks to resume elsewhere. Every image is loaded
	 * through game.bitmapCache, which onEnd clears.
	 */
	public void loadResources() { 
		state = LogoState.APP_INIT;
		active = true;
		stateTime = 0;
		// Both sheets are released before any image is loaded onto them.
		spriteSheet.release();
		tileSheet.release();
		
        ciTitleImage = spriteSheet.loadImage(R.drawable.obvarel_ci_title, game.bitmapCache);
        titleBackgroundImage = spriteSheet.loadImage(R.drawable.obvarel_title, game.bitmapCache);
        titleNameImage = spriteSheet.loadImage(R.drawable.obvarel_titlename, game.bitmapCache);
        pressTouchImage = spriteSheet.loadImage(R.drawable.obvarel_presstouch, game.bitmapCache);
        ciLogoImage = spriteSheet.loadImage(R.drawable.obvarel_ci_title, game.bitmapCache);
        cliffImage = spriteSheet.loadImage(R.drawable.obvarel_cliff, game.bitmapCache);
        woodImage = spriteSheet.loadImage(R.drawable.obvarel_wood, game.bitmapCache);
        cloudImage = spriteSheet.loadImage(R.drawable.obvarel_cloud, game.bitmapCache);
        helpImage = spriteSheet.loadImage(R.drawable.obvarel_help, game.bitmapCache);
        grbImage = spriteSheet.loadImage(R.drawable.obvarel_grb, game.bitmapCache);

        BitmapFrame menubar = spriteSheet.loadImage(R.drawable.obvarel_menubar, game.bitmapCache);
        
        // Sprites 0 to 4 are the five 283 by 56 menu bars, set in the column that LOGO_MENU slides
        // them into. setSpriteImages pairs each mode image with the shared menubar image.
        game.spriteManager.setSprite(0, BaseView.SCREEN_WIDTH - 283, BaseView.SCREEN_HEIGHT - 50 - 360, 283, 56);
        game.spriteManager.setSprite(1, BaseView.SCREEN_WIDTH - 283, BaseView.SCREEN_HEIGHT - 50 - 300, 283, 56);
        game.spriteManager.setSprite(2, BaseView.SCREEN_WIDTH - 283, BaseView.SCREEN_HEIGHT - 50 - 240, 283, 56);
        game.spriteManager.setSprite(3, BaseView.SCREEN_WIDTH - 283, BaseView.SCREEN_HEIGHT - 50 - 180, 283, 56);
        game.spriteManager.setSprite(4, BaseView.SCREEN_WIDTH - 283, BaseView.SCREEN_HEIGHT - 50 - 120, 283, 56);
        game.spriteManager.setSpriteImages(0, 260, 5, 2, 0, 0, 0, spriteSheet.loadImage(R.drawable.obvarel_mode_0, game.bitmapCache), menubar);
        game.spriteManager.setSpriteImages(1, 260, 5, 2, 0, 0, 0, spriteSheet.loadImage(R.drawable.obvarel_mode_2, game.bitmapCache), menubar);
        game.spriteManager.setSpriteImages(2, 260, 5, 2, 0, 0, 0, spriteSheet.loadImage(R.drawable.obvarel_mode_4, game.bitmapCache), menubar);
        game.spriteManager.setSpriteImages(3, 260, 5, 2, 0, 0, 0, spriteSheet.loadImage(R.drawable.obvarel_mode_3, game.bitmapCache), menubar);
        game.spriteManager.setSpriteImages(4, 260, 5, 2, 0, 0, 0, spriteSheet.loadImage(R.drawable.obvarel_mode_5, game.bitmapCache), menubar);


        // Sprites 10 and 11 are outlined text buttons at the bottom-left and bottom-right, 100 in
        // from each edge. Sprite 30 is the quality label, whose text depends on
        // game.rankList.losses.
        game.spriteManager.createOutlinedTextSprite(game, 10, game.context.getString(R.string.obvarel_back), 40, 0xffFFFFFF, 0xff000000,
        		100, BaseView.SCREEN_HEIGHT - 50, 5);
        game.spriteManager.createOutlinedTextSprite(game, 11, game.context.getString(R.string.obvarel_next), 40, 0xffFFFFFF, 0xff000000,
        		BaseView.SCREEN_WIDTH - 100, BaseView.SCREEN_HEIGHT - 50, 5);
        game.spriteManager.createOutlinedTextSprite(game, 30, 
        		((game.rankList.losses == 0)?
        				game.context.getString(R.string.obvarel_quality) + " : " + game.context.getString(R.string.obvarel_high):
        					game.context.getString(R.string.obvarel_quality) + " : " + game.context.getString(R.string.obvarel_low)),
        				40, 0xffFFFFFF, 0xff000000, BaseView.CENTER_X, BaseView.CENTER_Y, 5);

        // Sprite 20 starts with the image that matches the current sound setting, so the icon
        // agrees with the toggle in the menu.
        if (game.soundPlayer.enabled) {
            game.spriteManager.setSpriteImage(20, BaseView.SCREEN_WIDTH, BaseView.SCREEN_HEIGHT - 5, 0, 0, 10, spriteSheet.loadImage(R.drawable.sound_on, game.bitmapCache));
        } 
        else {
        	game.spriteManager.setSpriteImage(20, BaseView.SCREEN_WIDTH, BaseView.SCREEN_HEIGHT - 5, 0, 0, 10, spriteSheet.loadImage(R.drawable.sound_off, game.bitmapCache));
        }
        game.spriteManager.setSpriteImage(40, 0, BaseView.SCREEN_HEIGHT - 1, 0, 0, 8, spriteSheet.loadImage(R.drawable.obvarel_gh_ci, game.bitmapCache));
        
        // resume at the state requested by the render thread
        if (GameView.renderThread.mode != 0) {
			// LOGO_TITLE is the fallback, because setState leaves it in place when mode matches no
			// LogoState ordinal; mode 4 resumes at LOGO_MENU and plays its slide-in, since active
			// is true and stateTime is 0. Resetting mode to 0 means a later load is not redirected
			// unless mode is set again.
			active = true;
			stateTime = 0;
        	state = LogoState.LOGO_TITLE;
        	startAlpha = 0;
        	endAlpha = 1;
        	setState(GameView.renderThread.mode);
        	GameView.renderThread.mode = 0;
        }
        
		// The listener returns false for every editor action, which leaves the EditText's default
		// handling in place.
		TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		        return false;
		    }
		};
		
		// The EditText is created and configured inside runOnUiThread, because Android views
		// belong to the UI thread. It is prefilled with game.rankList.playerName and limited to a
		// single line of at most 12 characters.
		game.game.runOnUiThread(new Runnable() {
			@Override
			public void run() {
    			nameInput = new EditText(game.context);
    			nameInput.setOnEditorActionListener(listener);
    			nameInput.setText(game.rankList.playerName);
    			nameInput.setTextSize(8);
    	        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
    	        		LinearLayout.LayoutParams.FILL_PARENT, 
    	        		LinearLayout.LayoutParams.WRAP_CONTENT,
    	        		0);
    			nameInput.setLayoutParams(param);
    			nameInput.setSingleLine();
    			InputFilter[] filters = {new InputFilter.LengthFilter(12)};
    			nameInput.setFilters(filters);
			}
		});
		// The ranking connection is opened and started with the current session while the title
		// runs, before LOGO_RANK checks game.network.isConnected().
		game.network.connect("rank-server.example", 5070);
		game.network.start(game.network.session);
        // The title music is set with playBgm and then started.
        game.soundPlayer.playBgm(R.raw.obvarel_title);
    	game.soundPlayer.start(true);
	}
	
	/**
	 * This looks for the LogoState whose ordinal is s. If none matches, which means s is below 0
	 * or at least 16, state is left unchanged.
	 */
	public void setState(int s) {
		for (int i=0; i<LogoState.values().length; i++) {
			if (LogoState.values()[i].ordinal() == s) {
				state = LogoState.values()[i];
				return;
			}
		}
	}

    // Handles packets received from the ranking server.
    AbstractFrameListener networkListener = new AbstractFrameListener() {
   		// This does nothing when messageCount is zero. Otherwise it walks the whole of
   		// game.network.messages, not only messageCount entries. Each handled packet is removed and
   		// i is decremented, so the packet that slides into slot i is not skipped, and packets of
   		// unknown types stay in the list. flush runs after each non-null packet except discarded
   		// RRG replies.
   		@Override
   		public void onFrame(int messageCount) {
   	        Packet packet;

       		if (messageCount != 0) {
   	       		for (int i = 0; i < game.network.messages.size(); i++) {
   	       			packet = game.network.messages.get(i);
   	       	        if (packet != null) {
   	                	if (packet.getType().equals("RRG")) {
   	                		// A ranking reply that arrives after the player has left LOGO_RANKNET
   	                		// is removed and ignored, so it cannot overwrite the table or clear
   	                		// active in another state.
   	                		if (state != LogoState.LOGO_RANKNET) {
   	                			game.network.messages.remove(i);
   	                			i--;
   	                			continue;
   	                		}
   	                		game.network.messages.remove(i);
   	                			i--;
	                		// A positive NRANK is kept in game.rankList.mode for the LOGO_RANKNET
	                		// footer; zero or less leaves the previous value.
	                		int nRank = packet.getInt("NRANK");
	                		if (nRank > 0) {
	                            game.rankList.mode = nRank;
	                		}
   	                        int max = packet.getInteger("MAX");
   	                        	
   	                        // The online list (the true flag) is cleared and reset. Then max
   	                        // entries are added from the packet's SC, NM and NT fields, each with
   	                        // 1 as the third argument.
   	                        game.rankList.clearList(true);
   	                        game.rankList.resetList(true);
   	                        	
   	                        for (int count=0; count<max; count++) {				
   	                			game.rankList.addEntry(true,
   	                					packet.getInteger("SC"),
   	                					1,
   	                					packet.getName("NM"),
   	                					packet.getName("NT"));
   	                        }
   	                        // Clearing active is what switches LOGO_RANKNET from the wait message
   	                        // to the table.
   	                        active = false;
   	                	}
   	                	else if (packet.getType().equals("NOT")) {
   	                		game.network.messages.remove(i);
   	            			i--;
   	                		// A NOT packet only shows its TXT in an info dialog.
   	                		game.showDialogById(1, "INFO", packet.getText("TXT"));
   	                	}
   	                	else if (packet.getType().equals("XUX")) {
   	                		// XUX stores the URL on game and shows dialog 9 with the text. It
   	                		// opens the URL only when the URL is non-null.
   	                		game.url = packet.getText("URL");
   	                		game.showDialogById(9, "INFO", packet.getText("TXT"));
   	                		game.network.messages.remove(i);
   	            			i--;
   	                		if (game.url != null) {
   	                			game.game.openUrl(game.url);
   	                		}
   	                	}
   	                	else if (packet.getType().equals("ADG")) {
   	                		game.network.messages.remove(i);
   	            			i--;
   	                		// ADG passes URL and AID to loadAd and shows TXT when present. When
   	                		// AID is present it sends the scene back to LOGO_INIT, leaving active
   	                		// and stateTime as they are, so which intro phase runs depends on
   	                		// their current values.
   	                		game.loadAd(packet.getText("URL"), packet.getText("AID"));
                            String text = packet.getText("TXT");
                            if (text != null) {
                            	game.showDialogById(1, "INFO", text);
                            }
                            if (packet.getText("AID") != null) {
                            	state = LogoState.LOGO_INIT;
                            }
   	                	}
   	                	else if (packet.getType().equals("ERR")) {
   	                		game.network.messages.remove(i);
   	                		i--;
		                	game.showDialogById(1, "INFO", packet.getText("TXT"));
   	            			// ERR shows TXT, then sets active to true and stateTime to 1000. In
   	            			// LOGO_RANKNET this keeps the wait branch; in LOGO_TITLE it ends the
   	            			// fade-in on the next frame.
   	            			active = true;
   	            			stateTime = 1000;
   	                	}
   		        		game.network.flush();
   	       	        }
   	       		}
   			}
       	}
    };    
}
