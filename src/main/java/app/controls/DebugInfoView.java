/*
 * Shows the debug statistics text in one of eight screen positions. A tap on the text moves it to
 * the next position and saves it, and updateText() refreshes the contents from the debug info
 * source.
 */
package app.controls;

import android.support.design.widget.CoordinatorLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.common.PrefKey;
import app.common.PrefStore;
import app.debug.DebugInfo;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.ui.MainActivity;

public class DebugInfoView {
    private TextView infoView;

    public DebugInfoView(MainActivity activity) {
        infoView = (TextView) activity.findViewById(R.id.textViewInfoStat);
        infoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int i = PrefStore.getInt(PrefKey.DEBUG_INFO_POS, 0) + 1;
                    // Wraps the slot from 7 back to 0, the range PositionGravity maps.
                    if (i >= 8) i = 0;
                    PrefStore.putIntNow(PrefKey.DEBUG_INFO_POS, i);
                    applyGravity(i);
                }
                return true;
            }
        });
        applyGravity(PrefStore.getInt(PrefKey.DEBUG_INFO_POS, 0));
    }

    /**
     * Any slot outside 0..7 gets gravity 0 from PositionGravity.
     */
    private void applyGravity(int i) {
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) infoView.getLayoutParams();
        lp.gravity = PositionGravity.toGravity(i);
        infoView.setLayoutParams(lp);
    }

    public void show() {

        infoView.setVisibility(View.VISIBLE);
    }

    public void updateText() {
        infoView.setText(DebugInfo.getDebugInfo());
    }
}
