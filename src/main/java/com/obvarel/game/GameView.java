/*
 * Hosts the game's drawing surface and holds the shared game state. The constructor builds the
 * input, sprite, flag, painter and audio objects, then loads the saved RankList from SaveStore,
 * writing defaults when none exists. The surface callbacks drive the render loop: surfaceCreated
 * sets MainGame.activityState to 0, and surfaceChanged calls initSurface to build the two
 * DrawBuffers and scale factors. surfaceChanged then hands those buffers to a RenderThread and
 * starts or resumes it, and surfaceDestroyed stops and joins that thread. Touch events are queued
 * on the current scene for the render thread to process, and release tears everything down.
 */
package com.obvarel.game;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import data.SaveStore;
import engine.Audio;
import image.decoder.BaseView;
import image.decoder.DrawBuffer;
import engine.Flags;
import image.decoder.GameCommand;
import image.decoder.InputState;
import engine.Overlay;
import engine.Painter;
import engine.Sound;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Panel that displays the main game surface.
  * The current scene, buffers, audio and the render thread are held here.
 */
public class GameView extends BaseView {

    /**
     * Static, so the thread reference is shared by every view instance; surfaceChanged replaces it
     * and surfaceDestroyed sets it to null.
     */
    public static RenderThread renderThread = null;
    public String versionName = "1.0.0";
    public static boolean useDefaultSize = false;
    public SpriteManager spriteManager;
    public GameScene currentScene;
    public RankList rankList;
    String gameId = "gh_dprincess";
    public SaveStore saveStore;
    public ViewState viewState;
    public View overlayView;

    String countryCode = null;

    public boolean showLogo = true;
    public boolean surfaceReady = false;
    public MainGame game;

    public GameView(Context context, AttributeSet attrs, MainGame game)
    {
	    super(context, attrs);
	    this.context = context;
	    this.game = game;
	    this.attrs = attrs;

	    // obtain the surface holder to manipulate canvas - cb methods surface created etc
	    holder = getHolder();
	    holder.addCallback(this);
	
	    rankList = new RankList();
	    input = new InputState();
	    // Nothing here starts this thread. An unstarted thread is not alive, so the first
	    // surfaceChanged replaces it with a new one.
	    renderThread = new RenderThread(getHolder(), this); 
	    
	    spriteManager = new SpriteManager();
	    flags = new Flags();
	    painter = new Painter();

	    
        soundPlayer = new Audio(context);
	    
	// The store stays open only for the load, or the default save, below. close runs afterwards
	// even when either of them throws an Exception.
	saveStore = new SaveStore(context, "mawangrt2");
    saveStore.open();
	versionName = context.getString(R.string.obvarel_app_ver);
	try {
        // Defaults are written only when no save exists. initSurface reads losses as the buffer
        // options and bestScore as the volume and the sound toggle.
        RankList r = saveStore.load();
        if(r == null) {
            r = rankList;
            r.myRank = -1; //not in list/no rank
            r.losses = 1;
            r.bestScore = 1;
            r.draws =1;
            r.total = 0;
            r.stage = 0;
            r.playerName = "";
            r.versionName = versionName;
            saveStore.save(r);
        }
        else {
            // A loaded record replaces the one built above, and that record's placeholder lists
            // are dropped first.
            rankList.clearAll();
            rankList = r;
        }
	} catch (Exception ex) {
	    Logger.getLogger(GameView.class.getName()).log(Level.SEVERE, null, ex);
	}
	saveStore.close();
	sound = new Sound(game);

	setDrawingCacheEnabled(true);
	viewState = new ViewState(this);
	Log.d(this.toString(), "INIT ");
		    screenWidth = 0;
	viewWidth = 0;
    }

    /**
     * Does nothing unless initSurface has run. Clearing surfaceReady at the end lets a later
     * initSurface rebuild the buffers and overlay.
     */
    public void release() {
        if(!surfaceReady) return;
        overlayView = null;
        if (renderThread != null) {
        	renderThread.endScene(0,0,0,0);
        }
        // endScene sets currentScene to null, but when a pending event was queued it builds a new
        // scene through addEvent; this block ends whatever scene is left.
        if (this.currentScene != null){
        	this.currentScene.commandQueue.clear();
        	this.currentScene.commandQueue = null;
        	this.currentScene.onEnd();
        }
        this.currentScene = null;
        if (this.overlay != null) this.overlay.release();
        this.overlay = null;
        if (this.spriteManager != null) {
            this.spriteManager.clearAll();
            this.spriteManager = null;
        }
        
        if (this.soundPlayer != null) { this.soundPlayer.release(); this.soundPlayer = null; }
        if (this.sound != null) { this.sound.release(); this.sound = null; }

        if (this.mainBuffer != null) this.mainBuffer.release();
        this.mainBuffer = null;
        if (this.subBuffer != null) this.subBuffer.release();
        this.subBuffer = null;
        this.painter = null;
	surfaceReady = false;
    }
    
