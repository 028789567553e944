package app.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import dialog.AppDialogFragment;

import java.util.Calendar;

import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

import app.common.Action;
import app.common.PrefKey;
import app.common.PrefStore;
import app.common.AppLogger;

public class AboutDialog extends AppDialogFragment
{
    /**
     * System.nanoTime of the previous title tap; it starts at 0.
     */
    private long lastClickTime;
    private long clickCount;

    @Override
    public Dialog onCreateDialog(Bundle saved)
    {
        super.onCreateDialog(saved);
        TextView cname = addTextRes(R.string.app_name);
        cname.setGravity(Gravity.CENTER);
        cname.setTextSize(20);
        // five quick taps on the title toggle the developer mode
        cname.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                long delta = System.nanoTime() - lastClickTime;

                // 250000000 ns is 250 ms, and a slower tap resets the count; the tap that starts a
                // burst therefore leaves the count at 0, and five more quick taps raise it to 5.
                if (delta < 250000000)
                {
                    clickCount++;

                    if (clickCount == 5)
                    {
                        PrefKey key = PrefKey.DEV_MODE;
                        // Toggles the stored flag, then reads it back for the toast so the message
                        // shows the saved value.
                        PrefStore.putBooleanNow(key, !PrefStore.getBoolean(key));
                        AppLogger.toast("Dev. mode " + (PrefStore.getBoolean(key) ? "on" : "off"));
                        // Reset so that another burst of quick taps can toggle the flag again.
                        clickCount = 0;
                    }
                }
                else
                    clickCount = 0;

                lastClickTime = System.nanoTime();
            }
        });

        String year = Calendar.getInstance().get(Calendar.YEAR) + "";
        TextView v = addText(App.getString(R.string.version) + " 0.132\n" +
                "\n" +
                "\u00A9 2016-" + year + " Example Systems\n");
        v.setGravity(Gravity.CENTER);
        v.setTextSize(16);

        TextView libs = addText("UVCCamera Alex Sample Apache2.0\n" +
                "LibUSB libusb.info LGPL2.1\n" +
                "ZXing (Zebra )Crossing Apache2.0");
        libs.setGravity(Gravity.CENTER);
        libs.setTextSize(14);

        addPlainLayout();
        addButton(R.string.report_a_bug, new Action()
        {
            @Override
            public void run()
            {
                // Opens the base class's default dialog on this dialog's activity.
                AppDialogFragment.showDefault(getMyActivity());
            }
        }).setTextSize(14);

        return createCloseDialogRes(R.string.about);
    }

}
