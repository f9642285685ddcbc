package com.sylario.ndk.ojcf.core;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Representation of a card profile.
 * 
 */
public class CardProfile {

	/**
	 * The identifier of this card profile.
	 */
	private String id;

	/**
	 * The human readable name of this profile.
	 */
	private String name;

	/**
	 * The description of this profile
	 */
	private String description;

	/**
	 * The absolute path of the jcdk
	 */
	private String jcdkpath;

	/**
	 * The absolute path of converter.jar
	 */
	private String converterpath;

	/**
	 * The absolute path of class libraries as String path
	 */
	private ArrayList<String> classpath = new ArrayList<String>();

	/**
	 * The absolute path of api export files
	 */
	private ArrayList<String> exportpath = new ArrayList<String>();

	/**
	 * The {@link URLClassLoader} for invoking Java Card Tools
	 */
	private URLClassLoader javaCardToolsClassLoader;

	/**
	 * The {@link URLClassLoader} for invoking Java Card converter
	 */
	private URLClassLoader javaCardConverterClassLoader;

	/** JavaCard Version 2.X.X */
	public static final int JC_VERSION_2_X_X = 2;

	/** JavaCard Version 2.1.2 */
	public static final int JC_VERSION_2_1_2 = 212;

	/** JavaCard Version 2.2.2 */
	public static final int JC_VERSION_2_2_2 = 222;

	/** JavaCard Version 3.X.X */
	public static final int JC_VERSION_3_X_X = 3;

	/** No JavaCard Edition */
	public static final int NO_JC_VERSION = 0;

	private int javaCardToolsVersion;

	private int javaCardConverterVersion;

	/**
	 * The {@link File} for invoking Java Card Tool
	 */
	private File javaCardToolExecutable;

	/**
	 * true if the selected JCDK is "Connected Edition"
	 */
	private boolean connectedEdition = false;

	/**
	 * The status of this profile
	 */
	private IStatus profileStatus;

	/**
	 * The status of the JDCK Path
	 */
	private IStatus JCDKPathStatus;

	/**
	 * Builds a new card profile.
	 * 
	 * @param id
	 *            The identifier of the profile.
	 * @param name
	 *            The human-readable name of the profile.
	 * @param description
	 *            The description of the profile.
	 * @param jcdkpath
	 *            The path of the JCDK.
	 * @param converterpath
	 *            The path of the converter.
	 * @param classpath
	 *            The array of paths of the class libraries.
	 * @param exportpath
	 *            The array of the paths of the exports files.
	 */
	public CardProfile(String id, String name, String description, String jcdkpath, String converterpath,
			ArrayList<String> classpath, ArrayList<String> exportpath) {
		// Null text fields become empty strings, so findMostSevere can call length() on them and
		// report a missing value as an error. Both lists are copied into this profile's own lists,
		// so later changes to the caller's lists are not seen here.
		this.id = id == null ? "" : id;
		this.name = name == null ? "" : name;
		this.description = description == null ? "" : description;
		this.jcdkpath = jcdkpath == null ? "" : jcdkpath;
		this.converterpath = converterpath == null ? "" : converterpath;
		this.classpath.addAll(classpath);
		this.exportpath.addAll(exportpath);
		// Validation runs at once, so the status is set as soon as the profile is built. This
		// reads the disk and builds class loaders.
		updateStatus();
	}

	/**
	 * Builds a new empty card profile.
	 * 
	 */
	public CardProfile() {
		id = "";
		name = "";
		description = "";
		jcdkpath = "";
		converterpath = "";
		// With every field empty, the status is always the name ERROR and getJCDKPathStatus is
		// null.
		updateStatus();
	}

	/**
	 * Returns this profile's Id.
	 * 
	 * @return This profile's Id.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets this profile's Id.
	 * 
	 * @param id
	 *            The new Id.
	 */
	public void setId(String id) {
		this.id = id;
		// Every setter revalidates the whole profile. That search of the JCDK directories and
		// building of new class loaders is repeated on each call.
		updateStatus();
	}

	/**
	 * Returns this profile's name.
	 * 
	 * @return This profile's name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets this profile's name.
	 * 
	 * @param name
	 *            The new name.
	 */
	public void setName(String name) {
		this.name = name;
		updateStatus();
	}

