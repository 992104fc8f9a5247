/*
 * Holds the logged-in user's ids, session key, new-user flag, creation timestamp, social bindings
 * keyed by login-type code and game server parameters, and renders them as a log string or a
 * JSONObject. The login type is static, so every instance shares one value. toJSON writes a fixed
 * set of social sections and puts the string "{}" where a binding is missing. getEmail reads a
 * binding only when its type matches that shared login type.
 */
package com.dalmevia.kds.core.account;

import androidx.annotation.NonNull;

import com.dalmevia.kds.core.FFType;
import com.dalmevia.kds.core.social.FFSocialUser;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户数据
 */
public class FFUserInfo implements Serializable {

	/**
	 * Being static, loginType is not part of the serialized form; only instance fields such as the
	 * bindings and game params are written.
	 */
	private static final long serialVersionUID = 7383228818397025274L;

	/**
	 * 登录方式
	 */
	private static @FFType.FFLoginType int loginType;

	/**
	 * 游戏傳入的id
	 */
	private String clientId = "";

	/**
	 * CPS内部id
	 */
	private String userId = "";

	/**
	 * session
	 */
	private String sessionKey = "";

	/**
	 * 是否是新用户
	 */
	private boolean isNew = false;

	/**
	 * FPID创建时间
	 */
	private long userIdCreateTs = 0;

	/** 社交绑定数据 */
	private final Map<Integer, FFSocialUser> bindInfos = new HashMap<>();
	
	/**
	 * 游戏参数
	 */
	private FFGameParams gameParams;
	
	public FFUserInfo() {}

	/**
	 * An absent key and a key stored with a null value both give null.
	 */
	public FFSocialUser getBindInfo ( int loginType ) {
		if (!bindInfos.containsKey(loginType)) {
			return null;
		}

		return bindInfos.get(loginType);
	}

	/**internal*/
	public void setBindInfo ( int loginType, FFSocialUser socialInfo ) {
		// Replaces any earlier binding for the same type; HashMap accepts null values, so a null
		// socialInfo is kept as a present key.
		bindInfos.put(loginType, socialInfo);
	}

	public static int getLoginType() {
		return loginType;
	}

