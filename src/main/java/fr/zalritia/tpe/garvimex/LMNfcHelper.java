/*
 * Static helpers that switch an activity's NFC reading on and off in one of two modes, chosen by
 * allowReaderMode. disableNfc must get the same flag as enableNfc so that the matching mode is
 * turned off. enableNfc throws SDKException when the device has no NFC or NFC is switched off.
 */
package fr.zalritia.tpe.garvimex;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import io.garvimex.android.sdk.exceptions.SDKException;

/**
 * Lecture NFC pour le SDK GarviMex : mode lecteur (les tags arrivent au OnTag) ou envoi au premier
 * plan (les tags arrivent à l'activité par onNewIntent).
 */
public class LMNfcHelper {

    public interface OnTag {
        void onTag(Tag tag) throws SDKException;
    }

    private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
            | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V;

    private static NfcAdapter getAdapter(Activity activity) throws SDKException {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null) throw new SDKException(SDKException.ErrorCode.NFC_NOT_SUPPORTED);
        if (!adapter.isEnabled()) throw new SDKException(SDKException.ErrorCode.NFC_DISABLED);
        return adapter;
    }

    public static void enableNfc(Activity activity, Boolean allowReaderMode, OnTag onTag) throws SDKException {
        NfcAdapter adapter = getAdapter(activity);
        if (allowReaderMode) {
            // An SDKException thrown by the callback is only printed, so it does not leave the
            // reader-mode callback.
            adapter.enableReaderMode(activity, tag -> {
                try {
                    onTag.onTag(tag);
                } catch (SDKException e) {
                    e.printStackTrace();
                }
            }, READER_FLAGS, null);
        } else {
            // The pending intent targets this same activity with SINGLE_TOP, so a tag reaches the
            // running instance through onNewIntent instead of starting a new one. FLAG_MUTABLE
            // lets the system add the tag extra.
            Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
            // Null filters and tech lists let every tag be dispatched to the activity.
            adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        }
    }

    public static void disableNfc(Activity activity, Boolean allowReaderMode) throws SDKException {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        // Unlike in enableNfc, a missing adapter is not an error here, and the enabled state is
        // not checked.
        if (adapter == null) return;
        if (allowReaderMode) adapter.disableReaderMode(activity);
        else adapter.disableForegroundDispatch(activity);
    }

    public static Tag getTag(Intent intent) {
        // Gives null when the intent is null or carries no tag extra.
        return intent == null ? null : intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    }
}
