package image.decoder;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvarel.game.R;

/**
 * A yes/no popup drawn over the game: a dimmed root (cpop_root) holding a panel with the question
 * and the yes (cpop_yes) and no (cpop_no) images. A tap on the root, yes or no sends the handler
 * a message whose what is that view's id.
 */
public class DialogHelper {
    /** The popup on screen, or null. */
    public static DialogHelper current;
    FrameLayout root;
    ViewGroup container;

    public static DialogHelper create(Activity activity, int background, int popup, int yes, int no, Handler handler) {
        View.OnClickListener tap = view -> handler.sendEmptyMessage(view.getId());
        DialogHelper helper = new DialogHelper();
        helper.root = new FrameLayout(activity);
        helper.root.setId(R.id.cpop_root);
        helper.root.setBackgroundColor(0x99000000);
        helper.root.setOnClickListener(tap);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundResource(background);
        panel.setPadding(20, 30, 20, 30);
        // Taps on the panel itself are taken here, so only the area around it counts as no.
        panel.setClickable(true);
        ImageView question = new ImageView(activity);
        question.setImageResource(popup);
        panel.addView(question);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, 30, 0, 0);
        for (int[] button : new int[][]{{yes, R.id.cpop_yes}, {no, R.id.cpop_no}}) {
            ImageView view = new ImageView(activity);
            view.setImageResource(button[0]);
            view.setId(button[1]);
            view.setPadding(15, 0, 15, 0);
            view.setOnClickListener(tap);
            buttons.addView(view);
        }
        panel.addView(buttons);
        helper.root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return helper;
    }

    public void show(ViewGroup container) {
        this.container = container;
        container.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        current = this;
    }

    public void dismiss() {
        if (container != null) {
            container.removeView(root);
            container = null;
        }
        if (current == this) {
            current = null;
        }
    }
}
