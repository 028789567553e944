/*
 * Reads a scanned NFC tag from an activity intent into a nested map, then posts it to the server
 * side and to the notification engine. handleIntent gathers the tag id, per-technology details
 * from readTech and any NDEF messages, and parseNdefMessage flattens records into maps. resume and
 * pause turn foreground dispatch on and off for the current activity, and setForeground chooses
 * between them by the NFC preference. The adapter, and the hash of the activity it was fetched
 * for, are static and shared by all calls.
 */
package app.receivers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcBarcode;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Parcelable;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

import app.common.AppLogger;
import app.common.AppUtils;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventDispatcher;
import app.core.EventType;
import notifications.AlertType;
import notifications.NotifyCommand;

public class NfcReceiver {

    private static int activityHash;
    private static NfcAdapter adapter;

    /**
     * Stores the bytes as hex text, and leaves the key out when the array is null.
     */
    private static void putBytes(HashMap<String, Object> map, String key, byte[] val) {
        if (val!=null)
            map.put(key, AppUtils.toHex(val));
    }

    public static void handleIntent(Intent intent, EventDispatcher dispatcher) {
        try {
            // Runs only when a running dispatcher exists, the intent carries a tag and NFC is
            // enabled in preferences; otherwise the intent is ignored.
            if (dispatcher!=null && dispatcher.isRunning() && intent.hasExtra(NfcAdapter.EXTRA_TAG) && PrefStore.getBoolean(PrefKey.NFC_ENABLE)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                if (tag == null)
                    return;

                HashMap<String, Object> om = new HashMap<>();

                // Fallback id, used in both the payload and the alert when the tag reports no id.
                String nfcId = "00000000";

                if (tag.getId()!=null)
                    nfcId = AppUtils.toHex(tag.getId());

                om.put("nfc_id", nfcId);

                HashMap<String, Object> tags = null;
                String[] techList = tag.getTechList();
                if (techList != null) {
                    for (String name : techList) {
                        HashMap<String, Object> om2 = new HashMap<>();
                        // Drops the 17-character package prefix, so android.nfc.tech.NfcA is keyed
                        // as NfcA.
                        String techName = name.startsWith("android.nfc.tech.") ? name.substring(17) : name;
                        // A failing technology records its exception text under "error" and the
                        // loop goes on, so one bad read does not lose the others.
                        try {
                            readTech(techName, om2, tag);
                        } catch (Exception e) {
                            om2.put("error", e.toString());
                        }
                        // The "tags" map is created lazily, so it is absent when the tech list is
                        // empty.
                        if (tags == null) {
                            tags = new HashMap<>();
                            om.put("tags", tags);
                        }
                        tags.put(techName, om2);
                    }
                }

                if (intent.hasExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)) {
                    Parcelable[] msg = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                    if (msg != null && msg.length > 0) {
                        LinkedList<HashMap<String, Object>> list = new LinkedList<>();
                        om.put("ndef_messages", list);
                        // Each parcel is cast to NdefMessage; a parcel of another type throws into
                        // the outer catch, and then nothing is posted.
                        for (Parcelable p : msg)
                            list.add(parseNdefMessage((NdefMessage) p));
                    }
                }

                // The first post sends the map as an "nfc" command; the second raises an NFC alert
                // showing the id.
                dispatcher.post("NFCReceiver", EventType.ACTtoSRV_SEND_COMMAND, "nfc", om);
                dispatcher.post("NFCReceiver", EventType.TO_NOTIFY_ENGINE, NotifyCommand.EVENT, AlertType.NFC, "NFC Id: " + nfcId);
            }
        } catch (Exception e) {
            AppLogger.error("NFCReceiver","onNewIntent",e);
        }
    }

    public static void pause(Activity activity) {
        try {
            if (adapter != null) {
                adapter.disableForegroundDispatch(activity);
            }
        } catch (Exception e) {
            AppLogger.error("NFCReceiver","onPause",e);
        }
    }

    public static void resume(Activity activity) {
        try {
            // The adapter is fetched again only for a new activity instance while NFC is enabled.
            // The hash is saved before the null check, so a device without NFC shows the toast
            // once per activity, and later resumes skip dispatch.
            if (activity.hashCode()!=activityHash) {
                if (PrefStore.getBoolean(PrefKey.NFC_ENABLE)) {
                    activityHash = activity.hashCode();
                    adapter = NfcAdapter.getDefaultAdapter(activity);
                    if (adapter == null) {
                        Toast.makeText(activity, "NFC is not available", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            if (adapter != null) {
                // Tag intents come back to the same activity class; SINGLE_TOP lets an existing
                // top instance receive them rather than a new one being created.
                Intent intent = new Intent(activity, activity.getClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // From API 31 a PendingIntent states its mutability; the system adds the tag to this
                // one, so it is mutable.
                PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : 0)
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                // Null filters and tech lists make this activity take every discovered tag while
                // it is in front.
                adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
            }
        } catch (Exception e) {
            AppLogger.error("NFCReceiver","onResume",e);
        }
    }

    /**
     * Returns an empty map for a null message. All records write the same keys, so with several
     * records each overwrites the previous one, and the map ends with the last record's values. An
     * exception stops the loop and adds "error".
     */
    private static HashMap<String, Object> parseNdefMessage(NdefMessage message) {
        HashMap<String, Object> o = new HashMap<>();
        if (message!=null) {
            try {
                for (NdefRecord r : message.getRecords()) {
                    putBytes(o, "id", r.getId());
                    putBytes(o, "type", r.getType());
                    putBytes(o, "payload", r.getPayload());
                    o.put("tnf", r.getTnf());
                    o.put("mimetype", r.toMimeType());
                    if (r.toUri()!=null)
                        o.put("uri",r.toUri().toString());
                }
            } catch (Exception e) {
                o.put("error", e.toString());
            }
        }
        return o;
    }

    /**
     * Fills o with fields for one technology name; an unknown name or a null technology object
     * leaves o unchanged. Most cases put their values and return directly; only NfcV breaks out to
     * the shared put at the end. Only Ndef opens a connection, which is why this method can throw
     * FormatException or IOException.
     */
    private static void readTech(String tech, HashMap<String, Object> o, Tag tag) throws FormatException, IOException {

        Object val;
        String name;

        switch (tech) {
            case "Ndef": {
                Ndef bt = Ndef.get(tag);
                if (bt == null)
                    return;
                o.put("type", bt.getType());
                // The cached message needs no connection; reading the tag again does.
                o.put("cached_msg",parseNdefMessage(bt.getCachedNdefMessage()));
                bt.connect();
                try {
                    o.put("msg",parseNdefMessage(bt.getNdefMessage()));
                } finally {
                    // Closing in finally releases the connection even when reading the message
                    // fails.
                    bt.close();
                }
                return;
            }
            case "NdefFormatable": {
                // The result is not used, so this technology adds no fields.
                NdefFormatable.get(tag);
                return;
            }
            case "NfcA": {
                NfcA bt = NfcA.get(tag);
                if (bt == null)
                    return;
                o.put("sak",bt.getSak());
                putBytes(o, "atqa",bt.getAtqa());
                return;
            }
            case "NfcB": {
                NfcB bt = NfcB.get(tag);
                if (bt == null)
                    return;
                putBytes(o, "app_data",bt.getApplicationData());
                putBytes(o, "proto_info",bt.getProtocolInfo());
                return;
            }
            case "NfcV": {
                NfcV bt = NfcV.get(tag);
                if (bt == null)
                    return;
                o.put("dsf_id",bt.getDsfId());
                val = bt.getResponseFlags();
                name = "flags";
                break;
            }
            case "NfcBarcode": {
                NfcBarcode bt = NfcBarcode.get(tag);
                if (bt == null)
                    return;
                o.put("type", bt.getType());
                putBytes(o, "barcode", bt.getBarcode());
                return;
            }
            case "MifareClassic": {
                MifareClassic bt = MifareClassic.get(tag);
                if (bt == null)
                    return;
                o.put("type",bt.getType());
                return;
            }

            case "MifareUltralight":{
                MifareUltralight bt = MifareUltralight.get(tag);
                if (bt == null)
                    return;
                o.put("type",bt.getType());
                return;
            }

            case "IsoDep": {
                IsoDep bt = IsoDep.get(tag);
                if (bt == null)
                    return;
                putBytes(o, "hilayer",bt.getHiLayerResponse());
                putBytes(o, "historical",bt.getHistoricalBytes());
                return;
            }

            case "NfcF": {
                NfcF bt = NfcF.get(tag);
                if (bt == null)
                    return;
                putBytes(o, "manufacturer",bt.getManufacturer());
                putBytes(o, "sys_code",bt.getSystemCode());
                return;
            }

            default:
                return;
        }

        o.put(name,val);

    }

    /**
     * Follows the NFC preference: when enabled it turns dispatch on for the activity, and when
     * disabled it turns it off.
     */
    public static void setForeground(Activity activity) {
        if (PrefStore.getBoolean(PrefKey.NFC_ENABLE))
            resume(activity);
        else
            pause(activity);
    }


}