	/**
	 * Returns this profile's description.
	 * 
	 * @return This profile's description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets this profile's description.
	 * 
	 * @param description
	 *            The new description.
	 */
	public void setDescription(String description) {
		this.description = description;
		updateStatus();
	}

	/**
	 * Returns this profile's JCDK path
	 * 
	 * @return This profile's JCDK path
	 */
	public String getJCDKPath() {
		return jcdkpath;
	}

	/**
	 * Sets this profile's JCDK path
	 * 
	 * @param jcdkpath
	 *            The new JCDK path
	 */
	public void setJCDKPath(String jcdkpath) {
		this.jcdkpath = jcdkpath;
		updateStatus();
	}

	/**
	 * Returns this profile's converter path
	 * 
	 * @return This profile's converter path
	 */
	public String getConverter() {
		return converterpath;
	}

	/**
	 * Sets this profile's converter path
	 * 
	 * @param converterpath
	 *            The new converter path
	 */
	public void setConverter(String converterpath) {
		this.converterpath = converterpath;
		updateStatus();
	}

	/**
	 * Returns the classpath as array of string. This should not be modified.
	 * 
	 * @return The classpath as array of string. This should not be modified.
	 */
	public ArrayList<String> getClasspath() {
		if (classpath == null) {
			return new ArrayList<String>();
		}
		// The live list is returned. Changes made through it are not validated until some setter
		// calls updateStatus again.
		return classpath;
	}

	/**
	 * Set all the list of library of the classpath to this profile
	 * 
	 * @param classpath
	 */
	public void setClasspath(ArrayList<String> classpath) {
		// The list is cleared before the copy, so passing the list returned by getClasspath leaves
		// the classpath empty. updateStatus runs once, inside addClasspath.
		this.classpath.clear();
		addClasspath(classpath);
	}

	/**
	 * Add a list of library path to the classpath
	 * 
	 * @param classpath
	 *            the lists of library path to add to the classpath
	 */
	public void addClasspath(ArrayList<String> classpath) {
		this.classpath.addAll(classpath);
		updateStatus();
	}

	/**
	 * Returns the exportpath as array of string. This should not be modified.
	 * 
	 * @return The exportpath as array of string. This should not be modified.
	 */
	public ArrayList<String> getExportpath() {
		// The live list is returned, as in getClasspath. Edits through it leave the status
		// unchanged until the next update.
		return exportpath;
	}

	/**
	 * Set the exportpath
	 * 
	 * @param exportpath
	 *            the exportpath
	 */
	public void setExportpath(ArrayList<String> exportpath) {
		// The list is cleared before the copy, so passing the list returned by getExportpath
		// leaves it empty.
		this.exportpath.clear();
		addExportpath(exportpath);
	}

	/**
	 * Add a list of api export files path
	 * 
	 * @param exportpath
	 *            the path of the exports api files to add to the exportpath
	 */
	public void addExportpath(ArrayList<String> exportpath) {
		this.exportpath.addAll(exportpath);
		updateStatus();
	}

	/**
	 * Set the specific java card version for this profile
	 * 
	 * @param javaCardToolsVersion
	 *            Specific java card version for this profile
	 */
	private void setJavaCardToolsVersion(int javaCardToolsVersion) {
		this.javaCardToolsVersion = javaCardToolsVersion;
	}

	/**
	 * Returns the specific java card version for this profile
	 * 
	 * @return The specific java card version for this profile
	 */
	public int getJavaCardToolsVersion() {
		return this.javaCardToolsVersion;
	}

	/**
	 * Compare the specific java card version for this profile with the passed
	 * parameter
	 * 
	 * @param expectedValue
	 *            the version value expected
	 * 
	 * @return true if the specific java card version of this profile starts
	 *         with the expectedValue else false
	 */
	public boolean compareJavaCardToolsVersion(String expectedValue) {
		// This is a textual prefix test on the decimal version. 222 and 212 both match "2", and
		// 301 matches both "3" and "30". NO_JC_VERSION becomes "0", so it matches neither "2" nor
		// "3". A null or empty expected value always gives false.
		String versionNumber = Integer.toString(getJavaCardToolsVersion());
		if (expectedValue != null && !expectedValue.isEmpty() && versionNumber != null && !versionNumber.isEmpty()) {
			return versionNumber.startsWith(expectedValue);
		} else {
			return false;
		}
	}

