/*
 * Builds a read-badge command. The constructor first attaches a read-badge operation carrying the
 * caller's inactivity timeout and return-to-idle flag. It then stores the badge settings through
 * the validating setter, so a command cannot be constructed with a missing MultiBadge list or one
 * holding a disallowed badge kind.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonCommandReadBadge extends JsonCommand {
    /**
     * ReadBadgeSettings.
     */
    @SerializedName("ReadBadgeSettings")
    private JsonReadBadgeSettings readBadgeSettings;

    /**
     * @return ReadBadgeSettings.
     */
    public JsonReadBadgeSettings getReadBadgeSettings() {
        return readBadgeSettings;
    }

    /**
     * @param readBadgeSettings ... REQUIRED
     */
    public void setReadBadgeSettings(JsonReadBadgeSettings readBadgeSettings) {
        // A null MultiBadge list is refused. A null settings argument throws NullPointerException
        // from this getter call instead.
        if (readBadgeSettings.getMultiBadge() == null) {
            throw new IllegalArgumentException("Missing required MultiBadge");
        }

        if (readBadgeSettings.getMultiBadge() != null) {
            for (JsonEnums.ReadBadgeTypeBadges badge : readBadgeSettings.getMultiBadge()) {
                // Each listed badge must be ISO1, ISO2, CALYPSO or MIFARE. An empty list passes,
                // while any single other value, a null element included, rejects the whole list.
                if ((badge != JsonEnums.ReadBadgeTypeBadges.ISO1)
                    && (badge != JsonEnums.ReadBadgeTypeBadges.ISO2)
                    && (badge != JsonEnums.ReadBadgeTypeBadges.CALYPSO)
                    && (badge != JsonEnums.ReadBadgeTypeBadges.MIFARE)) {
                    throw new IllegalArgumentException("Invalid value in MultiBadge element");
                }
            }
        }

        // Assignment happens only after every check passes, so a rejected call leaves any earlier
        // settings in place.
        this.readBadgeSettings = readBadgeSettings;
    }

    /**
     * Instantiates a JsonCommandReadBadge object.
     */
    public JsonCommandReadBadge(int inactivityTimeout, boolean returnToIdle, JsonReadBadgeSettings readBadgeSettings) {
        // The operation is attached before the settings are validated; if validation throws, the
        // constructor fails and no command is returned.
        setOperation(JsonOperationReadBadge.getInstance(inactivityTimeout, returnToIdle));
        setReadBadgeSettings(readBadgeSettings);
    }
}
