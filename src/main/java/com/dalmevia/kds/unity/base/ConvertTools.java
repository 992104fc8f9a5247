/*
 * Turns SDK result objects (users with their social bindings, products, orders, friends, BI event
 * fields) into org.json objects or JSON text for the game side. Each format method starts from an
 * empty JSONObject and fills it inside a try block. A JSONException is caught there, so the caller
 * gets a partly filled object instead of an exception. Account and order results nest code and
 * message under "result" next to a numeric "type". List results put code, message and the optional
 * array at top level. The class keeps no fields; besides their arguments, the methods read only
 * FFAppData.gaid and the channel config.
 */
package com.dalmevia.kds.unity.base;

import android.text.TextUtils;

import com.dalmevia.kds.core.FFFriend;
import com.dalmevia.kds.core.FFType;
import com.dalmevia.kds.core.account.FFUserInfo;
import com.dalmevia.kds.core.config.CPSChannelConfig;
import com.dalmevia.kds.core.data.FFAppData;
import com.dalmevia.kds.core.payment.FFOrder;
import com.dalmevia.kds.core.payment.FFProduct;
import com.dalmevia.kds.core.social.FFSocialUser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConvertTools {
    /**
     * Copies one social account into the shape used for every binding under "user". The type is
     * taken from the caller, not read from the social user, so it should match the key the caller
     * files the entry under. Any exception is printed and the object built so far is returned.
     */
    private JSONObject fullBindInfo(FFSocialUser socialUser, int type) {
        JSONObject bindInfo = new JSONObject();
        try {
            bindInfo.put("openId", socialUser.id);
            bindInfo.put("nickname", socialUser.name);
            bindInfo.put("avatarUrl", socialUser.avatar);
            bindInfo.put("email", socialUser.email);
            bindInfo.put("type", type);
            bindInfo.put("token", socialUser.token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bindInfo;
    }

    /**
     * Builds {type, result:{user?, code, message}}. When userInfo is null the "user" key is left
     * out, so a failed call still carries code and message. Each of the five social bindings is
     * added only when getBindInfo returns one, giving zero to five binding entries.
     */
    protected JSONObject formatUserInfoResult(int type, int code, String message, FFUserInfo userInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject result = new JSONObject();

            JSONObject user = new JSONObject();

            if (userInfo != null) {
                FFSocialUser facebook = userInfo.getBindInfo(FFType.TYPE_FACEBOOK);
                if (facebook != null) {
                    user.put("facebook", fullBindInfo(facebook, FFType.TYPE_FACEBOOK));
                }
                FFSocialUser twitter = userInfo.getBindInfo(FFType.TYPE_TWITTER);
                if (twitter != null) {
                    user.put("twitter", fullBindInfo(twitter, FFType.TYPE_TWITTER));
                }
                FFSocialUser google = userInfo.getBindInfo(FFType.TYPE_GOOGLE);
                if (google != null) {
                    user.put("google", fullBindInfo(google, FFType.TYPE_GOOGLE));
                }
                FFSocialUser vk = userInfo.getBindInfo(FFType.TYPE_VK);
                if (vk != null) {
                    user.put("vk", fullBindInfo(vk, FFType.TYPE_VK));
                }
                FFSocialUser email = userInfo.getBindInfo(FFType.TYPE_EMAIL);
                if (email != null) {
                    user.put("email", fullBindInfo(email, FFType.TYPE_EMAIL));
                }
                // gameParams is always emitted, as an empty object when the user has no game
                // parameters, so readers can rely on the key.
                JSONObject gameParams = new JSONObject();
                if (userInfo.getGameParams() != null) {
                    gameParams.put("host", userInfo.getGameParams().getHost());
                    gameParams.put("port", userInfo.getGameParams().getPort());
                    gameParams.put("status", userInfo.getGameParams().getStatus());
                }

                // Android's JSONObject.put removes a key when given a null value, so a getter that
                // returns null leaves its key out.
                user.put("clientId", userInfo.getClientId());
                user.put("uId", userInfo.getUserId());
                user.put("sessionKey", userInfo.getSessionKey());
                user.put("isNew", userInfo.isNew());
                user.put("createTime", userInfo.getUserIdCreateTs());
                user.put("gameParams", gameParams);
                result.put("user", user);
            }

            // code and message sit inside result, not at top level as in the list formatters.
            result.put("code", code);
            result.put("message", message);

            jsonObject.put("type", type);
            jsonObject.put("result", result);

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Builds one flat BI event: four fixed fields, then the caller's pairs, where key[i] goes with
     * value[i], so value must be at least as long as key. Null or empty values become "": key
     * {"cps_cost"} with value {null} yields "cps_cost":"". A caller key equal to a fixed field
     * name overwrites that field. JSON errors are dropped without logging.
     */
    protected JSONObject formatBidata(String bidata_name, String[] key, String[] value) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cps_eventname", bidata_name);
            // The device id field carries the fixed text cps_deviceid, not a value read from the
            // device.
            jsonObject.put("cps_deviceid", "cps_deviceid");
            jsonObject.put("cps_channel", CPSChannelConfig.getInstance().getChannel());
            // Uses the literal adid-test whenever FFAppData.gaid is null or empty.
            jsonObject.put("adid", TextUtils.isEmpty(FFAppData.gaid) ? "adid-test" : FFAppData.gaid);
            for (int i = 0; i < key.length; ++i) {
                jsonObject.put(key[i], TextUtils.isEmpty(value[i]) ? "" : value[i]);
            }
        } catch (JSONException jsonException) {}
        return jsonObject;
    }

    /**
     * Returns {products?, code, message}. The array appears only for a non-empty list, so a null
     * list and an empty list give the same output. Items keep list order, and each element must be
     * non-null because its getters are called directly.
     */
    protected JSONObject formatProducts(int code, String message, List<FFProduct> products) {

        JSONObject jsonObject = new JSONObject();
        try {

            if (products != null && products.size() > 0) {
                JSONArray array = new JSONArray();
                for (FFProduct product : products) {
                    JSONObject item = new JSONObject();
                    item.put("productId", product.getProductId());
                    item.put("title", product.getTitle());
                    item.put("description", product.getDescription());
                    item.put("currency", product.getCurrency());
                    item.put("price", product.getPrice());
                    item.put("amount", product.getAmount());
                    array.put(item);
                }
                jsonObject.put("products", array);
            }

            jsonObject.put("code", code);
            jsonObject.put("message", message);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Same nesting as formatUserInfoResult: {type, result:{order?, code, message}}, with order
     * left out when null. The type value lets one Unity method receive several kinds of order
     * result.
     */
    protected JSONObject formatOrder(int type, int code, String message, FFOrder order) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject result = new JSONObject();

            if (order != null) {
                JSONObject orderJson = new JSONObject();
                orderJson.put("userId", order.getUserId());
                orderJson.put("playerId", order.getPlayerId());
                orderJson.put("serverId", order.getServerId());
                orderJson.put("orderId", order.getOrderId());
                orderJson.put("productId", order.getProductId());

                orderJson.put("productName", order.getProductName());
                orderJson.put("payload", order.getPayload());
                orderJson.put("amount", order.getAmount());
                orderJson.put("currency", order.getCurrency());
                orderJson.put("transactionId", order.getTransactionId());
                orderJson.put("channel", order.getChannel());
                // Unlike the other fields, adid comes from the static FFAppData.gaid, with the
                // same adid-test fallback as formatBidata.
                orderJson.put("adid", TextUtils.isEmpty(FFAppData.gaid) ? "adid-test" : FFAppData.gaid);

                result.put("order", orderJson);
            }

            result.put("code", code);
            result.put("message", message);

            jsonObject.put("type", type);
            jsonObject.put("result", result);

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Flat {code, message}; a JSONException is ignored. formatMessage builds the same pair but
     * returns text.
     */
    protected JSONObject formatCodeMsg(int code, String message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("message", message);
        } catch (JSONException jsonException) {
        }
        return jsonObject;
    }

    /**
     * Returns {orders?, code, message}. Each record is shorter than formatOrder's: no user,
     * player, server, product name, channel or adid. The array is present only for a non-empty
     * list.
     */
    protected JSONObject formatOrders(int code, String message, List<FFOrder> orders) {

        JSONObject jsonObject = new JSONObject();
        try {

            if (orders != null && orders.size() > 0) {
                JSONArray array = new JSONArray();
                for (FFOrder order : orders) {
                    JSONObject item = new JSONObject();
                    item.put("orderId", order.getOrderId());
                    item.put("productId", order.getProductId());
                    item.put("transactionId", order.getTransactionId());
                    item.put("payload", order.getPayload());
                    item.put("currency", order.getCurrency());
                    item.put("amount", order.getAmount());
                    array.put(item);
                }
                jsonObject.put("orders", array);
            }

            jsonObject.put("code", code);
            jsonObject.put("message", message);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Returns {friends?, code, message}, with openId, nickname and avatarUrl per friend. The array
     * is omitted for a null or empty list.
     */
    protected JSONObject formatFriends(int code, String message, List<FFFriend> friends) {

        JSONObject jsonObject = new JSONObject();
        try {

            if (friends != null && friends.size() > 0) {
                JSONArray array = new JSONArray();
                for (FFFriend friend : friends) {
                    JSONObject item = new JSONObject();
                    item.put("openId", friend.getOpenId());
                    item.put("nickname", friend.getNickname());
                    item.put("avatarUrl", friend.getAvatarUrl());
                    array.put(item);
                }
                jsonObject.put("friends", array);
            }

            jsonObject.put("code", code);
            jsonObject.put("message", message);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Returns JSON text rather than an object. Recipients are copied in list order and omitted
     * when the list is null or empty. requestId is omitted when null or empty, so the result can
     * be just code and message.
     */
    protected String formatGameRequestMessage(int code, String message, String requestId, List<String> recipients) {

        JSONObject jsonObject = new JSONObject();
        try {
            if (recipients != null && recipients.size() > 0) {
                JSONArray array = new JSONArray();
                for (String recipient : recipients) {
                    array.put(recipient);
                }
                jsonObject.put("recipients", array);
            }

            if (!TextUtils.isEmpty(requestId)) {
                jsonObject.put("requestId", requestId);
            }

            jsonObject.put("code", code);
            jsonObject.put("message", message);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Text form of formatCodeMsg, except that a JSONException is printed instead of ignored.
     */
    protected String formatMessage(int code, String message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("message", message);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return jsonObject.toString();
    }
}
