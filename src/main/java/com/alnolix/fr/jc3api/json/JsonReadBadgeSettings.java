/*
 * Gson-mapped settings for a badge read, carrying an array of badge types under the "MultiBadge"
 * key; the array is stored and returned as given.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonReadBadgeSettings {

    @SerializedName("MultiBadge")
    private JsonEnums.ReadBadgeTypeBadges[] multiBadge;

    public JsonEnums.ReadBadgeTypeBadges[] getMultiBadge() {
        return multiBadge;
    }

    public void setMultiBadge(JsonEnums.ReadBadgeTypeBadges[] multiBadge) {
        this.multiBadge = multiBadge;
    }
}