	/**
	 * Set the specific java card converter version for this profile
	 * 
	 * @param javaCardConverterVersion
	 *            Specific java card converter version for this profile
	 */
	private void setJavaCardConverterVersion(int javaCardConverterVersion) {
		this.javaCardConverterVersion = javaCardConverterVersion;
	}

	/**
	 * Returns the specific java card converter version for this profile
	 * 
	 * @return The specific java card converter version for this profile
	 */
	public int getJavaCardConverterVersion() {
		return this.javaCardConverterVersion;
	}

	/**
	 * Compare the specific java card converter version for this profile with
	 * the passed parameter
	 * 
	 * @param expectedValue
	 *            the converter version value expected
	 * 
	 * @return true if the specific java card converter version of this profile
	 *         starts with the expectedValue else false
	 */
	public boolean compareJavaCardConverterVersion(String expectedValue) {
		// Same prefix rule as compareJavaCardToolsVersion, applied to the converter version that
		// validateConverterPath sets.
		String versionNumber = Integer.toString(getJavaCardConverterVersion());
		if (expectedValue != null && !expectedValue.isEmpty() && versionNumber != null && !versionNumber.isEmpty()) {
			return versionNumber.startsWith(expectedValue);
		} else {
			return false;
		}
	}

	/**
	 * Sets true or false depending on selected JCDK
	 * 
	 * @param connectedEdition
	 *            true or false depending on selected JCDK
	 */
	private void setConnectedEdition(boolean connectedEdition) {
		this.connectedEdition = connectedEdition;
	}

	/**
	 * Returns if the JCDK is "Connected Edition" or not
	 * 
	 * @return true or false depending on selected JCDK
	 */
	public boolean isConnectedEdition() {
		return this.connectedEdition;
	}

	/**
	 * Returns The URLClassLoader of Java Card Tools
	 * 
	 * @return The URLClassLoader of Java Card Tools
	 */
	public URLClassLoader getJavaCardToolsClassLoader() {
		return this.javaCardToolsClassLoader;
	}

	/**
	 * Sets The URLClassLoader of Java Card Tools
	 * 
	 * @param javaCardToolsClassLoader
	 *            The URLClassLoader of Java Card Tools
	 */
	private void setJavaCardToolsClassLoader(URLClassLoader javaCardToolsClassLoader) {
		this.javaCardToolsClassLoader = javaCardToolsClassLoader;
	}

	/**
	 * Returns The URLClassLoader of Java Card Converter
	 * 
	 * @return The URLClassLoader of Java Card Converter
	 */
	public URLClassLoader getJavaCardConverterClassLoader() {
		return this.javaCardConverterClassLoader;
	}

	/**
	 * Sets The URLClassLoader of Java Card Converter
	 * 
	 * @param javaCardConverterClassLoader
	 *            The URLClassLoader of Java Card Converter
	 */
	private void setJavaCardConverterClassLoader(URLClassLoader javaCardConverterClassLoader) {
		this.javaCardConverterClassLoader = javaCardConverterClassLoader;
	}

	/**
	 * Returns The {@link File} of Java Card Tool executable like cref
	 * 
	 * @return The {@link File} of Java Card Tool executable like cref
	 */
	public File getJavaCardToolExecutable() {
		return this.javaCardToolExecutable;
	}

	/**
	 * Sets The {@link File} of Java Card Tool executable like cref
	 * 
	 * @param javaCardToolExecutable
	 *            The {@link File} of Java Card Tool executable like cref
	 */
	private void setJavaCardToolExecutable(File javaCardToolExecutable) {
		this.javaCardToolExecutable = javaCardToolExecutable;
	}

	/**
	 * Returns the status of this card profile.
	 * 
	 * @return The status of this card profile.
	 */
	public IStatus getStatus() {
		return profileStatus;
	}

