/*
 * Click contract: an object's onClick reports the action it triggers through an ActionCallback and
 * returns a boolean.
 */
package com.galtelix.roar.model.data;

import android.content.Intent;

public interface IClickableRoarObject {

    public interface ActionCallback {
        int OPEN_REVIEWS = 0;
        int FACEBOOK = 0;
        int OPEN_NUTRITION_FACTS = 1;
        int OPEN_PRICE_COMPARING = 2;
        int OPEN_BUY_NEAR = 3;
        int OPEN_COUPONS = 4;

        void clickOnOpenSection(int sectionId);
        void clickOnOpenWeb(String url);
        void clickOnVideo();
        void clickOnPhoneCall(Intent intent);
        void clickOnLikeButton(int type, String contentUrl);
    }

    /**
     * Button returns true only when it has passed a section id to the callback.
     */
    boolean onClick(ActionCallback actionCallback);

}
