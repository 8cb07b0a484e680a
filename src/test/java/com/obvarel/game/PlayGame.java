package com.obvarel.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: plays the game on Robolectric, the Android host's stand-in, following the script in
 * the system property play, steps separated by ';':
 * <pre>
 *   wait MS                  let the game run
 *   tap X Y                  touch and release at X, Y (view pixels)
 *   drag X1 Y1 X2 Y2 [MS]    touch at X1, Y1, move to X2, Y2 over MS, release
 *   shot NAME                write the screen to target/play/NAME.png
 * </pre>
 * Run by name only: mvn test -Dtest=PlayGame -Dplay="..."
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h850dp-mdpi", shadows = ShadowScreenSurface.class)
public class PlayGame {
    static final String EXAMPLE = "wait 4000; shot title; tap 240 400; wait 2500; shot menu";

    @Test
    public void play() {
        GameHost host = new GameHost();
        for (String step : System.getProperty("play", EXAMPLE).split(";")) {
            String[] word = step.trim().split("\\s+");
            switch (word[0]) {
                case "wait":
                    host.run(Long.parseLong(word[1]));
                    break;
                case "tap":
                    host.tap(Float.parseFloat(word[1]), Float.parseFloat(word[2]));
                    break;
                case "drag":
                    host.drag(Float.parseFloat(word[1]), Float.parseFloat(word[2]), Float.parseFloat(word[3]),
                            Float.parseFloat(word[4]), word.length > 5 ? Long.parseLong(word[5]) : 300);
                    break;
                case "shot":
                    File file = new File("target/play/" + word[1] + ".png");
                    host.save(host.frame(), file);
                    System.out.println("wrote " + file);
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + step);
            }
        }
        host.close();
    }
}