	/**
	 * Returns the status of this card profile JCDK path.
	 * 
	 * @return The status of this card profile JCDK path.
	 */
	public IStatus getJCDKPathStatus() {
		return JCDKPathStatus;
	}

	/**
	 * Updates the statuses for this card profile.
	 */
	private void updateStatus() {
		// Times one full validation in wall-clock milliseconds and prints the result to standard
		// output on every status update.
		Calendar cal = Calendar.getInstance();
		Date beginDate = cal.getTime();
		long st = beginDate.getTime();
		profileStatus = findMostSevere();
		cal = Calendar.getInstance();
		beginDate = cal.getTime();
		long st2 = beginDate.getTime();
		System.out.println(st2 - st + " ms to get CardProfile " + name + " Status");
	}

	/**
	 * Validates the profile fields in order. Returns the first ERROR status
	 * found, the links status if it is an ERROR or a WARNING, OK otherwise.
	 * 
	 * @return The most severe status.
	 */
	private IStatus findMostSevere() {
		// Reset first, so that after an early name, id or description error, getJCDKPathStatus
		// returns null instead of an older result. In that case the JCDK and converter checks do
		// not run. The class loaders, versions and edition flag keep whatever the last full
		// validation set.
		JCDKPathStatus = null;
		if (getName().length() == 0) {
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
					"Card Profile Name must be specified.", null);
		}
		if (getId().length() == 0) {
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
					"Card Profile Identifier must be specified.", null);
		}
		if (getDescription().length() == 0) {
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
					"Card Profile Description must be specified.", null);
		}
		// Checks run in this order and stop at the first ERROR, so a bad JCDK path hides
		// converter, classpath and exportpath problems.
		JCDKPathStatus = validateJCDKPath(jcdkpath);
		if (JCDKPathStatus.matches(IStatus.ERROR)) {
			return JCDKPathStatus;
		}
		IStatus converterPathStatus = validateConverterPath(converterpath);
		if (converterPathStatus.matches(IStatus.ERROR)) {
			return converterPathStatus;
		}
		IStatus classpathStatus = validateClasspathPaths(classpath);
		if (classpathStatus.matches(IStatus.ERROR)) {
			return classpathStatus;
		}
		IStatus exportpathStatus = validateExportpathPaths(exportpath);
		if (exportpathStatus.matches(IStatus.ERROR)) {
			return exportpathStatus;
		}
		// The package link check runs only once every classpath and exportpath entry exists. Its
		// WARNING becomes the profile status, so a profile with missing export files is not
		// reported as OK.
		IStatus linksStatus = validateClasspathExportpathLinks(classpath, exportpath);
		if (linksStatus.matches(IStatus.ERROR) | linksStatus.matches(IStatus.WARNING)) {
			return linksStatus;
		} else {
			return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", IStatus.OK, "Card Profile is OK.", null);
		}
	}

	/**
	 * Finds the links in classpath and export path. Returns OK if there is no
	 * problem, WARNING if export files are missing or can not be read
	 * 
	 * @param classpath
	 *            classpath to be evaluated.
	 * @param exportpath
	 *            exportpath to be evaluated
	 * @return WARNING or OK
	 */
	private IStatus validateClasspathExportpathLinks(ArrayList<String> classpath, ArrayList<String> exportpath) {
		try {
			ArrayList<String> classpathPackages = OJCFCore.getPackagesFromClasspath(classpath
					.toArray(new String[] {}));
			ArrayList<String> exportpathPackages = OJCFCore.getPackagesFromExportpath(this,
					exportpath.toArray(new String[] {}));
			// different ends as the symmetric difference of the two package sets. With classpath
			// packages {a.b.c, a.b.d} and export packages {a.b.c}, it holds only a.b.d. A package
			// found only through the exportpath is reported the same way.
			Collection<String> similar = new HashSet<String>(classpathPackages);
			Collection<String> different = new HashSet<String>();
			different.addAll(classpathPackages);
			different.addAll(exportpathPackages);
			similar.retainAll(exportpathPackages);
			different.removeAll(similar);
			if (!different.isEmpty()) {
				String message = "";
				for (Iterator<String> iterator = different.iterator(); iterator.hasNext();) {
					String packageName = iterator.next();
					// The export file is named after the last package segment: package a.b.d gives
					// "d.exp of package a.b.d not found.". A name without a dot is used whole.
					message = message + packageName.substring(packageName.lastIndexOf(".") + 1) + ".exp of package " + packageName
							+ " not found.\n";
				}
				return new Status(IStatus.WARNING, "com.sylario.ndk.ojcf.core", IStatus.WARNING,
						"Export file are missing :\n" + message, null);
			}
		} catch (Exception e) {
			return new Status(IStatus.WARNING, "com.sylario.ndk.ojcf.core", IStatus.WARNING,
					"Export files can not be checked :\n" + e.getMessage(), e);
		}
		return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", IStatus.OK, "Links are OK.", null);
	}

	/**
	 * Validate the converter path Returns OK if there is no problem
	 * 
	 * @param converterpath
	 *            the converter path give by the user
	 * @return OK if the converter is valid, ERROR otherwise
	 */
	private IStatus validateConverterPath(String converterpath) {
		// A missing path returns ERROR without touching the converter loader or version, which
		// keep their previous values. Only a load failure below resets them.
		if (converterpath == null || !new File(converterpath).exists()) {
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
					"Converter Path is not valid.", null);
		} else {
			File converterLocationFile = new File(converterpath);
			URLClassLoader cl;
			try {
				// The loader holds only the converter path itself. Loading the converter harness
				// class confirms it is a converter before the loader and its version are stored.
				cl = new URLClassLoader(new URL[] { converterLocationFile.toURI().toURL() });
				cl.loadClass("com.sun.javacard.converter.ConverterHarness");
				setJavaCardConverterClassLoader(cl);
				setJavaCardConverterVersion(getJavaCardVersion(cl));
			} catch (Exception e) {
				setJavaCardConverterClassLoader(null);
				setJavaCardConverterVersion(NO_JC_VERSION);
				return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
						"Converter is not found", e);
			}

			return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", IStatus.OK, "Converter Path is OK.",
					null);
		}
	}

	/**
	 * Validate the classpath paths Returns OK if there is no problem
	 * 
	 * @param paths
	 *            the classpath paths
	 * @return OK if the classpath is valid, ERROR otherwise
	 */
	private IStatus validateClasspathPaths(ArrayList<String> paths) {
		// At least one entry is required. Entries are checked in order, and the first one not
		// found on disk is named in the error.
		if (paths == null || paths.size() == 0) {
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
					"Classpath must contain at least one lib", null);
		}
		for (String path : paths) {
			if (!new File(path).exists()) {
				return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
						"Classpath Path : " + path + " is not valid.", null);
			}
		}
		return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", IStatus.OK, "Classpath Paths are OK.",
				null);
	}

	/**
	 * Validate the exportpath path Returns OK if there is no problem
	 * 
	 * @param paths
	 *            the exportpath paths
	 * @return OK if the exportpath is valid, ERROR otherwise
	 */
	private IStatus validateExportpathPaths(ArrayList<String> paths) {
		// Same rule as the classpath: the list must be non-empty and every entry must exist on
		// disk.
		if (paths == null || paths.size() == 0) {
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
					"Exportpath must contain at least one api export file path", null);
		}
		for (String path : paths) {
			if (!new File(path).exists()) {
				return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
						"Exportpath Path : " + path + " is not valid.", null);
			}
		}
		return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", IStatus.OK, "Exportpath Paths are OK.",
				null);
	}

	/**
	 * Checks that the path location is a Java Card Development Kit containing
	 * the expected tools. On success, sets the tools class loader, the tools
	 * version, the connected edition flag and the simulator executable
	 * (cref for the classic edition, cjcre.exe for the connected edition).
	 * On failure, clears the Java Card edition.
	 * 
	 * @param jcdkpathLocation
	 *            with jcdk path location
	 * @return OK if the JCDK is valid, ERROR otherwise
	 */
	private IStatus validateJCDKPath(String jcdkpathLocation) {
		// Every rejecting path calls clearJavaCardEdition before returning. The tools loader,
		// version and edition flag therefore never describe a JCDK that failed validation.
		String pSep = File.separator;
		// Path validity and JCDK installed control
		if (jcdkpathLocation == null || jcdkpathLocation.equals("")) {
			clearJavaCardEdition();
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
					"JCDK Path can not be empty.", null);
		}
		File jcHome = new File(jcdkpathLocation);
		if (!jcHome.exists() || !jcHome.isDirectory()) {
			clearJavaCardEdition();
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
					"JCDK Path is not valid.", null);
		}
		// Now, some more advanced tests...
		// We first try to find the lib folder in jdcksubhome
		File jcHomeLib = new File(jcdkpathLocation + pSep + "lib");
		// lib and bin must both exist under the JCDK home. Only their existence is checked here.
		if (!jcHomeLib.exists()) {
			clearJavaCardEdition();
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", 0,
					"lib directory could not be found in JCDK home.", null);
		}

		File jcHomebin = new File(jcdkpathLocation + pSep + "bin");
		if (!jcHomebin.exists()) {
			clearJavaCardEdition();
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", 0,
					"bin directory could not be found in JCDK home.", null);
		}

		String[] extensions = new String[3];
		extensions[0] = "jar";
		extensions[1] = "exe";
		extensions[2] = "bat";
		Collection<File> jcdkTools = null;

		// We search every .jar, .exe and .bat file in lib folder
		try {
			// Only the jar, exe and bat files of lib are kept, then the files of bin are appended.
			// A failure in either search rejects the JCDK with the IOException message.
			jcdkTools = OJCFCore.searchFile(jcHomeLib.getAbsolutePath(), extensions, false);
		} catch (IOException ioException) {
			clearJavaCardEdition();
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
					ioException.getMessage(), ioException);
		}

		// We add every file of the bin folder
		try {
			jcdkTools.addAll(OJCFCore.searchFile(jcHomebin.getAbsolutePath(), null, false));
		} catch (IOException ioException) {
			clearJavaCardEdition();
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
					ioException.getMessage(), ioException);
		}

		if (jcdkTools == null || jcdkTools.isEmpty()) {
			clearJavaCardEdition();
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
					"JCDK Path is not valid.", null);
		}
		// We have found some tools in the JCDK
		List<URL> jarFiles = new ArrayList<URL>();
		List<File> executableFiles = new ArrayList<File>();
		List<File> batFiles = new ArrayList<File>();
		for (File file : jcdkTools) {
			System.out.println("UNICORN:");
			System.out.println(file.getName().toLowerCase());
			if (file.getName().toLowerCase().endsWith(".jar")) {
				try {
					jarFiles.add(file.toURI().toURL());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			if (file.getName().toLowerCase().endsWith(".exe")) {
				executableFiles.add(file);
			}
			if (file.getName().toLowerCase().endsWith("")) {
				batFiles.add(file);
			}
		}

		// The tools loader holds every jar found and is stored before any tool check runs, so that
		// the version can be read through it. If any later check fails, clearJavaCardEdition
		// replaces it with null.
		URLClassLoader cl = new URLClassLoader(jarFiles.toArray(new URL[] {}));
		setJavaCardToolsClassLoader(cl);
		setJavaCardToolsVersion(getJavaCardVersion(cl));

		String toolName = "debugproxy";
		// Java Card Connected Edition test
		try {
			cl.loadClass("com.sun.javacard.debugproxy.Main");
			setConnectedEdition(true);
		} catch (ClassNotFoundException e) {
			setConnectedEdition(false);
		}

		// toolName always names the tool whose class is loaded next, and it moves on only after a
		// successful load. Each error message therefore names the tool that failed: a missing cap
		// assembler class reports "Capgen is not found". Keep toolName in step when adding or
		// reordering checks.
		toolName = "Apdutool";
		try {
			cl.loadClass("com.sun.javacard.apdutool.Main");
			toolName = "Capgen";
		} catch (ClassNotFoundException e) {
			clearJavaCardEdition();
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
					toolName + " is not found", e);
		}

		try {
			cl.loadClass("com.sun.javacard.jcasm.cap.Main");
			toolName = "Converter";
		} catch (ClassNotFoundException e) {
			clearJavaCardEdition();
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
					toolName + " is not found", e);
		}

		try {
			cl.loadClass("com.sun.javacard.converter.ConverterHarness");
			toolName = "Exp2text";
		} catch (ClassNotFoundException e) {
			clearJavaCardEdition();
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
					toolName + " is not found", e);
		}

		try {
			cl.loadClass("com.sun.javacard.converter.Exp2Text");
			toolName = "Verifycap";
		} catch (ClassNotFoundException e) {
			clearJavaCardEdition();
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
					toolName + " is not found", e);
		}

		try {
			cl.loadClass("com.sun.javacard.offcardverifier.Verifier");
			toolName = "Verifyexp";
		} catch (ClassNotFoundException e) {
			clearJavaCardEdition();
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
					toolName + " is not found", e);
		}

		try {
			cl.loadClass("com.sun.javacard.offcardverifier.VerifyExp");
			toolName = "Verifyrev";
		} catch (ClassNotFoundException e) {
			clearJavaCardEdition();
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
					toolName + " is not found", e);
		}

		try {
			cl.loadClass("com.sun.javacard.offcardverifier.VerifyRev");
		} catch (ClassNotFoundException e) {
			clearJavaCardEdition();
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
					toolName + " is not found", e);
		}

		if (!connectedEdition) {
			toolName = "Capdump";
			try {
				cl.loadClass("com.sun.javacard.capdump.CapDump");
				toolName = "Scriptgen";
			} catch (ClassNotFoundException e) {
				clearJavaCardEdition();
				return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
						toolName + " is not found", e);
			}

			try {
				cl.loadClass("com.sun.javacard.scriptgen.Main");
			} catch (ClassNotFoundException e) {
				clearJavaCardEdition();
				return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
						toolName + " is not found", e);
			}
		}

		// Runs only for a tools version starting with 2. A JCDK whose version could not be read
		// (NO_JC_VERSION) skips both this check and the version 3 check below.
		if (compareJavaCardToolsVersion("2")) {
			toolName = "JCDWE";
			try {
				cl.loadClass("com.sun.javacard.jcwde.Main");
			} catch (ClassNotFoundException e) {
				clearJavaCardEdition();
				return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
						toolName + " is not found", e);
			}

		}

		if (compareJavaCardToolsVersion("3")) {
			toolName = "Normalizer";
			try {
				cl.loadClass("com.sun.javacard.normalizer.Main");
				toolName = "Packager";
			} catch (ClassNotFoundException e) {
				clearJavaCardEdition();
				return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
						toolName + " is not found", e);
			}

			try {
				cl.loadClass("com.sun.javacard.packager.Main");
			} catch (ClassNotFoundException e) {
				clearJavaCardEdition();
				return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
						toolName + " is not found", e);
			}
		}

		if (connectedEdition) {
			toolName = "Installer";
			try {
				cl.loadClass("com.sun.javacard.offcardinstaller.Main");
				toolName = "Compiler";
			} catch (ClassNotFoundException e) {
				clearJavaCardEdition();
				return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
						toolName + " is not found", e);
			}

			try {
				cl.loadClass("com.sun.javacard.apt.JCAnnotationProcessor");
			} catch (ClassNotFoundException e) {
				clearJavaCardEdition();
				return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
						toolName + " is not found", e);
			}
		}

		// Classic edition: a path ending in cref.exe is preferred. Otherwise the first collected
		// file whose path ends in "cref" is taken. The first match ends validation with OK.
		if (!connectedEdition) {
			for (File executableFile : executableFiles) {
				if (executableFile.getAbsolutePath().toLowerCase().endsWith(".exe")) {
					if (executableFile.getAbsolutePath().toLowerCase().endsWith("cref.exe")) {
						System.out.println("UNICORN: cref.exe found");
						setJavaCardToolExecutable(executableFile);
						return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", IStatus.OK,
								jcdkpathLocation + " is compatible.", null);
					}
				}
			}
			for (File batFile : batFiles) {
				if (batFile.getAbsolutePath().toLowerCase().endsWith("cref")) {
					System.out.println("UNICORN: cref found");
					setJavaCardToolExecutable(batFile);
					return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", IStatus.OK,
							jcdkpathLocation + " is compatible.", null);
				}
			}

			clearJavaCardEdition();
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
					"cref.bat is not found", null);
		}

		// The connected edition needs an executable ending in cjcre.exe, with no fallback.
		if (connectedEdition) {
			for (File executableFile : executableFiles) {
				if (executableFile.getAbsolutePath().toLowerCase().endsWith(".exe")) {
					if (executableFile.getAbsolutePath().toLowerCase().endsWith("cjcre.exe")) {
						setJavaCardToolExecutable(executableFile);
						return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", IStatus.OK,
								jcdkpathLocation + " is compatible.", null);
					}
				}
			}

			clearJavaCardEdition();
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
					"cjcre.exe is not found", null);
		}
		clearJavaCardEdition();
		return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.ERROR,
				jcdkpathLocation + " is not compatible.", null);
	}

	/**
	 * Get the version number of the java card
	 * 
	 * @param cl
	 *            The {@link URLClassLoader} that was found and loaded
	 * 
	 * @return The version number of the java card
	 */
	private int getJavaCardVersion(URLClassLoader cl) {
		// The converter message bundle is tried first, then the tools version bundle, both looked
		// up only through the given loader. If both lookups fail, rawVersion stays null and the
		// result is NO_JC_VERSION.
		String rawVersion = null;
		try {
			ResourceBundle messages = ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle",
					Locale.getDefault(), cl);
			rawVersion = messages.getString("converter.version");
		} catch (Exception e) {
			try {
				ResourceBundle messages = ResourceBundle.getBundle("com/sun/javacard/toolsversion",
						Locale.getDefault(), cl);
				rawVersion = messages.getString("product.name.string");
				// An empty product name falls back to the converter version key of the same
				// bundle. If that key is missing, the exception is swallowed and NO_JC_VERSION is
				// returned.
				if (rawVersion != null && rawVersion.length() == 0) {
					rawVersion = messages.getString("converter.version");
				}
			} catch (Exception e2) {
				// No JC_VERSION
			}
		}

		if (rawVersion == null) {
			return NO_JC_VERSION;
		}

		// The version is built from every digit of the raw string, in order. "2.2.2" gives "222",
		// which is 222. "3.0.1 b12" gives "30112", which is cut to "301" and becomes 301. With
		// fewer than three digits, as in "2.1", the result is NO_JC_VERSION. So a value is either
		// NO_JC_VERSION or parsed from exactly three digits.
		String version = "";
		// collect every digit of the raw version string
		Pattern p = Pattern.compile("\\d");
		Matcher m = p.matcher(rawVersion);
		while (m.find()) {
			version += m.group();
		}
		// keep only the first three digits
		if (version.isEmpty()) {
			return NO_JC_VERSION;
		} else if (version.length() >= 3) {
			version = version.substring(0, 3);
			return Integer.parseInt(version);
		} else {
			return NO_JC_VERSION;
		}
	}

	/**
	 * Clear the Java Card edition
	 */
	private void clearJavaCardEdition() {
		// The tool executable and the converter loader and version are not reset here and keep
		// their last values.
		setJavaCardToolsClassLoader(null);
		setJavaCardToolsVersion(NO_JC_VERSION);
		setConnectedEdition(false);
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\n***** Card Profile *****\n");
		sb.append("id:" + id);
		sb.append('\n');
		sb.append("name:" + name);
		sb.append('\n');
		sb.append("description:" + description);
		sb.append('\n');
		sb.append("jcdkpath:" + jcdkpath);
		sb.append('\n');
		// A version of 0 here is NO_JC_VERSION, meaning no version could be read.
		sb.append("converterpath:" + converterpath + " Version: " + getJavaCardConverterVersion());
		sb.append('\n');
		sb.append("classpath:");
		if (classpath != null) {
			for (String path : classpath) {
				sb.append(path + ";");
			}
		}
		sb.append('\n');
		sb.append("exportpath:");
		if (exportpath != null) {
			for (String path : exportpath) {
				sb.append(path + ";");
			}
		}
		sb.append('\n');
		sb.append("JCDK Version: " + getJavaCardToolsVersion());
		if (connectedEdition) {
			sb.append(" Connected Edition");
		}
		sb.append('\n');
		sb.append("\n************************");
		return sb.toString();
	}
}
