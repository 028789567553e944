/*
 * Each entry of the received array becomes one clickable row, in array order. A click sends a map
 * with a single "event" entry and then dismisses the dialog. Parsing or reading errors are only
 * logged, so the dialog still opens with its close action, possibly with fewer rows or none.
 */
package app.event;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import org.json.JSONArray;

import java.util.HashMap;

import app.common.AppLogger;
import app.core.EventType;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;

/**
 * Lists the server's events, params[0] as a JSON array of names; the chosen one goes out with a
 * photo (ACTtoRND_SEND_EVENT_AND_PHOTO, whose argument is the event's params).
 */
public class EventDialog extends AppDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        try {
            JSONArray events = new JSONArray(getArguments().getStringArray("params")[0]);
            for (int i = 0; i < events.length(); i++) {
                // Each listener captures its own copy of the name, not the loop's last one.
                final String event = events.getString(i);
                addMenuItem(event, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("event", event);
                        sendMessage("EventDialog", EventType.ACTtoRND_SEND_EVENT_AND_PHOTO, params);
                        dismiss();
                    }
                });
            }
        } catch (Exception e) {
            // Rows added before the failure stay in the menu, and the dialog is still built below.
            AppLogger.error("EventDialog", "events", e);
        }
        return createCloseDialogRes(R.string.send_event);
    }
}
