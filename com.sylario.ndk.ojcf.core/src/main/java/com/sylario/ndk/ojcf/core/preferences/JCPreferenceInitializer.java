/*
 * Registers the default values for the option keys in the plugin's preference store, so reads
 * through JCPreferences return these values until a user stores others. setDefault only fills the
 * default layer and leaves values the user has stored untouched. The card profile path is the only
 * default that depends on the machine: it is registered only when a profile file exists beside the
 * installation directory.
 */
package com.sylario.ndk.ojcf.core.preferences;

import com.sylario.ndk.ojcf.core.ActivatorCore;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class JCPreferenceInitializer extends AbstractPreferenceInitializer {

	/**
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {

		// This is the same store that JCPreferences reads with getBoolean and getString. A default
		// set here is what those getters return when no value is stored.
		IPreferenceStore store = ActivatorCore.getDefault()
				.getPreferenceStore();

		// set JAVACARD default preference store
		store.setDefault(JCPreferenceConstants.CREF_CL_OPTIONS_b, false);
		store.setDefault(JCPreferenceConstants.CREF_CL_OPTIONS_e, false);
		store.setDefault(JCPreferenceConstants.CREF_CL_OPTIONS_n, false);
		store.setDefault(JCPreferenceConstants.CREF_CL_OPTIONS_nobanner, false);
		store.setDefault(JCPreferenceConstants.CREF_CL_OPTIONS_nomeminfo, false);
		// The p options are stored as strings, not ints, so readers receive the text "9025" from
		// getString.
		store.setDefault(JCPreferenceConstants.CREF_CL_OPTIONS_p, "9025");
		store.setDefault(JCPreferenceConstants.CREF_CL_OPTIONS_s, false);
		store.setDefault(JCPreferenceConstants.CREF_CL_OPTIONS_t, false);
		store.setDefault(JCPreferenceConstants.CREF_CL_OPTIONS_z, false);
		// The protocol default is one of the value constants, "-t0", rather than a boolean flag.
		store.setDefault(JCPreferenceConstants.CREF_CL_OPTIONS_protocol,
				JCPreferenceConstants.CREF_CL_OPTIONS_protocol_t0);

		store.setDefault(JCPreferenceConstants.CONVERTER_CL_OPTIONS_debug, false);
		store.setDefault(JCPreferenceConstants.CONVERTER_CL_OPTIONS_exportmap,
				false);
		store.setDefault(JCPreferenceConstants.CONVERTER_CL_OPTIONS_i, false);
		store.setDefault(JCPreferenceConstants.CONVERTER_CL_OPTIONS_mask, false);
		store.setDefault(JCPreferenceConstants.CONVERTER_CL_OPTIONS_nobanner,
				false);
		store.setDefault(JCPreferenceConstants.CONVERTER_CL_OPTIONS_noverify,
				false);
		store.setDefault(JCPreferenceConstants.CONVERTER_CL_OPTIONS_nowarn,
				false);
		// Of the converter booleans, only the three out flags default to true; the rest default to
		// false. The signing fields below start as empty strings.
		store.setDefault(JCPreferenceConstants.CONVERTER_CL_OPTIONS_out_cap,
				true);
		store.setDefault(JCPreferenceConstants.CONVERTER_CL_OPTIONS_out_jca,
				true);
		store.setDefault(JCPreferenceConstants.CONVERTER_CL_OPTIONS_out_exp,
				true);
		store.setDefault(JCPreferenceConstants.CONVERTER_CL_OPTIONS_verbose,
				false);
		store.setDefault(JCPreferenceConstants.CONVERTER_CL_OPTIONS_sign, false);
		store.setDefault(JCPreferenceConstants.CONVERTER_CL_OPTIONS_keystore,
				"");
		store.setDefault(JCPreferenceConstants.CONVERTER_CL_OPTIONS_storepass,
				"");
		store.setDefault(JCPreferenceConstants.CONVERTER_CL_OPTIONS_alias, "");
		store.setDefault(JCPreferenceConstants.CONVERTER_CL_OPTIONS_passkey, "");

		store.setDefault(JCPreferenceConstants.JCWDE_CL_OPTIONS_nobanner, false);
		store.setDefault(JCPreferenceConstants.JCWDE_CL_OPTIONS_p, "9025");
		store.setDefault(JCPreferenceConstants.JCWDE_CL_OPTIONS_verbose, false);
		store.setDefault(JCPreferenceConstants.JCWDE_CL_OPTIONS_t0, true);

		store.setDefault(JCPreferenceConstants.APDU_TOOL_CL_OPTIONS_h, "");
		store.setDefault(JCPreferenceConstants.APDU_TOOL_CL_OPTIONS_noatr, false);
		store.setDefault(JCPreferenceConstants.APDU_TOOL_CL_OPTIONS_nobanner, false);
		store.setDefault(JCPreferenceConstants.APDU_TOOL_CL_OPTIONS_p, "9025");
		store.setDefault(JCPreferenceConstants.APDU_TOOL_CL_OPTIONS_t0, true);

		// ajoute les cartes supportées dans les preferences par défaut
		String pathname = Platform.getInstallLocation().getURL().getFile();
		// The profile is looked for in a SmartCardAPI folder beside the install directory. For
		// example, an install location file of /opt/ide/ gives new File("/opt/ide/").getParent() =
		// /opt, so the file checked is /opt/SmartCardAPI/java_card_default.cprofile.
		File fileDefaultCProfile=new File(
				new File(pathname).getParent()
						+ File.separator + "SmartCardAPI"
						+ File.separator + "java_card_default.cprofile");
		// When that file is missing, no default is registered for CARD_PROFILE_PATH at all.
		if(fileDefaultCProfile.exists()){
			store.setDefault(JCPreferenceConstants.CARD_PROFILE_PATH,fileDefaultCProfile.getAbsolutePath());
		}

		store.setDefault(JCPreferenceConstants.PACKAGE_VERSION_AUTOMATIQUE_INCREMENTATION, true);
	}
}