	/**
	 * Writes the static field, so it changes the value seen by every FFUserInfo, including the
	 * check in getEmail.
	 */
	public static void setLoginType(int loginType) {
		FFUserInfo.loginType = loginType;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public long getUserIdCreateTs() {
		return userIdCreateTs;
	}

	public void setUserIdCreateTs(long userIdCreateTs) {
		this.userIdCreateTs = userIdCreateTs;
	}

	public FFGameParams getGameParams() {
		return gameParams;
	}

	public void setGameParams(FFGameParams gameParams) {
		this.gameParams = gameParams;
	}

	@NonNull
	@Override
	public String toString() {
		// Bindings appear first in the map's own toString format and then again, one per line,
		// from bindInfoSerialize, which follows with no separator.
		return "FFUserInfo{" +
				"clientId='" + clientId + '\'' +
				", fpid='" + userId + '\'' +
				", sessionKey='" + sessionKey + '\'' +
				", isNew=" + isNew +
				", userIdCreateTs=" + userIdCreateTs +
				", bindInfos=" + bindInfos +
				bindInfoSerialize() +
				", gameParams=" + gameParams +
				'}';
	}

	/**
	 * Appends "\n<type>=<binding>, " per key in HashMap iteration order, then cuts the last two
	 * characters; with keys 10 and 13 the text ends "13=<binding>", and an empty map gives end =
	 * -2, so "" is returned.
	 */
	private String bindInfoSerialize() {
		StringBuilder sb = new StringBuilder();
		final Iterator<Integer> iterator = bindInfos.keySet().iterator();
		while (iterator.hasNext()) {
			Integer loginType = iterator.next();
			sb.append("\n").append(loginType).append("=").append(bindInfos.get(loginType)).append(", ");
		}
		final int end = sb.length() - 2;
		if (end > 0) {
			// drop the trailing ", "
			sb.setLength(end);
		}
		return sb.toString();
	}

	/**
	 * A JSONException is printed and the partly filled object returned. Only the Facebook,
	 * Twitter, Google, VK and email bindings are exported; a missing one, or missing gameParams,
	 * is written as the string "{}", not an empty JSONObject.
	 */
	public JSONObject toJSON() {
		JSONObject res = null;
		try {
			res = new JSONObject();
			res.put("clientId", clientId);
			// userId is exported under the key "fpid", the same label toString uses.
			res.put("fpid", userId);
			res.put("sessionKey", sessionKey);
			res.put("isNew", isNew);
			res.put("userIdCreateTs", userIdCreateTs);
			final FFSocialUser fbSocialUser = bindInfos.get(FFType.TYPE_FACEBOOK);
			if (fbSocialUser != null) {
				res.put("facebookSocialData", fbSocialUser.toJSON());
			}
			else {
				res.put("facebookSocialData",  "{}");
			}
			final FFSocialUser twitterSocialUser = bindInfos.get(FFType.TYPE_TWITTER);
			if (twitterSocialUser != null) {
				res.put("twitterSocialData", twitterSocialUser.toJSON());
			}
			else {
				res.put("twitterSocialData", "{}");
			}
			final FFSocialUser googleSocialUser = bindInfos.get(FFType.TYPE_GOOGLE);
			if (googleSocialUser != null) {
				res.put("googleSocialData", googleSocialUser.toJSON());
			}
			else {
				res.put("googleSocialData", "{}");
			}
			final FFSocialUser vkSocialUser = bindInfos.get(FFType.TYPE_VK);
			if (vkSocialUser != null) {
				res.put("vkSocialData", vkSocialUser.toJSON());
			}
			else {
				res.put("vkSocialData", "{}");
			}
			final FFSocialUser emailSocialUser = bindInfos.get(FFType.TYPE_EMAIL);
			if (emailSocialUser != null) {
				res.put("emailSocialData", emailSocialUser.toJSON());
			}
			else {
				res.put("emailSocialData", "{}");
			}
			if (gameParams != null) {
				res.put("gameParams", gameParams.toJSON());
			}
			else {
				res.put("gameParams", "{}");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return res;
	}
	
	/**
	 * Returns the email only when type equals the static login type and a binding exists for it,
	 * otherwise "". E.g. with login type 13 and a Google binding, getEmail(13) gives its email and
	 * getEmail(10) gives "".
	 */
	public String getEmail(@FFType.FFLoginType int type) {
		if (getLoginType() == type) {
			final FFSocialUser socialUser = bindInfos.get(type);
			if (socialUser!=null) {
				return socialUser.email;
			}
		}
		return "";
	}
	
	/**
	 * 游戏填入参数
	 */
	public static class FFGameParams implements Serializable {

		private static final long serialVersionUID = -2343112480996372765L;

		private String host = "";
		private String port = "";
		
		/**
		 * status stays 0 until set; host and port start as empty strings, so toJSON writes "" for
		 * them unless they were set to null.
		 */
		private int status;
		
		public String getHost() {
			return host;
		}
		
		public void setHost(String host) {
			this.host = host;
		}
		
		public String getPort() {
			return port;
		}
		
		public void setPort(String port) {
			this.port = port;
		}
		
		public int getStatus() {
			return status;
		}
		
		public void setStatus(int status) {
			this.status = status;
		}
		
		@NonNull
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("FFGameParams{");
			sb.append("host='").append(host).append('\'');
			sb.append(", port='").append(port).append('\'');
			sb.append(", status=").append(status);
			sb.append('}');
			return sb.toString();
		}

		/**
		 * Handles errors as FFUserInfo.toJSON does: a JSONException is printed and the partly
		 * built object returned.
		 */
		public JSONObject toJSON () {
			JSONObject res = null;
			try {
				res = new JSONObject();
				res.put("host", host);
				res.put("port", port);
				res.put("status", status);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return res;
		}
	}
}
