package com.dalmevia.kds.core.social;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A third-party account identity and its login type code (10 Facebook, 13 Google, ...).
 */
public class FFSocialUser implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String email;
    public String avatar;
    public String token;
    public String tokenSecret;
    public int type;

    /**
     * The identity as JSON; org.json leaves out null fields.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("email", email);
            json.put("avatar", avatar);
            json.put("token", token);
            json.put("tokenSecret", tokenSecret);
            json.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
