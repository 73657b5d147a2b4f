/*
 * Supplies the editable contact lines of a GLClient's card and the checks that decide whether each
 * contact can be used. Each CapLineHelper subclass builds its FillFieldLine list from the client's
 * current values. Saving a line writes straight back into the client object, and refreshClient
 * swaps the client that later saves and isOk read. checkValue judges a field while it is edited,
 * while isOk judges the value stored on the client. A blank phone or mail field is accepted only
 * when mailOk or telOk says the other contact is usable.
 */
package fr.zalritia.commons.activities.clients;

import android.app.Activity;
import android.text.InputType;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.fillField.FillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.TextFillFieldLine;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.commons.popup.communication.IPopup;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.model.clients.GLClient;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contact lines of a client of the GL directory (phone, mail, address), each helper telling
 * whether its contact is usable (isOk): a phone of at least ten digits, a well-formed mail, a
 * complete address. The country chosen on the client card is shared in pays.
 */
public class CapLines {

    /**
     * Base of the helpers: it holds the activity used for resource strings, the client the lines
     * read and write, and the PostPopupListener given at construction.
     */
    public abstract static class CapLineHelper {

        /** Country chosen on the client card (or the payment identity). */
        public static LMBPays pays;

        public interface PostPopupListener {
            void popupToPost(IPopup popup);
        }

        protected final Activity activity;
        /**
         * This field is not final because refreshClient replaces it. The anonymous lines read it
         * through the helper, so a line saved after a refresh writes into the new client.
         */
        protected GLClient client;
        protected final PostPopupListener listener;

        protected CapLineHelper(Activity activity, GLClient client, PostPopupListener listener) {
            this.activity = activity;
            this.client = client;
            this.listener = listener;
        }

        public abstract List<FillFieldLine> getLines();

        public abstract boolean isOk();

        public void refreshClient(GLClient client) {
            this.client = client;
        }

        public static class CapPhoneLine extends CapLineHelper {

            private final List<LMBPays> lstPays;

            public CapPhoneLine(Activity activity, GLClient client, PostPopupListener listener, List<LMBPays> lstPays) {
                super(activity, client, listener);
                this.lstPays = lstPays;
            }

            /** The mail is usable too (a contact is needed, by phone or mail). */
            public boolean mailOk() {
                // Returning false means a blank phone fails checkValue, unless a subclass
                // overrides this to allow it when the mail is usable.
                return false;
            }

            @Override
            public List<FillFieldLine> getLines() {
                TextFillFieldLine tel = new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.phone), LINE_STYLE.CLIENT_DATA, client.getTel1(), Log_User.Element.FICHE_CLIENT_MOBILE) {
                    @Override
                    public void save(String result) {
                        client.setTel1(result);
                    }

                    @Override
                    public boolean checkValue(String value) {
                        // Blank input (null, empty or spaces) defers to mailOk; anything else must
                        // pass isPhone.
                        return StringUtils.isBlank(value) ? mailOk() : isPhone(value);
                    }
                };
                tel.setInputType(InputType.TYPE_CLASS_PHONE);
                return new ArrayList<>(Arrays.asList(tel));
            }

            @Override
            public boolean isOk() {
                // Unlike checkValue, isOk has no exception for a blank phone: a client is ok here
                // only with a phone of ten digits or more.
                return isPhone(client.getTel1());
            }

            static boolean isPhone(String value) {
                // Every non-digit is dropped before counting. "01 23 45 67 89" keeps 10 digits and
                // passes, "+33 6 12" keeps 5 and fails, and null fails.
                return value != null && value.replaceAll("[^0-9]", "").length() >= 10;
            }
        }

        public static class CapMailLines extends CapLineHelper {

            public CapMailLines(Activity activity, GLClient client, PostPopupListener listener) {
                super(activity, client, listener);
            }

            /**
             * Counterpart of mailOk: returning false means a blank mail fails checkValue unless a
             * subclass overrides this.
             */
            public boolean telOk() {
                return false;
            }

            public String getNom() {
                return client.getNom();
            }

            public String getPrenom() {
                return client.getPrenom();
            }

            public void setMail(String mail) {
                client.setMail(mail);
            }

            @Override
            public List<FillFieldLine> getLines() {
                TextFillFieldLine mail = new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.hint_mail), LINE_STYLE.CLIENT_DATA, client.getMail(), Log_User.Element.FICHE_CLIENT_EMAIL) {
                    @Override
                    public void save(String result) {
                        client.setMail(result);
                    }

                    @Override
                    public boolean checkValue(String value) {
                        return StringUtils.isBlank(value) ? telOk() : isMail(value);
                    }
                };
                mail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                return new ArrayList<>(Arrays.asList(mail));
            }

            @Override
            public boolean isOk() {
                return isMail(client.getMail());
            }

            static boolean isMail(String value) {
                return value != null && value.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
            }
        }
    }

    /**
     * Declared beside the other helpers rather than inside CapLineHelper, but it extends it and
     * gives the address, postcode and town lines.
     */
    public static class CapAddresseLines extends CapLineHelper {

        public CapAddresseLines(Activity activity, GLClient client, PostPopupListener listener) {
            super(activity, client, listener);
        }

        @Override
        public List<FillFieldLine> getLines() {
            List<FillFieldLine> lines = new ArrayList<>();
            lines.add(new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.hint_adresse), LINE_STYLE.CLIENT_DATA, client.getAdresse(), Log_User.Element.FICHE_CLIENT_ADRESSE) {
                @Override
                public void save(String result) {
                    client.setAdresse(result);
                }

                @Override
                public boolean checkValue(String value) {
                    // Each address field accepts any value while it is edited, empty included;
                    // completeness is judged only by isOk.
                    return true;
                }
            });
            lines.add(new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.code_postal), LINE_STYLE.CLIENT_DATA, client.getCp(), Log_User.Element.FICHE_CLIENT_CP) {
                @Override
                public void save(String result) {
                    client.setCp(result);
                }

                @Override
                public boolean checkValue(String value) {
                    return true;
                }
            });
            lines.add(new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.hint_ville), LINE_STYLE.CLIENT_DATA, client.getVille(), Log_User.Element.FICHE_CLIENT_VILLE) {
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

        @Override
        public boolean isOk() {
            // isNoneBlank needs all three to be non-null and not only whitespace, so an address
            // without a town is not ok.
            return StringUtils.isNoneBlank(client.getAdresse(), client.getCp(), client.getVille());
        }
    }
}
