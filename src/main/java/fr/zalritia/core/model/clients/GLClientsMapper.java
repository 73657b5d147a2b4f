/*
 * Builds the JSON the customer base expects for one customer. It deep-copies the record last
 * received for the client, overwrites the identity fields from the client object, and replaces the
 * Mail, Phone and Postal arrays and Optins with the client's current values. Keys the code does
 * not touch pass through unchanged. Any failure is printed, and the JSON built so far is returned.
 */
package fr.zalritia.core.model.clients;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.clients.GLClients.GLAddress;
import fr.zalritia.core.model.clients.GLClients.GLMail;
import fr.zalritia.core.model.clients.GLClients.GLPhone;
import fr.zalritia.core.utils.GetterUtil;

/**
 * Writes a customer in the format of the group's customer base (the one GLClientFactory reads):
 * Id, CivilityCode, Name, Firstname, BirthDate, EmployeeType, PersonalInfo {Mail, Phone, Postal},
 * Optins. The record received from the base is the starting point, so its other fields are kept.
 */
public final class GLClientsMapper {
    /** Whether the customer is an employee of the group. */
    public enum EmployeeType { OUI, NON }

    private GLClientsMapper() {
    }

    public static JSONObject format(GLClient client) {
        JSONObject json;
        try {
            JSONObject received = client.getClientJson();
            // Copying through toString and parsing again means the edits below never change the
            // client's stored record. A null record or a failed parse starts from an empty object.
            json = received == null ? new JSONObject() : new JSONObject(received.toString());
        } catch (Exception e) {
            json = new JSONObject();
        }
        try {
            // Id, CivilityCode and BirthDate are set only when the client has a value, so
            // otherwise the received ones are kept.
            if (StringUtils.isNotBlank(client.getRef_interne())) {
                json.put("Id", client.getRef_interne());
            }
            if (client.getId_civilite() > 0) {
                // The civility id is turned into its ref_civilite with a direct query on
                // civilites.
                json.put("CivilityCode", QueryExecutor.rawSelectValue("SELECT ref_civilite FROM civilites WHERE id_civilite = " + client.getId_civilite()));
            }
            json.put("Name", client.getNom());
            json.put("Firstname", client.getPrenom());
            if (client.getBirthDay() != null) {
                json.put("BirthDate", LMBDateFormatters.getSimpleDateRequestFormatter().format(client.getBirthDay()));
            }
            json.put("EmployeeType", client.getEmployeeType() ? EmployeeType.OUI.name() : EmployeeType.NON.name());

            // Mail, Phone and Postal are replaced below, so keys of PersonalInfo other than these
            // three are left as they were.
            JSONObject personalInfo = GetterUtil.getJson(json, "PersonalInfo");
            JSONArray mails = new JSONArray();
            String mail = client.getMail();
            if (StringUtils.isNotBlank(mail)) {
                GLMail glMail = client.getGlMail();
                // Both branches write the current address under Address. The stored GLMail is
                // reused only when it still holds that same address.
                JSONObject jsonMail = glMail != null && mail.equals(glMail.getMail()) ? glMail.toSocle() : new JSONObject().put(GLMail.ADDRESS, mail);
                mails.put(jsonMail);
            }
            // With no address the array is empty, which clears any mails the base had sent.
            personalInfo.put("Mail", mails);

            JSONArray phones = new JSONArray();
            for (GLPhone phone : client.getPhones()) {
                // Phones with a blank number are left out, matching what fromSocle accepts.
                if (StringUtils.isNotBlank(phone.number)) {
                    phones.put(phone.toSocle());
                }
            }
            personalInfo.put("Phone", phones);

            JSONArray postal = new JSONArray();
            GLAddress address = client.getGlAddres();
            // An address is sent only when at least one of address1, cp or city is filled.
            if (address != null && (StringUtils.isNotBlank(address.address1) || StringUtils.isNotBlank(address.cp) || StringUtils.isNotBlank(address.city))) {
                postal.put(address.toSocle());
            }
            personalInfo.put("Postal", postal);
            json.put("PersonalInfo", personalInfo);

            json.put(GLClient.OPTINS, client.getOptIns().toJSONArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
