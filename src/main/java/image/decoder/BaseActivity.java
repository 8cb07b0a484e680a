package image.decoder;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class BaseActivity extends Activity {
    /** The activity itself, for code that runs inside its anonymous classes. */
    public Activity activity = this;
    public String baseTag = "";

    @Override
    protected void onResume() {
        super.onResume();
        resumeGame();
    }

    /** Called each time the activity resumes. */
    public void resumeGame() {
    }

    public static float dpToPx(Context context, int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static void showMessage(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
