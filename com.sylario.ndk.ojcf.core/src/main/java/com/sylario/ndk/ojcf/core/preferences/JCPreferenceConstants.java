/*
 * Defines the string keys under which the Java Card tool options are stored: CREF, converter,
 * JCWDE and APDU tool options, plus the card profile path and id and the package version setting.
 * JCPreferenceInitializer registers defaults under these keys, JCPreferences reads them from the
 * workspace store, and JCProperty reads them from each project's own store. A key must therefore
 * be spelled the same way wherever it is used. The card profile path is the one key read through
 * the preference service rather than a store.
 */
package com.sylario.ndk.ojcf.core.preferences;

public class JCPreferenceConstants {

	// CREF
	public static final String CARD_PROFILE_PATH = "CARD_PROFILE_PATH";
	/**
	 * Only JCProperty uses this key, reading and writing it per project. No workspace default is
	 * registered for it, so an unset project returns an empty string.
	 */
	public static final String CARD_PROFILE_ID = "card_profile_id";
	public static final String CREF_CL_OPTIONS_b = "CREF_CL_OPTIONS_b";
	public static final String CREF_CL_OPTIONS_e = "CREF_CL_OPTIONS_e";
	public static final String CREF_CL_OPTIONS_n = "CREF_CL_OPTIONS_n";
	public static final String CREF_CL_OPTIONS_nobanner = "CREF_CL_OPTIONS_nobanner";
	public static final String CREF_CL_OPTIONS_nomeminfo = "CREF_CL_OPTIONS_nomeminfo";
	public static final String CREF_CL_OPTIONS_p = "CREF_CL_OPTIONS_p";
	public static final String CREF_CL_OPTIONS_s = "CREF_CL_OPTIONS_s";
	public static final String CREF_CL_OPTIONS_t = "CREF_CL_OPTIONS_t";
	public static final String CREF_CL_OPTIONS_z = "CREF_CL_OPTIONS_z";
	public static final String CREF_CL_OPTIONS_protocol = "CREF_CL_OPTIONS_protocol";
	/**
	 * These three are not keys but the possible values stored under CREF_CL_OPTIONS_protocol. The
	 * initializer uses the first one as the default.
	 */
	public static final String CREF_CL_OPTIONS_protocol_t0 = "-t0";
	public static final String CREF_CL_OPTIONS_protocol_t1 = "-t1";
	public static final String CREF_CL_OPTIONS_protocol_tdual = "-tdual";

	// CONVERTER
	public static final String CONVERTER_CL_OPTIONS_debug = "CONVERTER_CL_OPTIONS_debug";
	public static final String CONVERTER_CL_OPTIONS_exportmap = "CONVERTER_CL_OPTIONS_exportmap";
	public static final String CONVERTER_CL_OPTIONS_i = "CONVERTER_CL_OPTIONS_i";
	public static final String CONVERTER_CL_OPTIONS_mask = "CONVERTER_CL_OPTIONS_mask";
	public static final String CONVERTER_CL_OPTIONS_nobanner = "CONVERTER_CL_OPTIONS_nobanner";
	public static final String CONVERTER_CL_OPTIONS_noverify = "CONVERTER_CL_OPTIONS_noverify";
	public static final String CONVERTER_CL_OPTIONS_nowarn = "CONVERTER_CL_OPTIONS_nowarn ";
	public static final String CONVERTER_CL_OPTIONS_out_cap = "CONVERTER_CL_OPTIONS_out_cap";
	public static final String CONVERTER_CL_OPTIONS_out_jca = "CONVERTER_CL_OPTIONS_out_jca";
	public static final String CONVERTER_CL_OPTIONS_out_exp = "CONVERTER_CL_OPTIONS_out_exp";
	public static final String CONVERTER_CL_OPTIONS_verbose = "CONVERTER_CL_OPTIONS_verbose";
	/**
	 * Of the signing keys, keystore and alias are plain project settings. JCProperty keeps
	 * storepass and passkey in secure storage and reads them through getSecret instead.
	 */
	public static final String CONVERTER_CL_OPTIONS_sign = "CONVERTER_CL_OPTIONS_sign";
	public static final String CONVERTER_CL_OPTIONS_keystore = "CONVERTER_CL_OPTIONS_keystore";
	public static final String CONVERTER_CL_OPTIONS_storepass = "CONVERTER_CL_OPTIONS_storepass";
	public static final String CONVERTER_CL_OPTIONS_alias = "CONVERTER_CL_OPTIONS_alias";
	public static final String CONVERTER_CL_OPTIONS_passkey = "CONVERTER_CL_OPTIONS_passkey";

	// JCWDE
	public static final String JCWDE_CL_OPTIONS_nobanner = "JCWDE_CL_OPTIONS_nobanner";
	/**
	 * CREF, JCWDE and the APDU tool each have their own p key. All three default to the string
	 * "9025", so each is set and read separately.
	 */
	public static final String JCWDE_CL_OPTIONS_p = "JCWDE_CL_OPTIONS_p";
	public static final String JCWDE_CL_OPTIONS_verbose = "JCWDE_CL_OPTIONS_verbose";
	public static final String JCWDE_CL_OPTIONS_t0 = "JCWDE_CL_OPTIONS_t0";

	// APDU_TOOLS
	public static final String APDU_TOOL_CL_OPTIONS_h = "APDU_TOOL_CL_OPTIONS_h";
	public static final String APDU_TOOL_CL_OPTIONS_noatr = "APDU_TOOL_CL_OPTIONS_noatr";
	public static final String APDU_TOOL_CL_OPTIONS_nobanner = "APDU_TOOL_CL_OPTIONS_nobanner";
	public static final String APDU_TOOL_CL_OPTIONS_p = "APDU_TOOL_CL_OPTIONS_p";
	public static final String APDU_TOOL_CL_OPTIONS_t0 = "APDU_TOOL_CL_OPTIONS_t0";
	
	//Automatic increase for all card package version names
	public static final String PACKAGE_VERSION_AUTOMATIQUE_INCREMENTATION="PACKAGE_VERSION_AUTOMATIQUE_INCREMENTATION";
}
