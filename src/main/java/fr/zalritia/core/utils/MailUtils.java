/*
 * Builds a send intent from a MailContent and hands it to the system chooser, titled with the
 * subject. The number of attachments picks the action and the way the stream extra is set, and no
 * attachment keeps the mail MIME type.
 */
package fr.zalritia.core.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** Sending a mail through the mail application of the device, with attachments. */
public final class MailUtils {
    private MailUtils() {
    }

    /** What the mail holds. */
    public static class MailContent {
        public String[] to = new String[0];
        public String objet = "";
        public String corps = "";
        public List<Uri> attachments = new ArrayList<>();
    }

    /** Opens the choice of mail application with the mail filled in. */
    public static void sendMail(Activity activity, MailContent content) {
        if (activity == null || content == null) {
            return;
        }
        // Copied into an ArrayList because putParcelableArrayListExtra takes one; a null list
        // counts as empty.
        ArrayList<Uri> files = content.attachments == null ? new ArrayList<>() : new ArrayList<>(content.attachments);
        Intent intent = new Intent(files.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        // With files the type is opened to any kind so that the attachments fit.
        intent.setType(files.isEmpty() ? "message/rfc822" : "*/*");
        intent.putExtra(Intent.EXTRA_EMAIL, content.to == null ? new String[0] : content.to);
        intent.putExtra(Intent.EXTRA_SUBJECT, content.objet);
        intent.putExtra(Intent.EXTRA_TEXT, content.corps);
        if (files.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
        } else if (files.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        }
        // Lets the chosen application read the attachment URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, content.objet));
    }
}
