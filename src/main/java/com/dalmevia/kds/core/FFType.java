/*
 * Defines integer codes for login methods, social platforms, share targets and third-party
 * plugins. Source-retention IntDef groups let lint check which codes an int parameter accepts.
 * FFPlugin maps plugin codes to a display name and a fully qualified helper class name, found by
 * code through linear scans.
 */
package com.dalmevia.kds.core;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 登录类型
 */
public class FFType {
	/**
	 * Source retention means these groups are checked by tooling only and leave nothing at
	 * runtime; one constant can sit in several groups, e.g. TYPE_TWITTER is in all five.
	 */
	@IntDef({TYPE_AUTO, TYPE_UI, TYPE_GUEST, TYPE_LINE,
			TYPE_FACEBOOK, TYPE_TWITTER, TYPE_VK, TYPE_GOOGLE,
			TYPE_PHONE, TYPE_EMAIL,
	})
	@Retention(RetentionPolicy.SOURCE)
	public @interface FFLoginType {}

	/**
	 * 自动登录
	 */
	public final static int TYPE_AUTO = 0;
	
	/** 登录选项弹窗 */
	public final static int TYPE_UI = 2;
	
	/** Guest登录 */
	public final static int TYPE_GUEST = 1;
	
	/** Line登录 */
	public final static int TYPE_LINE = 19;
	
	/** Facebook登录*/
	public final static int TYPE_FACEBOOK = 10;
	
	/** X ( Twitter )登录 */
	public final static int TYPE_TWITTER = 15;
	
	/** Vk登录 */
	public final static int TYPE_VK = 12;
	
	/** Google登录 */
	public final static int TYPE_GOOGLE = 13;
	
	/** 手机号登录 */
	public final static int TYPE_PHONE = 101;
	
	/** 邮箱号登录 */
	public final static int TYPE_EMAIL = 102;
	
	
	@IntDef({TYPE_AUTO, TYPE_FACEBOOK, TYPE_TWITTER, TYPE_VK, TYPE_GOOGLE})
	@Retention(RetentionPolicy.SOURCE)
	public @interface FFSocialType {}
	
	@IntDef({TYPE_LINE, TYPE_TWITTER})
	@Retention(RetentionPolicy.SOURCE)
	public @interface FFFansPageType {}
	
	public final static int TYPE_YOUTUBE = 18;

	
	@IntDef({TYPE_FACEBOOK, TYPE_TWITTER, TYPE_LINE, TYPE_INSTAGRAM, TYPE_YOUTUBE})
	@Retention(RetentionPolicy.SOURCE)
	public @interface FFShareType {}
	
	/** Instagram Share */
	public final static int TYPE_INSTAGRAM = 17;
	
	
	
	/**
	 * The type codes of the entries are all distinct, so each static lookup below matches at most
	 * one entry; the class names are plain strings and nothing here loads them.
	 */
	public enum FFPlugin {
		FF_FACEBOOK(
				FFType.TYPE_FACEBOOK,
				"Facebook",
				"com.dalmevia.kds.fb.CPSFacebookHelper"),
		FF_TWITTER(
				FFType.TYPE_TWITTER,
				"Twitter",
				"com.dalmevia.sdk.twitter.CPSTwitterHelper"),
		FF_GOOGLE(
				FFType.TYPE_GOOGLE,
				"Google",
				"com.dalmevia.kds.gp.CPSGoogleplayHelper"),
		FF_VK(
				FFType.TYPE_VK,
				"VK",
				"com.dalmevia.sdk.vk.CPSVKHelper"
		),
		/**
		 * The plugin codes are compile-time constants declared at the end of FFType, so their
		 * position further down the file does not affect this reference.
		 */
		FF_ADJUST(
				FFType.TYPE_ADJUST,
				"Adjust",
				"com.dalmevia.sdk.adjust.CPSAdjustHelper"),
		FF_APPSFLYER(
				FFType.TYPE_APPSFLYER,
				"Appsflyer",
				"com.dalmevia.sdk.appsflyer.CPSAppsflyerHelper"),
		FF_FIREBASE(
				FFType.TYPE_FIREBASE,
				"Firebase",
				"com.dalmevia.sdk.analyze.CPSFirebaseHelper"),
		FF_MBI(
				FFType.TYPE_MBI,
				"MBI",
				"com.dalmevia.sdk.mbi.CPSAnalyticsSDK"
		);


		private final int type;

		private final String name;

		private final String pluginClass;

		FFPlugin(int type, String name, String pluginClass) {
			this.type = type;
			this.name = name;
			this.pluginClass = pluginClass;
		}

		public int getType() {
			return type;
		}
		
		public String getName() {
			return name;
		}

		public String getPluginClass() {
			return pluginClass;
		}

		/**
		 * Linear scan over values(); a code with no entry, such as TYPE_LINE (19), returns null,
		 * so callers must check the result.
		 */
		public static String getPluginClass ( int type ) {
			for (FFPlugin value : FFPlugin.values()) {
				if (value.getType() == type) {
					return value.getPluginClass();
				}
			}
			return null;
		}

		/**
		 * Same scan as getPluginClass(int): code 13 yields "Google", and an unknown code yields
		 * null.
		 */
		public static String getName ( int type ) {
			for (FFPlugin value : FFPlugin.values()) {
				if (value.getType() == type) {
					return value.getName();
				}
			}
			return null;
		}
	}
	
	@IntDef({TYPE_FACEBOOK,
			TYPE_TWITTER,
			TYPE_GOOGLE,
			TYPE_VK,
			TYPE_ADJUST,
			TYPE_APPSFLYER,
			TYPE_FIREBASE
	})
	@Retention(RetentionPolicy.SOURCE)
	public @interface FFPluginType {}
	
	public final static int TYPE_ADJUST = 202;

	
	public final static int TYPE_APPSFLYER = 201;

	public final static int TYPE_FIREBASE = 203;

	public final static int TYPE_MBI = 204;
}
