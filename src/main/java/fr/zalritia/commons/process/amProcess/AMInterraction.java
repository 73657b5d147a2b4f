/*
 * Runs the seller-facing side of marketing animation lines on the current document.
 * AMPopupsManager collects the active, not yet applied popup lines in start, then shows them one
 * at a time: each popup's close or answer calls next again, and the runnable given at construction
 * runs once the queue is empty. The context and queue are fields shared by this chain, so calling
 * start again drops whatever an earlier call still had queued. The field generators build the
 * client-data lines that the ask effects show, and CodeCofinoga wraps the stored result of a
 * credit code line and writes its used flag back to that line's params row.
 */
package fr.zalritia.commons.process.amProcess;

import android.content.Context;
import android.text.InputType;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.fillField.FillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.TextFillFieldLine;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.commons.popup.AskFieldsPopup;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.animationMarketing.AMDocLine;
import fr.zalritia.core.model.animationMarketing.AMEffetType;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * What the seller sees of a marketing animation: the popups its effects leave on the current
 * document (message or question to the seller, client mail, phone or address to ask) and the
 * credit codes it offers to the card payment.
 */
public class AMInterraction {

    /**
     * Shows one after the other the popup effects of the current document that are active and
     * not shown yet, marks each one shown, then runs the given runnable.
     */
    public static class AMPopupsManager {

        /**
         * Runs when the queue is emptied; may be null, in which case the chain just ends.
         */
        private final Runnable onFinished;
        /**
         * Lines still to show, in document order; next polls them from the head.
         */
        private final LinkedList<AMDocLine> toShow = new LinkedList<>();
        /**
         * Kept from start because next is reached again from popup callbacks that receive no
         * context.
         */
        private Context context;

        public AMPopupsManager(Runnable onFinished) {
            this.onFinished = onFinished;
        }

        /**
         * The result is not used; this overload runs the same way as start(context).
         */
        public void start(Context context, AMApplicationResult result) {
            start(context);
        }

        public void start(Context context) {
            this.context = context;
            // Clearing first means a second start drops lines queued by an earlier one instead of
            // showing them twice.
            toShow.clear();
            LMDocument doc = DocHolder.getInstance().getCurrentDoc();
            if (doc != null) {
                // Every element is expected to be an AMDocLine; the cast below throws otherwise.
                for (Object o : doc.getAMLines()) {
                    AMDocLine line = (AMDocLine) o;
                    AMEffetType.EFFETS effet = line.getEffet();
                    // The credit code choice is read by the card payment, not shown here.
                    if (effet != null && effet.effetType == AMEffetType.EffetType.popup && effet != AMEffetType.EFFETS.CHOIX_CODE_CREDIT
                            && line.isActif() && !line.isApplied()) {
                        toShow.add(line);
                    }
                }
            }
            // Starts the chain; with nothing queued, onFinished runs at once, still inside start.
            next();
        }

        private void next() {
            // End of the chain: reached after the last popup's callback, or straight from start
            // when no line qualified.
            if (toShow.isEmpty()) {
                if (onFinished != null) {
                    onFinished.run();
                }
                return;
            }
            AMDocLine line = toShow.poll();
            // Marked before the popup opens, so the line counts as applied even if the popup is
            // closed without an answer, and a later start will not queue it again.
            markShown(line);
            JSONObject params = line.getJsonParams();
            // The message is both the popup text and the hint of the asked field below.
            String message = GetterUtil.getString(params.opt("message"));
            Client client = DocHolder.getInstance().getCurrentClient();
            // getEffet is not null here, since start only queued lines that have an effect.
            switch (line.getEffet()) {
                case ASK_EMAIL:
                case ASK_TELEPHONE:
                case ASK_ADRESSE:
                    // Without a current client there is nothing to fill, so the line, already
                    // marked shown, is skipped and next is called directly.
                    if (client != null) {
                        // ASK_EMAIL gives the mail line, ASK_ADRESSE the three address lines, and
                        // ASK_TELEPHONE the phone line by elimination.
                        List<FillFieldLine> lines = line.getEffet() == AMEffetType.EFFETS.ASK_EMAIL ? generateMailLines(context, client, message)
                                : line.getEffet() == AMEffetType.EFFETS.ASK_ADRESSE ? generateAddressLines(context, client, message) : generatePhoneLines(context, client, message);
                        AskFieldsPopup.ClientAskFieldsPopup ask = new AskFieldsPopup.ClientAskFieldsPopup(client, lines);
                        // Both validating and closing move on, so the chain continues whatever the
                        // seller does with the fields.
                        ask.setOnValidateListener(this::next);
                        ask.setOnCloseListener(this::next);
                        ask.show(context);
                    } else {
                        next();
                    }
                    break;
                case QUESTION_VENDEUR:
                case QUESTION_VENDEUR_ANCIEN:
                    YesNoPopupNice question = new YesNoPopupNice(message, context.getString(R.string.animation_marketing));
                    // The yes or no answer is not read; either answer just moves on to the next
                    // line.
                    question.setOnValidateListener(validated -> next());
                    question.show(context);
                    break;
                default:
                    // Any other popup effect is shown as a plain message.
                    MessagePopupNice popup = new MessagePopupNice(message, context.getString(R.string.animation_marketing));
                    // The cast fixes which listener type the method reference becomes; dismissing
                    // continues the chain.
                    popup.setOnDismissListener((Runnable) this::next);
                    popup.show(context);
                    break;
            }
        }

        private void markShown(AMDocLine line) {
            // The flag is set both on the object in memory and in the line's own table row, found
            // by its key name and value.
            line.setApplied(true);
            QueryExecutor.rawQuery("UPDATE " + line.getSqlTableName() + " SET applied = 1 WHERE " + line.getKeyName() + " = ?", new Object[]{line.getKeyValue()});
        }

