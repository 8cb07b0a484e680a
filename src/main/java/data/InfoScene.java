/*
 * Draws a splash screen on every update: it fills the whole screen with a dark colour, then draws
 * the app's label, the version text and a prompt near the bottom edge in white. While the first
 * input button reads as pressed, it queues EVT_LOGO on the render thread. The label is read once
 * in the constructor, and onEnd releases the sprite sheet.
 */
package data;

import android.os.Handler;

import com.obvarel.game.GameScene;
import com.obvarel.game.GameView;
import com.obvarel.game.RenderThread;

import image.decoder.BaseView;
import image.decoder.TouchEvent;

/**
 * The opening screen: the game's name and version on a plain screen; a tap goes on to the title.
 */
public class InfoScene extends GameScene {
    String name;

    public InfoScene(GameView view, Handler handler) {
        init(view, handler);
        // The label is looked up once here, so each frame draws the stored string instead of
        // asking the package manager again.
        name = view.context.getApplicationInfo().loadLabel(view.context.getPackageManager()).toString();
    }

    @Override
    public boolean update() {
        // The full-screen fill comes first so that nothing from the previous frame shows through.
        spriteSheet.setColor(0xFF101820);
        spriteSheet.fillRect(0, 0, BaseView.screenWidth, BaseView.screenHeight);
        spriteSheet.setColor(0xFFFFFFFF);
        spriteSheet.setTextSize(44, 1);
        spriteSheet.drawString(name, BaseView.centerX, BaseView.centerY - 40, 9);
        spriteSheet.setTextSize(24, 1);
        spriteSheet.drawString("VERSION " + game.versionName, BaseView.centerX, BaseView.centerY, 1);
        spriteSheet.drawString("TOUCH", BaseView.centerX, BaseView.screenHeight - 120, 1);
        // The event is queued on each frame that the button reads as pressed, not only on the
        // first one.
        if (game.input.buttons[0].pressed) {
            GameView.renderThread.addEvent(RenderThread.SceneEvent.EVT_LOGO);
        }
        return true;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onEnd() {
        spriteSheet.release();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onTouch(TouchEvent touchEvent) {
    }
}
