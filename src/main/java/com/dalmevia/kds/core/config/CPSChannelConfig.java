/*
 * Process-wide configuration read from a JSON string. init stores the raw text and fills fields
 * from the sections Cps, Facebook, AIHelp, Twitter, Google, Xsolla and CLS. It then logs a masked
 * summary and sets the channel from the package name. A field changes only when its key is
 * present, so missing keys keep their defaults or earlier values. The single instance is created
 * on the first getInstance call; getters read before init return defaults such as null, false, 0
 * and "googleplay".
 */
package com.dalmevia.kds.core.config;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.dalmevia.kds.core.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK配置类
 */
public class CPSChannelConfig {

	/**
	 * 配置内容
	 */
	private String configContent;
	
	/**
	 * 游戏id
	 */
	private String gameId;
	
	/**
	 * 游戏key
	 */
	private String gameSecret;

	/**
	 * 渠道backcall地址
	 */
	private String callbackId;
	
	/**
	 * 离线模式开关
	 */
	private boolean offlineEnable;
	
	/**
	 * 调试开关
	 */
	private boolean debug;
	
	/**
	 * 环境
	 */
	private int env = 0;
	
	/**
	 * 渠道号
	 */
	private String channel = "googleplay";
	
	/**
	 * Google Play应用内购买key
	 */
	private String googlePlayIAPBase64Key;

	/**
	 * Google Signin token
	 */
	private String googlePlaySignInToken;
	
	/**
	 * 自动绑定Google_Guest_Facebook等登录方式使用选项, 默认true, 自动绑定
	 */
	private boolean autoBind = true;
	
	/**
	 * 登录地址
	 */
	private String passportUrl;
	
	/**
	 * 支付地址
	 */
	private String paymentUrl;
	
	/**
	 * Channel names that init picks by package-name suffix: ".ru" gives CHANNEL_XSOLLA, ".vn"
	 * CHANNEL_VIETNAM, anything else CHANNEL_GOOGLE.
	 */
	public static final String CHANNEL_GOOGLE = "googleplay";

	public static final String CHANNEL_VIETNAM = "googleplay_vn";
	
	public static final String CHANNEL_XSOLLA = "xsolla";

	/** facebook相关配置 */
	private String facebook_app_id;
	/**
	 * Filled from the Facebook section; these stay 0 and false until that section supplies them.
	 */
	private int avatarWidth;
	private int avatarHeight;
	private boolean friendsEnable;

	private String facebookPageId;
	private String facebookPagePath;


	/**
	 * Filled from the AIHelp section; toString prints aihelp_appKey as "***".
	 */
	private String aihelp_appId;
	private String aihelp_appKey;
	private String aihelp_domain;

	/** twitter相关配置 */
	private String twitterConsumerKey;
	private String twitterConsumerSecret;

	private String twitterFansPagePath;
	
	/** Google相关配置 */
	private String googleServerClientId;

	private String xsolla_appId;

	/**
	 * Filled from the CLS section; none of these four, nor xsolla_appId, appear in toString, so
	 * they are left out of the init log.
	 */
	private String cls_endpoint;
	private String cls_secretId;
	private String cls_secretKey;
	private String cls_topicId;

	public String getGameId() {
		return gameId;
	}

	public String getGameSecret() {
		return gameSecret;
	}

	public boolean isOfflineEnable() {
		return offlineEnable;
	}

	public boolean isDebug() {
		return debug;
	}

