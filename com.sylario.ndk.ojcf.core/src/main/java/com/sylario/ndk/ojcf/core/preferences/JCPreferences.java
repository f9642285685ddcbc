/*
 * Gives static, read-only access to the workspace-wide Java Card option values. All getters but
 * one read a single key from the plugin's preference store, returning the stored value or the
 * default registered by JCPreferenceInitializer. getCARD_PROFILE_PATH instead goes through the
 * platform preference service and searches three scope nodes in a fixed order. The store, the
 * service and the node array are each fetched once, when the class is first loaded, and every call
 * shares them.
 */
package com.sylario.ndk.ojcf.core.preferences;

import com.sylario.ndk.ojcf.core.ActivatorCore;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.osgi.service.prefs.Preferences;

/**
 * This class gives access to the javacard workspace preferences
 */
public class JCPreferences {

	/**
	 * This is fetched once, when the class is loaded, and every getter below reuses it. Values
	 * stored later are still seen because each getter asks the store on every call.
	 */
	private static IPreferenceStore store = ActivatorCore.getDefault()
			.getPreferenceStore();
	/**
	 * Only getCARD_PROFILE_PATH uses this, since it needs a lookup across several scopes rather
	 * than the single store.
	 */
	private static IPreferencesService service = Platform
			.getPreferencesService();

	/**
	 * configure search order
	 */
	private static Preferences[] nodes = new Preferences[] {
			// user preferences
			ConfigurationScope.INSTANCE
					.getNode("com.sylario.ndk.ojcf.core"),
			// These preferences are shared between all the plugins in a running
			// application
			InstanceScope.INSTANCE.getNode("com.sylario.ndk.ojcf.core"),
			// preferences set at installation in plugin_customization.ini
			DefaultScope.INSTANCE.getNode("com.sylario.ndk.ojcf.core") };

	/**
	 * This getter goes through the preference service instead of the store. It takes the value
	 * from the first node in array order that holds the key, so a configuration-scope value wins
	 * over the instance and default ones. It returns "" when no node has the key.
	 */
	public static String getCARD_PROFILE_PATH() {
		return service.get(JCPreferenceConstants.CARD_PROFILE_PATH, "", nodes);
	}

	/**
	 * As with IPreferenceStore generally, a boolean getter returns false when the key has neither
	 * a stored value nor a default.
	 */
	public static boolean isCREF_CL_OPTIONS_b() {
		return store.getBoolean(JCPreferenceConstants.CREF_CL_OPTIONS_b);
	}

	public static boolean isCREF_CL_OPTIONS_e() {
		return store.getBoolean(JCPreferenceConstants.CREF_CL_OPTIONS_e);
	}

	public static boolean isCREF_CL_OPTIONS_n() {
		return store.getBoolean(JCPreferenceConstants.CREF_CL_OPTIONS_n);
	}

	public static boolean isCREF_CL_OPTIONS_nobanner() {
		return store.getBoolean(JCPreferenceConstants.CREF_CL_OPTIONS_nobanner);
	}

	public static boolean isCREF_CL_OPTIONS_nomeminfo() {
		return store
				.getBoolean(JCPreferenceConstants.CREF_CL_OPTIONS_nomeminfo);
	}

	/**
	 * Returned as text. With the registered defaults this is "9025" until the user stores another
	 * value.
	 */
	public static String getCREF_CL_OPTIONS_p() {
		return store.getString(JCPreferenceConstants.CREF_CL_OPTIONS_p);
	}

	public static boolean isCREF_CL_OPTIONS_s() {
		return store.getBoolean(JCPreferenceConstants.CREF_CL_OPTIONS_s);
	}

	public static boolean isCREF_CL_OPTIONS_t() {
		return store.getBoolean(JCPreferenceConstants.CREF_CL_OPTIONS_t);
	}

	public static boolean isCREF_CL_OPTIONS_z() {
		return store.getBoolean(JCPreferenceConstants.CREF_CL_OPTIONS_z);
	}

	/**
	 * Returns the stored protocol value string, which is "-t0" unless the user chose another.
	 */
	public static String getCREF_CL_OPTIONS_protocol() {
		return store.getString(JCPreferenceConstants.CREF_CL_OPTIONS_protocol);
	}

