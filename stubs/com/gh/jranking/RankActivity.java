// Stand-in for the score-ranking library's activity: talks to no server; it returns RESULT_OK
// with the NICK, UID and TID it was given, and finishes at once.
package com.gh.jranking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RankActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent given = getIntent();
        Intent data = new Intent();
        String nick = given == null ? null : given.getStringExtra("NICK");
        data.putExtra("NICK", nick == null ? "" : nick);
        data.putExtra("UID", given == null ? -1 : given.getIntExtra("UID", -1));
        data.putExtra("TID", given == null ? 0 : given.getIntExtra("TID", 0));
        setResult(RESULT_OK, data);
        finish();
    }
}
