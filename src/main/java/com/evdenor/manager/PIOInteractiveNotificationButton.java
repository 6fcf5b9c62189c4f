package com.evdenor.manager;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the Id, label and action data for the interactive notification buttons.
 */
public class PIOInteractiveNotificationButton {
    private String id;
    private String label;
    private String action;

    /**
     * Rebuilds a button from the JSON made by getFlat. It returns null for empty input, invalid
     * JSON or a missing id. An empty action or label is only logged, and the button is still
     * returned.
     */
    static PIOInteractiveNotificationButton getObject(String iFlatString) {
        PIOLogger.v("PIONB gO flatString: " + iFlatString);

        if (TextUtils.isEmpty(iFlatString)) {
            PIOLogger.v("PIOINB gO flatString null");

            return null;
        }

        PIOInteractiveNotificationButton button = new PIOInteractiveNotificationButton();
        try {
            JSONObject json = new JSONObject(iFlatString);

            String id = PIOCommonUtils.optString(json, "id");
            if (TextUtils.isEmpty(id)) {
                PIOLogger.v("PIOINB gO id is empty");

                return null;
            }
            button.setId(id);

            String action = PIOCommonUtils.optString(json, "action");
            if (TextUtils.isEmpty(action)) {
                PIOLogger.v("PIOINB gO action is empty");
            }
            button.setAction(action);

            String label = PIOCommonUtils.optString(json, "label");
            if (TextUtils.isEmpty(label)) {
                PIOLogger.v("PIOINB gO label is empty");
            }
            button.setLabel(label);

        } catch (JSONException e) {
            PIOLogger.v("PIOINB gO " + e.getMessage());

            return null;
        }

        return button;
    }


    /**
     * Returns identifier for this button
     *
     * @return Identifier string.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets identifier for this button
     *
     * @param iId Identifier string.
     */
    public void setId(String iId) {
        id = iId;
    }

    /**
     * Returns label for this button
     *
     * @return Label string.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets label for this button
     *
     * @param iLabel Label string
     */
    public void setLabel(String iLabel) {
        label = iLabel;
    }

    /**
     * Returns action for this button
     *
     * @return Action string.
     */
    public String getAction() {
        return action;
    }

    /**
     * Sets action for this button
     *
     * @param iAction Action string
     */
    public void setAction(String iAction) {
        action = iAction;
    }

    /**
     * Inverse of getObject. It returns null when id is empty or when building the JSON fails. A
     * null action is passed to put, which removes the key, and an empty label is left out.
     */
    String getFlat() {
        String flatString = null;

        JSONObject json = new JSONObject();

        /*
         * If button id is null or empty no flat string is produced
         * */
        if (!TextUtils.isEmpty(id)) {
            try {
                json.put("id", id);
                json.put("action", action);

                if (!TextUtils.isEmpty(label)) {
                    json.put("label", label);
                }
            } catch (JSONException e) {
                PIOLogger.e(e.getMessage());
                return null;
            }

            PIOLogger.v("PIOINB gF flatString: " + json);
            flatString = json.toString();
        }

        return flatString;
    }
}