	public static boolean isCONVERTER_CL_OPTIONS_debug() {
		return store.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_debug);
	}

	public static boolean isCONVERTER_CL_OPTIONS_exportmap() {
		return store
				.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_exportmap);
	}

	public static boolean isCONVERTER_CL_OPTIONS_i() {
		return store.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_i);
	}

	public static boolean isCONVERTER_CL_OPTIONS_mask() {
		return store.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_mask);
	}

	public static boolean isCONVERTER_CL_OPTIONS_nobanner() {
		return store
				.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_nobanner);
	}

	public static boolean isCONVERTER_CL_OPTIONS_noverify() {
		return store
				.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_noverify);
	}

	public static boolean isCONVERTER_CL_OPTIONS_nowarn() {
		return store.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_nowarn);
	}

	/**
	 * Defaults to true, as do out_jca and out_exp. The other converter booleans default to false.
	 */
	public static boolean isCONVERTER_CL_OPTIONS_out_cap() {
		return store
				.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_out_cap);
	}

	public static boolean isCONVERTER_CL_OPTIONS_out_jca() {
		return store
				.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_out_jca);
	}

	public static boolean isCONVERTER_CL_OPTIONS_out_exp() {
		return store
				.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_out_exp);
	}

	public static boolean isCONVERTER_CL_OPTIONS_verbose() {
		return store
				.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_verbose);
	}

	public static boolean isCONVERTER_CL_OPTIONS_sign() {
		return store.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_sign);
	}

	/**
	 * Here the keystore and both passwords are read from the workspace store as plain strings,
	 * each "" by default. JCProperty reads the two passwords from secure storage instead.
	 */
	public static String getCONVERTER_CL_OPTIONS_keystore() {
		return store
				.getString(JCPreferenceConstants.CONVERTER_CL_OPTIONS_keystore);
	}

	public static String getCONVERTER_CL_OPTIONS_storepass() {
		return store
				.getString(JCPreferenceConstants.CONVERTER_CL_OPTIONS_storepass);
	}

	public static String getCONVERTER_CL_OPTIONS_alias() {
		return store.getString(JCPreferenceConstants.CONVERTER_CL_OPTIONS_alias);
	}

	public static String getCONVERTER_CL_OPTIONS_passkey() {
		return store
				.getString(JCPreferenceConstants.CONVERTER_CL_OPTIONS_passkey);
	}

	public static boolean isJCWDE_CL_OPTIONS_nobanner() {
		return store.getBoolean(JCPreferenceConstants.JCWDE_CL_OPTIONS_nobanner);
	}

	/**
	 * JCWDE keeps its own p value, separate from the CREF and APDU tool ones; all three default to
	 * "9025".
	 */
	public static String getJCWDE_CL_OPTIONS_p() {
		return store.getString(JCPreferenceConstants.JCWDE_CL_OPTIONS_p);
	}

	public static boolean isJCWDE_CL_OPTIONS_verbose() {
		return store.getBoolean(JCPreferenceConstants.JCWDE_CL_OPTIONS_verbose);
	}

	/**
	 * Unlike the CREF protocol string, this option is a boolean, and it defaults to true.
	 */
	public static boolean isJCWDE_CL_OPTIONS_t0() {
		return store.getBoolean(JCPreferenceConstants.JCWDE_CL_OPTIONS_t0);
	}

	/**
	 * Defaults to the empty string in the initializer.
	 */
	public static String getAPDU_TOOL_CL_OPTIONS_h() {
		return store.getString(JCPreferenceConstants.APDU_TOOL_CL_OPTIONS_h);
	}

	public static boolean isAPDU_TOOL_CL_OPTIONS_noatr() {
		return store
				.getBoolean(JCPreferenceConstants.APDU_TOOL_CL_OPTIONS_noatr);
	}

	public static boolean isAPDU_TOOL_CL_OPTIONS_nobanner() {
		return store
				.getBoolean(JCPreferenceConstants.APDU_TOOL_CL_OPTIONS_nobanner);
	}

	public static String getAPDU_TOOL_CL_OPTIONS_p() {
		return store.getString(JCPreferenceConstants.APDU_TOOL_CL_OPTIONS_p);
	}

	/**
	 * Defaults to true, as the JCWDE t0 option does.
	 */
	public static boolean isAPDU_TOOL_CL_OPTIONS_t0() {
		return store.getBoolean(JCPreferenceConstants.APDU_TOOL_CL_OPTIONS_t0);
	}

}