    /**
     * The work is handed to the activity through runOnUiThread, so this can be called from the
     * render thread.
     */
    public void loadAd(final String url, final String adId) {
        game.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                game.loadAd(url, adId);
            }
        });
    }

    public void showDialogById(final int dialogId, String title, String message) {
        // Title and message are stored before posting so the dialog, built on the UI thread, can
        // read them. removeDialog runs first so Android rebuilds the dialog instead of showing a
        // cached one with old text.
        this.dialogTitle = title;
        this.dialogMessage = message;
        game.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                game.removeDialog(dialogId);
                game.showDialog(dialogId);
            }
        });
    }

     /**
      * Scale is the view size over the logical screen size; a 480-wide screen in a 720-wide view
      * gives scaleX 1.5. screenWidth and screenHeight must already be set by initSurface, since
      * the constructor leaves screenWidth at 0 and float division by 0 gives infinity, not an
      * exception.
      */
     public void setViewSize(int x,int y){
         viewWidth = x;
         viewHeight = y;
         scaleX =  (float)x / screenWidth;
    scaleY =  (float)y / screenHeight;
        Log.d(this.toString(), x + "_INIT_" + y);
    }

    public void initSurface(int w,int h){

    	System.gc();
    	// Returns at once when already set up, so the buffers are built once per surface until
    	// release clears surfaceReady.
    	if(surfaceReady)return; 
		this.screenWidth = w;
		this.viewWidth = w;
		this.screenHeight = h;
		this.viewHeight = h;

        // Unless useDefaultSize is set, the game draws at the fixed SCREEN_WIDTH by SCREEN_HEIGHT
        // and the scale maps that size onto the real surface. With useDefaultSize set, the logical
        // size equals w and h, so both scales are 1.
        if(!useDefaultSize){
            this.screenWidth = SCREEN_WIDTH;
            this.screenHeight = SCREEN_HEIGHT;
        }
	scaleX =  (float)w / screenWidth;
	scaleY =  (float)h / screenHeight;
	centerX = screenWidth / 2;
	centerY = screenHeight / 2;
	// Both buffers use the logical size. surfaceChanged makes mainBuffer the thread's back buffer
	// and subBuffer its front buffer.
	mainBuffer = new DrawBuffer(new Canvas(), 0, 0, screenWidth, screenHeight);
	subBuffer = new DrawBuffer(new Canvas(),0, 0, screenWidth, screenHeight);
	mainBuffer.setContext(context);
	subBuffer.setContext(context);
	// Saved settings are applied here. Negated Flags.isOn of losses is the buffer's second quality
	// argument, and bestScore gives the volume and, through Flags.isOn, whether sound is enabled.
	mainBuffer.setQuality( false, !Flags.isOn(rankList.losses));
	soundPlayer.setVolume(rankList.bestScore);
	soundPlayer.setEnabled(Flags.isOn(rankList.bestScore));
        bufferId = mainBuffer.getBufferId();
	bufferCount = mainBuffer.getBufferCount();
	surfaceReady = true;
	// The overlay is created once and kept across later calls, and it is reset to opaque black
	// each time.
	if (this.overlay == null) this.overlay = new Overlay(mainBuffer);
        this.overlay.setColor(0xFF000000);
	
   }
   
    /**
     * Only asks the loop to stop by clearing running and does not wait for it, which is why
     * surfaceDestroyed joins afterwards.
     */
    public void stopThread(){
    	
    	if (renderThread  == null) return;
    	if(renderThread.isAlive()){
    		renderThread.setRunning(false);
    		System.gc();
    		Log.d(this.toString(), "thread close" + renderThread);
    	}
    	if(renderThread.isAlive()){
    		System.out.println("th live!!!. ^^;");
    	}else{
    		renderThread.setRunning(false);
    		System.gc();
    		Log.d(this.toString(), "thread close" + renderThread);
    	}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event runs later on the render thread, when drawFrame calls processCommands.
        // Returning true consumes every touch; with no scene the touch is dropped.
        if (currentScene != null)  currentScene.enqueue(new GameCommand(event));
        return true;
    }

    public void setDisplay(Display display) {
        this.display = display;
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(this.toString(), "Change" + MainGame.activityState);
    	// Acts only after surfaceCreated has set activityState to 0.
    	if (MainGame.activityState != 0) return;
    	initSurface(width, height);
    	if(renderThread == null ) {
            renderThread = new RenderThread(getHolder(), this);
    	}else{
        // A live thread keeps its buffers and scene; it is resumed if paused, and nothing else
        // changes.
        if( renderThread.isAlive()){
            if(renderThread.paused){
                renderThread.resume(0,0,0,0);
                renderThread.setRunning(true);
            }
            return;
        }else{
        	renderThread = null;
        	renderThread = new RenderThread(getHolder(), this);
        }
        }
        
        		// Buffers must be attached before start, because run and drawFrame read them from
        		// the first frame.
        		renderThread.backBuffer = mainBuffer;
                renderThread.frontBuffer = subBuffer;

                // A new thread is paused when the view already had a scene. Resuming calls that
                // scene's onResume and enables drawing, so no new scene is built.
                if (renderThread.paused) {
                    renderThread.resume(0, 0, 0, 0);
                    renderThread.setRunning(true);
                    renderThread.start();
                } else {
                    if (renderThread.running) {
                    	System.out.println("what????");
                        renderThread.resume(0, 0, 0, 0);
                        return;
                    }
                    // A fresh thread starts the loop, then addEvent builds the first scene for
                    // currentEvent and sets drawEnabled so frames begin to draw.
                    renderThread.setRunning(true);
                    renderThread.start();
                    renderThread.addEvent(renderThread.currentEvent);
                }
                renderThread.onSizeChanged(width, height);
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder){
        Log.d(this.toString(), "Create");
    	MainGame.activityState = 0;
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	Log.d(this.toString(), MainGame.activityState + "__Destroy" + renderThread);
    	int end = 1;
    	// The loop body runs once, because finally clears renderThread and sets end to 0 whatever
    	// happens. join blocks until run returns after stopThread cleared running; any exception,
    	// including one from a null thread, is ignored.
    	while(end != 0 ){
    		try {
    			// stop the render thread and wait for it to finish
    			stopThread();
				renderThread.join();
    		}catch (Exception e) {
			}
    		finally {
			renderThread = null;
			end = 0;
    		}
    	}
    }
}