	public int getEnv() {
		return env;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getGooglePlaySignInToken() {
		return googlePlaySignInToken;
	}

	public boolean isAutoBind() {
		return autoBind;
	}

	public String getPassportUrl() {
		return passportUrl;
	}

	public String getPaymentUrl() {
		return paymentUrl;
	}

	public String getAIHelp_AppId() {
		return aihelp_appId;
	}

	public String getAIHelp_AppKey() {
		return aihelp_appKey;
	}

	public String getAIHelp_Domain() {
		return aihelp_domain;
	}

	public String getXsolla_AppId() {
		return xsolla_appId;
	}

	public String getCls_endpoint() {
		return cls_endpoint;
	}

	public String getCls_secretId() {
		return cls_secretId;
	}

	public String getCls_secretKey() {
		return cls_secretKey;
	}

	public String getCls_topicId() {
		return cls_topicId;
	}

	/**
	 * Holder idiom: the JVM initializes FFChannelConfigHolder, and so creates INSTANCE, on the
	 * first getInstance call, and class initialization is thread-safe without explicit locking.
	 */
	private static final class FFChannelConfigHolder {
		private static CPSChannelConfig INSTANCE = new CPSChannelConfig();
	}
	
	public static CPSChannelConfig getInstance() {
		return FFChannelConfigHolder.INSTANCE;
	}

	private static final String TAG = "CpsChannelConfig";

	/**
	 * Order matters: the channel set from the package name runs after parseJson and replaces any
	 * "channel" value from the Cps section. E.g. package "a.b.game.VN" is lowercased, ends with
	 * ".vn" and gives googleplay_vn whatever the JSON said. act must be non-null.
	 */
	public void init(Activity act, String jsonConfig) {
		this.configContent = jsonConfig;
		// parseJson catches JSONException itself, so malformed input does not stop init, and the
		// channel is still set below.
		parseJson(jsonConfig);
		// Logged after parsing so the summary shows the parsed values, with secrets masked by
		// toString.
		LogUtil.d(TAG, toString());
		
		String packName = act.getPackageName().toLowerCase();
		if (packName.endsWith(".ru")) {
			setChannel(CHANNEL_XSOLLA);
		} else if (packName.endsWith(".vn")) {
			setChannel(CHANNEL_VIETNAM);
		} else {
			setChannel(CHANNEL_GOOGLE);
		}
	}

	@SuppressWarnings("unchecked")
	private void parseJson (String data) {
		try {
			// A parse error aborts all remaining sections: fields set before the error keep their
			// new values, and later ones stay unchanged.
			JSONObject data_obj = new JSONObject(data);

			if (data_obj.has("Cps")) {
				// Re-parsing the text from optString accepts the section either as a nested object
				// or as a string holding JSON; any other value, such as a number, throws and ends
				// parsing.
				JSONObject data_json = new JSONObject(data_obj.optString("Cps"));

				// The has() guards keep the default when a key is absent; optBoolean on a present
				// value that is neither a boolean nor the text "true"/"false" gives false instead.
				if (data_json.has("debug")) {
					debug = data_json.optBoolean("debug");  
				}

				// optInt converts numbers and numeric strings, truncating decimals, so 2.9 becomes
				// 2; a value it cannot convert gives 0.
				if (data_json.has("env")) {
					env = data_json.optInt("env");  
				}

				if (data_json.has("gameId")) {
					gameId = data_json.optString("gameId");
				}

				if (data_json.has("secret")) {
					gameSecret = data_json.optString("secret");
				}

				if (data_json.has("channel")) {
					channel = data_json.optString("channel");
				}
				
				if (data_json.has("callbackId")) {
					callbackId = data_json.optString("callbackId");
				}
				
				if (data_json.has("offlineEnable")) {
					offlineEnable = data_json.optBoolean("offlineEnable");
				}

				if (data_json.has("googlePlayIAPBase64Key")) {
					googlePlayIAPBase64Key = data_json.optString("googlePlayIAPBase64Key");
				}

				if (data_json.has("googlePlaySignInToken")) {
					googlePlaySignInToken = data_json.optString("googlePlaySignInToken");
				}

				if (data_json.has("autoBind")) {
					autoBind = data_json.optBoolean("autoBind");
				}

				if (data_json.has("passportUrl")) {
					passportUrl = data_json.optString("passportUrl");
				}

				if (data_json.has("paymentUrl")) {
					paymentUrl = data_json.optString("paymentUrl");
				}
			}
			
			if (data_obj.has("Facebook")) {
				JSONObject data_json = new JSONObject(data_obj.optString("Facebook"));

				if (data_json.has("appId")) {
					facebook_app_id = data_json.optString("appId");
				}

				if (data_json.has("avatarWidth")) {
					avatarWidth = data_json.optInt("avatarWidth");
				}

				if (data_json.has("avatarHeight")) {
					avatarHeight = data_json.optInt("avatarHeight");
				}

				if (data_json.has("friendsEnable")) {
					friendsEnable = data_json.optBoolean("friendsEnable");
				}

				if (data_json.has("pageId")) {
					facebookPageId = data_json.optString("pageId");
				}

				if (data_json.has("pagePath")) {
					facebookPagePath = data_json.optString("pagePath");
				}
			}

			if (data_obj.has("AIHelp")) {
				JSONObject data_json = new JSONObject(data_obj.optString("AIHelp"));

				if (data_json.has("appId")) {
					aihelp_appId = data_json.optString("appId");
				}

				if (data_json.has("appKey")) {
					aihelp_appKey = data_json.optString("appKey");
				}

				if (data_json.has("domain")) {
					aihelp_domain = data_json.optString("domain");
				}
			}
			
			if (data_obj.has("Twitter")) {
				JSONObject data_json = new JSONObject(data_obj.optString("Twitter"));

				if (data_json.has("key")) {
					twitterConsumerKey = data_json.optString("key");
				}
				
				// This "secret" is the Twitter section's own key; the Cps section's "secret" goes
				// to gameSecret.
				if (data_json.has("secret")) {
					twitterConsumerSecret = data_json.optString("secret");  
				}

				if (data_json.has("pagePath")) {
					twitterFansPagePath = data_json.optString("pagePath");
				}
			}
			
			if (data_obj.has("Google")) {
				JSONObject data_json = new JSONObject(data_obj.optString("Google"));

				if (data_json.has("serverClientId")) {
					googleServerClientId = data_json.optString("serverClientId");
				}
			}
			
			if (data_obj.has("Xsolla")) {
				JSONObject data_json = new JSONObject(data_obj.optString("Xsolla"));

				if (data_json.has("appId")) {
					xsolla_appId = data_json.optString("appId");
				}
			}

			// Same pattern as the other sections; a section whose keys are all absent leaves these
			// fields null.
			if (data_obj.has("CLS")) {
				JSONObject data_json = new JSONObject(data_obj.optString("CLS"));
				if (data_json.has("endpoint")) {
					cls_endpoint = data_json.optString("endpoint");
				}

				if (data_json.has("secretId")) {
					cls_secretId = data_json.optString("secretId");
				}

				if (data_json.has("secretKey")) {
					cls_secretKey = data_json.optString("secretKey");
				}

				if (data_json.has("topicId")) {
					cls_topicId = data_json.optString("topicId");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@NonNull
	@Override
	public String toString() {
		// secrets are masked, this string is written to the log
		return "FFChannelConfig{" +
				"gameId='" + gameId + '\'' +
				", gameSecret='***'" +
				", callbackId='" + callbackId + '\'' +
				", offlineEnable=" + offlineEnable +
				", debug=" + debug +
				", env=" + env +
				", channel='" + channel + '\'' +
				", passportUrl='" + passportUrl + '\'' +
				", paymentUrl='" + paymentUrl + '\'' +
				", googlePlayIAPBase64Key='" + googlePlayIAPBase64Key + '\'' +
				", googlePlaySignInToken='" + googlePlaySignInToken + '\'' +
				", autoBind=" + autoBind +
				", facebook_app_id='" + facebook_app_id + '\'' +
				", avatarWidth=" + avatarWidth +
				", avatarHeight=" + avatarHeight +
				", friendsEnable=" + friendsEnable +
				", facebookPageId='" + facebookPageId + '\'' +
				", facebookPagePath='" + facebookPagePath + '\'' +
				", aihelp_appId='" + aihelp_appId + '\'' +
				", aihelp_appKey='***'" +
				", aihelp_domain='" + aihelp_domain + '\'' +
				", twitterConsumerKey='" + twitterConsumerKey + '\'' +
				", twitterConsumerSecret='***'" +
				", twitterFansPagePath='" + twitterFansPagePath + '\'' +
				", googleServerClientId='" + googleServerClientId + '\'' +
				'}';
	}
}
