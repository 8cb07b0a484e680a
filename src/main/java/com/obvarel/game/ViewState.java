/*
 * Groups per-view display values for GameView: Stats, message, score, level and frame counter,
 * starting empty or zero.
 */
package com.obvarel.game;

import data.Stats;

public class ViewState {
    GameView view;
    int frameCount = 0;
    Stats stats;
    String message;
    int score;
    int level;

    ViewState(GameView view){
        this.view = view;
        stats = new Stats();
        message = "";
        score = 0;
        level = 0;
    }
}