        /** The client's mail, asked in a popup; hint is the text shown above when given. */
        public static List<FillFieldLine> generateMailLines(Context context, final Client client, String hint) {
            List<FillFieldLine> lines = new ArrayList<>();
            // The message replaces the default hint only when it is non-empty; the field starts
            // from the client's formatted mail, and save writes straight into the client.
            TextFillFieldLine mail = new TextFillFieldLine.ClientDataLine(hint != null && !hint.isEmpty() ? hint : context.getResources().getString(R.string.hint_mail), LINE_STYLE.CLIENT_DATA, client.getMailFormatted(), Log_User.Element.FICHE_CLIENT_EMAIL) {
                @Override
                public void save(String result) {
                    client.setMail(result);
                }

                @Override
                public boolean checkValue(String value) {
                    return value != null && value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
                }
            };
            mail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            lines.add(mail);
            return lines;
        }

        static List<FillFieldLine> generatePhoneLines(Context context, final Client client, String hint) {
            List<FillFieldLine> lines = new ArrayList<>();
            // Prefilled with the client's first phone number, which save overwrites.
            TextFillFieldLine tel = new TextFillFieldLine.ClientDataLine(hint != null && !hint.isEmpty() ? hint : context.getResources().getString(R.string.tel), LINE_STYLE.CLIENT_DATA, client.getTel1(), Log_User.Element.FICHE_CLIENT_TEL_FIXE) {
                @Override
                public void save(String result) {
                    client.setTel1(result);
                }

                @Override
                public boolean checkValue(String value) {
                    // Any value is accepted, including an empty one.
                    return true;
                }
            };
            tel.setInputType(InputType.TYPE_CLASS_PHONE);
            lines.add(tel);
            return lines;
        }

        /** The client's address, postal code and city, asked in a popup; hint is the text shown above the address when given. */
        static List<FillFieldLine> generateAddressLines(Context context, final Client client, String hint) {
            List<FillFieldLine> lines = new ArrayList<>();
            lines.add(new TextFillFieldLine.ClientDataLine(hint != null && !hint.isEmpty() ? hint : context.getResources().getString(R.string.hint_adresse), LINE_STYLE.CLIENT_DATA, client.getAdresse(), Log_User.Element.FICHE_CLIENT_ADRESSE) {
                @Override
                public void save(String result) {
                    client.setAdresse(result);
                }

                @Override
                public boolean checkValue(String value) {
                    return true;
                }
            });
            // Postal code and city always use their default labels; the message only replaces the
            // hint of the address line.
            lines.add(new TextFillFieldLine.ClientDataLine(context.getResources().getString(R.string.code_postal), LINE_STYLE.CLIENT_DATA, client.getCp(), Log_User.Element.FICHE_CLIENT_CP) {
                @Override
                public void save(String result) {
                    client.setCp(result);
                }

                @Override
                public boolean checkValue(String value) {
                    return true;
                }
            });
            lines.add(new TextFillFieldLine.ClientDataLine(context.getResources().getString(R.string.hint_ville), LINE_STYLE.CLIENT_DATA, client.getVille(), Log_User.Element.FICHE_CLIENT_VILLE) {
                @Override
                public void save(String result) {
                    client.setVille(result);
                }

                @Override
                public boolean checkValue(String value) {
                    return true;
                }
            });
            return lines;
        }
    }

    /**
     * A credit code offered by a marketing animation to a card payment: ref and lib go to the
     * terminal; once used it is no longer available. Kept in the "result" of the animation line's
     * params.
     */
    public static class CodeCofinoga {

        /**
         * Id of the animation line whose params hold this code; setUsed looks the row up by it.
         */
        public final long idAMLine;
        public final String ref;
        public final String lib;
        private final JSONObject result;

        public CodeCofinoga(long idAMLine, JSONObject result) {
            this.idAMLine = idAMLine;
            // A null result becomes an empty object, so ref and lib are then empty strings and the
            // code counts as available.
            this.result = result == null ? new JSONObject() : result;
            this.ref = this.result.optString("ref");
            this.lib = this.result.optString("lib");
        }

        public boolean isAvailable() {
            // A missing used flag means available; only a stored true makes the code unavailable.
            return !result.optBoolean("used", false);
        }

        public void setUsed() {
            LMDocument doc = DocHolder.getInstance().getCurrentDoc();
            try {
                // The in-memory flag is set first, so isAvailable turns false even when no current
                // document or row is found below.
                result.put("used", true);
            } catch (JSONException ignored) {
            }
            if (doc != null) {
                // Reads the line's current params from the current document's AM table, so the
                // write below keeps the other params and only replaces result.
                List<java.util.HashMap<String, Object>> rows = QueryExecutor.rawSelect("SELECT params FROM " + doc.getAMTableName() + " WHERE " + doc.getAMKeyName() + " = ?", new String[]{String.valueOf(idAMLine)});
                if (!rows.isEmpty()) {
                    JSONObject params = GetterUtil.getJson(rows.get(0).get("params"));
                    try {
                        // The whole result object, now carrying used true, replaces the stored
                        // one.
                        params.put("result", result);
                    } catch (JSONException ignored) {
                    }
                    QueryExecutor.rawQuery("UPDATE " + doc.getAMTableName() + " SET params = ? WHERE " + doc.getAMKeyName() + " = ?", new Object[]{params.toString(), idAMLine});
                }
            }
        }

        public JSONObject toJson() {
            // Returns the held object itself, so JSON taken earlier also shows a later setUsed.
            return result;
        }
    }
}
