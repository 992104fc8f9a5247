package com.dalmevia.kds.antiaddict.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a real-name check: {"code":0,"msg":"...","data":"0"}. Code 0 means the
 * request was handled; data "0" means the ID passed.
 */
public class AuthenticationLoginData {
    private boolean sucess;
    private String data;
    private String msg;

    public AuthenticationLoginData(String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody);
            sucess = json.optInt("code", -1) == 0;
            data = json.optString("data");
            msg = json.optString("msg");
        } catch (JSONException e) {
            msg = "数据解析错误";
        }
    }

    public boolean isSucess() {
        return sucess;
    }

    public String getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }
}
