/*
 * Holds per-project Java Card settings: option values read from a project-scoped preference store,
 * the selected card profile id, and two signing passwords kept in the Eclipse secure storage. The
 * constructor refreshes the project and opens the store. Getters read from that store,
 * setProfileID changes it, and save() writes it out, so save() must follow any change that should
 * last. The passwords bypass this store: setSecret encrypts and flushes them at once, and
 * getSecret reads them from a secure node named after the project.
 */
package com.sylario.ndk.ojcf.core.preferences;

import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * This class store all the properties linked to javacard projects
 */
public class JCProperty {

	/**
	 * Scoped to this project under the plugin's qualifier, so values belong to this project rather
	 * than to the workspace.
	 */
	private ScopedPreferenceStore store;
	/**
	 * Used to refresh the project before saving and to name the secure storage node.
	 */
	private IProject project;

	/**
	 * Constructor.
	 * 
	 * @param project the project whose properties are read and written
	 */
	public JCProperty(IProject project) {
		this.project = project;
		IScopeContext context = new ProjectScope(project);
		try {
			// Refreshing first lets the store see settings files changed on disk outside the
			// workspace. A CoreException here is ignored, and the store is opened anyway.
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
		}
		this.store = new ScopedPreferenceStore(context,
			"com.sylario.ndk.ojcf.core");
	}

	/**
	 * Exposes the store so callers can set option values directly. Those values reach disk only
	 * through save().
	 */
	public ScopedPreferenceStore getStore() {
		return store;
	}
	
	/**
	 * Persists the current settings to the file system.
	 */
	public void save() throws IOException {
		try {
			// This is the same refresh as in the constructor, so the workspace is in sync before
			// writing. A failure is printed and the save still goes ahead.
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		// An IOException from writing the settings propagates to the caller.
		store.save();
	}

	/*
	 * ===========================================================================
	 * JC_PROFILE_ID
	 * ===========================================================================
	 */

	public String getProfileID() {
		// Returns "" when the project has no profile id stored, since no default exists for this
		// key.
		return store.getString(JCPreferenceConstants.CARD_PROFILE_ID);
	}

	public void setProfileID(String profileID) {
		// This only updates the store; call save() to persist the value.
		store.setValue(JCPreferenceConstants.CARD_PROFILE_ID, profileID);
	}

	/*
	 * ===========================================================================
	 * CREF CL OPTIONS
	 * ===========================================================================
	 */

	public boolean isCREF_CL_OPTIONS_b() {
		return store.getBoolean(JCPreferenceConstants.CREF_CL_OPTIONS_b);
	}

	public boolean isCREF_CL_OPTIONS_e() {
		return store.getBoolean(JCPreferenceConstants.CREF_CL_OPTIONS_e);
	}

	public boolean isCREF_CL_OPTIONS_n() {
		return store.getBoolean(JCPreferenceConstants.CREF_CL_OPTIONS_n);
	}

	public boolean isCREF_CL_OPTIONS_nobanner() {
		return store.getBoolean(JCPreferenceConstants.CREF_CL_OPTIONS_nobanner);
	}

	public boolean isCREF_CL_OPTIONS_nomeminfo() {
		return store
				.getBoolean(JCPreferenceConstants.CREF_CL_OPTIONS_nomeminfo);
	}

	public String getCREF_CL_OPTIONS_p() {
		return store.getString(JCPreferenceConstants.CREF_CL_OPTIONS_p);
	}

	public boolean isCREF_CL_OPTIONS_s() {
		return store.getBoolean(JCPreferenceConstants.CREF_CL_OPTIONS_s);
	}

	public boolean isCREF_CL_OPTIONS_t() {
		return store.getBoolean(JCPreferenceConstants.CREF_CL_OPTIONS_t);
	}

	public boolean isCREF_CL_OPTIONS_z() {
		return store.getBoolean(JCPreferenceConstants.CREF_CL_OPTIONS_z);
	}

	public String getCREF_CL_OPTIONS_protocol() {
		return store.getString(JCPreferenceConstants.CREF_CL_OPTIONS_protocol);
	}

	/*
	 * ===========================================================================
	 * CONVERTER CL OPTIONS
	 * ===========================================================================
	 */
	public boolean isCONVERTER_CL_OPTIONS_debug() {
		return store.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_debug);
	}

