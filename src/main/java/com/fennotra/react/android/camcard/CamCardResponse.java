package com.fennotra.react.android.camcard;

import com.intsig.sdk.ContactInfo;

import java.io.Serializable;

/**
 * A recognised card, sent from the camera screen to CamCardModuleReceiver as the "Data" extra of
 * the "ModuleCamCard" local broadcast.
 */
public class CamCardResponse implements Serializable {

    private final ContactInfo contactInfo;

    public CamCardResponse(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    @Override
    public String toString() {
        return "CamCardResponse{items=" + (contactInfo.getItems() == null ? 0 : contactInfo.getItems().size()) + "}";
    }
}
