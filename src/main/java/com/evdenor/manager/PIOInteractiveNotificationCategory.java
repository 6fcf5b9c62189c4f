/*
 * Converts an interactive notification category between its object form and a flat JSON string
 * holding "orcl_category" and an "orcl_btns" array of button objects. getObject parses the string
 * and hands each button to PIOInteractiveNotificationButton.getObject, while toJsonString rebuilds
 * the string from each button's getFlat output. Both directions return null rather than a partial
 * result when a required part is missing or cannot be parsed.
 */
package com.evdenor.manager;

import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PIOInteractiveNotificationCategory {

    private String category;
    /**
     * Copy-on-write, so the loop in toJsonString iterates a snapshot and a button added meanwhile
     * does not disturb it; the getter hands out this live list itself.
     */
    private List<PIOInteractiveNotificationButton> notificationButtons = new CopyOnWriteArrayList<>();

    /**
     * Returns null on empty input, malformed JSON, an empty category, a missing or empty button
     * array, or any button that fails to parse.
     */
    static PIOInteractiveNotificationCategory getObject(String flatString) {

        PIOLogger.v("PIONC gO flatString: " + flatString);

        if (TextUtils.isEmpty(flatString)) {

            PIOLogger.v("PIOINC gO flatString null");

            return null;
        }

        PIOInteractiveNotificationCategory interactiveNotificationCategory = new PIOInteractiveNotificationCategory();

        try {

            JSONObject categoryFlatStringObject = new JSONObject(flatString);

            String category = PIOCommonUtils.optString(categoryFlatStringObject, "orcl_category");

            if (TextUtils.isEmpty(category)) {

                PIOLogger.v("PIOINC gO category is empty");

                return null;
            }

            interactiveNotificationCategory.setCategory(category);

            JSONArray buttonsJsonArray = categoryFlatStringObject.optJSONArray("orcl_btns");

            if (buttonsJsonArray == null || buttonsJsonArray.length() <= 0) {
                PIOLogger.v("PIOINC gO buttons array is empty");

                return null;
            }

            for (int i = 0; i < buttonsJsonArray.length(); i++) {

                JSONObject buttonFlatStringObject = buttonsJsonArray.optJSONObject(i);

                // Entries that are not JSON objects are skipped silently, so an array holding only
                // such entries yields a category with no buttons, which toJsonString later turns
                // into null.
                if (buttonFlatStringObject != null) {

                    // The button object is serialized back to a string because the button parser
                    // takes a flat string.
                    PIOInteractiveNotificationButton notificationButton = PIOInteractiveNotificationButton.getObject(buttonFlatStringObject.toString());

                    if (notificationButton == null) {

                        PIOLogger.v("PIOINC gO button is null at " + i);

                        return null;
                    }

                    interactiveNotificationCategory.addInteractiveNotificationButton(notificationButton);
                }
            }

        } catch (JSONException e) {

            PIOLogger.v("PIOINC gO " + e.getMessage());

            return null;
        }

        return interactiveNotificationCategory;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public List<PIOInteractiveNotificationButton> getInteractiveNotificationButtons() {
        return notificationButtons;
    }

    /**
     * Null buttons are dropped, so the list never holds null.
     */
    public void addInteractiveNotificationButton(PIOInteractiveNotificationButton notificationButton) {

        if (notificationButton != null) {
            notificationButtons.add(notificationButton);
        }
    }

    String toJsonString() {

        JSONObject jsonObject = new JSONObject();

        // A category and at least one button are both required, matching the checks getObject
        // applies when parsing.
        if (TextUtils.isEmpty(category) || notificationButtons == null || notificationButtons.isEmpty()) {
            return null;
        }

        try {

            jsonObject.put("orcl_category", category);

            JSONArray buttonsJsonArray = new JSONArray();

            for (PIOInteractiveNotificationButton notificationButton : notificationButtons) {

                // Each button's flat string is reparsed into an object so the array nests objects,
                // not quoted strings. A button with no flat string (an empty id) or one that is not
                // JSON makes the whole result null.
                String flatString = notificationButton.getFlat();
                if (flatString == null) {
                    return null;
                }
                JSONObject buttonJsonObject = new JSONObject(flatString);

                buttonsJsonArray.put(buttonJsonObject);
            }

            jsonObject.put("orcl_btns", buttonsJsonArray);

        } catch (JSONException e) {

            PIOLogger.e(e.getMessage());

            return null;
        }

        PIOLogger.v("PIOINC gF flatString: " + jsonObject);

        return jsonObject.toString();
    }
}