	public boolean isCONVERTER_CL_OPTIONS_exportmap() {
		return store
				.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_exportmap);
	}

	public boolean isCONVERTER_CL_OPTIONS_i() {
		return store.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_i);
	}

	public boolean isCONVERTER_CL_OPTIONS_mask() {
		return store.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_mask);
	}

	public boolean isCONVERTER_CL_OPTIONS_nobanner() {
		return store
				.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_nobanner);
	}

	public boolean isCONVERTER_CL_OPTIONS_noverify() {
		return store
				.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_noverify);
	}

	public boolean isCONVERTER_CL_OPTIONS_nowarn() {
		return store.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_nowarn);
	}

	public boolean isCONVERTER_CL_OPTIONS_out_cap() {
		return store
				.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_out_cap);
	}

	public boolean isCONVERTER_CL_OPTIONS_out_jca() {
		return store
				.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_out_jca);
	}

	public boolean isCONVERTER_CL_OPTIONS_out_exp() {
		return store
				.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_out_exp);
	}

	public boolean isCONVERTER_CL_OPTIONS_verbose() {
		return store
				.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_verbose);
	}

	public boolean isCONVERTER_CL_OPTIONS_sign() {
		return store.getBoolean(JCPreferenceConstants.CONVERTER_CL_OPTIONS_sign);
	}

	public String getCONVERTER_CL_OPTIONS_keystore() {
		return store
				.getString(JCPreferenceConstants.CONVERTER_CL_OPTIONS_keystore);
	}

	public String getCONVERTER_CL_OPTIONS_storepass() {
		// Read from secure storage, not from the project store, so any value under this key in the
		// project's settings file is ignored.
		return getSecret(JCPreferenceConstants.CONVERTER_CL_OPTIONS_storepass);
	}

	public String getCONVERTER_CL_OPTIONS_alias() {
		return store.getString(JCPreferenceConstants.CONVERTER_CL_OPTIONS_alias);
	}

	public String getCONVERTER_CL_OPTIONS_passkey() {
		return getSecret(JCPreferenceConstants.CONVERTER_CL_OPTIONS_passkey);
	}

	/**
	 * The signing passwords are kept encrypted in the Eclipse secure storage, in a node of this
	 * project, instead of in the project settings file.
	 */
	private ISecurePreferences getSecureStore() {
		// The node path is the plugin qualifier followed by the project name. After a rename, the
		// project looks in a new node and no longer finds passwords stored under its old name.
		return SecurePreferencesFactory.getDefault().node("com.sylario.ndk.ojcf.core").node(project.getName());
	}

	/**
	 * Returns the stored password, or "" when none is stored or the secure storage can not be read.
	 */
	public String getSecret(String key) {
		try {
			// A StorageException from reading is turned into "", the same result as a missing key,
			// so callers cannot tell the two cases apart.
			return getSecureStore().get(key, "");
		} catch (StorageException e) {
			return "";
		}
	}

	public void setSecret(String key, String value) throws StorageException, IOException {
		ISecurePreferences secureStore = getSecureStore();
		// The true flag asks the secure storage to encrypt the value.
		secureStore.put(key, value, true);
		// Flushing writes to disk right away, so unlike the store values, secrets do not wait for
		// save(). An IOException is thrown if the write fails.
		secureStore.flush();
	}

	/*
	 * ===========================================================================
	 * JCWDE CL OPTIONS
	 * ===========================================================================
	 */

	public boolean isJCWDE_CL_OPTIONS_nobanner() {
		return store.getBoolean(JCPreferenceConstants.JCWDE_CL_OPTIONS_nobanner);
	}

	public String getJCWDE_CL_OPTIONS_p() {
		return store.getString(JCPreferenceConstants.JCWDE_CL_OPTIONS_p);
	}

	public boolean isJCWDE_CL_OPTIONS_verbose() {
		return store.getBoolean(JCPreferenceConstants.JCWDE_CL_OPTIONS_verbose);
	}

	public boolean isJCWDE_CL_OPTIONS_t0() {
		return store.getBoolean(JCPreferenceConstants.JCWDE_CL_OPTIONS_t0);
	}

	/*
	 * ===========================================================================
	 * APDU TOOL CL OPTIONS
	 * ===========================================================================
	 */

	public String getAPDU_TOOL_CL_OPTIONS_h() {
		return store.getString(JCPreferenceConstants.APDU_TOOL_CL_OPTIONS_h);
	}

	public boolean isAPDU_TOOL_CL_OPTIONS_noatr() {
		return store
				.getBoolean(JCPreferenceConstants.APDU_TOOL_CL_OPTIONS_noatr);
	}

	public boolean isAPDU_TOOL_CL_OPTIONS_nobanner() {
		return store
				.getBoolean(JCPreferenceConstants.APDU_TOOL_CL_OPTIONS_nobanner);
	}

	public String getAPDU_TOOL_CL_OPTIONS_p() {
		return store.getString(JCPreferenceConstants.APDU_TOOL_CL_OPTIONS_p);
	}

	public boolean isAPDU_TOOL_CL_OPTIONS_t0() {
		return store.getBoolean(JCPreferenceConstants.APDU_TOOL_CL_OPTIONS_t0);
	}
	
	/*
	 * ===========================================================================
	 * PACKAGE_VERSION_AUTOMATIQUE_INCREMENTATION
	 * ===========================================================================
	 */
	public boolean isPACKAGE_VERSION_AUTOMATIQUE_INCREMENTATION() {
		// Returns the project's own value, or the store's default when the project has none
		// stored.
		return store.getBoolean(JCPreferenceConstants.PACKAGE_VERSION_AUTOMATIQUE_INCREMENTATION);
	}

	
}
