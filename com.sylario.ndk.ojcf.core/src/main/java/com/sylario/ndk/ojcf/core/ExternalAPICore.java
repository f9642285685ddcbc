/*
 * Turns an external Java Card API, given as a .zip/.jar archive or a directory, into a fixed
 * layout under the output path, then scans that path for export-path roots and classpath entries.
 * run first extracts archives, nested ones too, into a temporary sibling directory, or copies a
 * directory there when cleaning is requested. cleanDirectory then sorts the files: .cap and .exp
 * files go under api_export_files/<package>/javacard, classes and sources are packed into one
 * <name>_api.jar, and the single javadoc folder is renamed. Export files are read through
 * com.sun.javacard.exportfile.EfExportFile, loaded reflectively from the supplied URLClassLoader;
 * with a null loader, no .exp file is moved or reported. The scan replaces the exportpaths and
 * classpaths lists that the getters expose.
 */
package com.sylario.ndk.ojcf.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs as an Eclipse progress operation: runWithProgressMonitor hands this object to a
 * ProgressMonitorDialog, which calls run on a worker thread.
 */
public class ExternalAPICore implements IRunnableWithProgress {
	
	/**
	 * Supplies the Java Card export-file classes for reflection and the extra classpath URLs for
	 * javac; it may be null, which disables all export-file handling.
	 */
	private URLClassLoader urlClassLoader;
	private String input;
	private String output;
	/**
	 * Cleaning applies to directory input only; archive input is always extracted and cleaned.
	 */
	private boolean isToBeCleaned;
	/**
	 * Both lists are replaced, not filled, by extractClasspathAndExportpath, so a reference taken
	 * before run keeps the old empty list.
	 */
	private ArrayList<File> exportpaths = new ArrayList<File>();
	private ArrayList<File> classpaths = new ArrayList<File>();
	
	public ArrayList<File> getExportpaths() {
		return exportpaths;
	}

	public ArrayList<File> getClasspaths() {
		return classpaths;
	}

	public ExternalAPICore(URLClassLoader urlClassLoader, String input, String output, boolean isToBeCleaned) {
		this.urlClassLoader = urlClassLoader;
		this.input = input;
		// A null output makes the result land in the input location itself.
		if (output == null) this.output = input; else this.output = output;
		this.isToBeCleaned = isToBeCleaned;
	}
	
	/**
	 * Both run flags are true, so run executes off the UI thread and the dialog offers a cancel
	 * button. The success dialog reads the list sizes that run has just replaced.
	 */
	public void runWithProgressMonitor(Shell shell) {
		try {
			new ProgressMonitorDialog(shell).run(true, true, this);
			MessageDialog.openInformation(shell, "Success !", classpaths.size() + " classpath jars/directories finded,\n" + exportpaths.size() + " exportpath directories finded.");
			
		} catch (InvocationTargetException e) {
			MessageDialog.openError(shell, "Error", e.getMessage());
		} catch (InterruptedException e) {
			MessageDialog.openInformation(shell, "Cancelled", e.getMessage());
		}
	}

	/**
	 * Every checked or unchecked failure is rethrown as InvocationTargetException carrying the
	 * cause's message, which runWithProgressMonitor shows as the error text. Cancellation is
	 * checked only once, after all the work is done.
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		monitor.beginTask("Adding external API operation", IProgressMonitor.UNKNOWN);
		try {

			File inputFile = new File(input);
			File tempDirectory = null;
			String jarName = "API";
			File outputFile = new File(output);
			
			// A missing input ends the operation quietly, with no scan, so both lists stay as they
			// were.
			if (!inputFile.exists()) return;
			
			// The suffix test is case-sensitive, so "API.ZIP" is not treated as an archive and is
			// only scanned.
			boolean isArchive = inputFile.isFile() && (input.endsWith(".zip") ||  input.endsWith(".jar"));
			boolean isDirectoryToBeCleaned = inputFile.isDirectory() && isToBeCleaned;
			
			// If a zip archive is competed by the user, the api must be unzipped. 
			if (isArchive) { 
				monitor.subTask("Extracting " + input);
				// The temporary directory sits beside the input, for example
				// /x/sdk.zip_ojcf_temp_directory.
				tempDirectory = createTemporaryDirectory(inputFile);
				unZipRecursiveFromArchive(inputFile, tempDirectory);
				String inputName = inputFile.getName();
				// For example, /x/sdk.zip gives the jar name "sdk_api".
				jarName = inputName.substring(0, inputName.lastIndexOf(".")) + "_api"; 
			}
			
			// If a directory is competed by the user, the api must be unzipped. 
			if (isDirectoryToBeCleaned) { 
				monitor.subTask("Copy to temporary directory");
				tempDirectory = createTemporaryDirectory(inputFile);
				FileUtils.copyDirectory(inputFile, tempDirectory);
				// The copy is extracted in place, so the user's directory keeps its archives
				// untouched.
				unZipRecursiveFromDirectory(tempDirectory);
				jarName = inputFile.getName()  + "_api"; 
			}
			
			// A directory given without cleaning skips straight to the scan, leaving the output as
			// it is.
			if (isDirectoryToBeCleaned || isArchive) {
				cleanDirectory(monitor, tempDirectory, jarName);
			}
			
			monitor.subTask("Scan directory to get classpath and exportpath");
			// The scan covers the output path, not the temporary directory, because cleanDirectory
			// deletes that directory and moves the results to output.
			extractClasspathAndExportpath(outputFile);
			
		} catch (Exception e) {
			throw new InvocationTargetException(e, e.getMessage());
		}
		monitor.done();
		if (monitor.isCanceled()) throw new InterruptedException("Adding external API operation cancelled");
	}

	/**
	 * Lists archives, class and export files under the given root, recursively, and rebuilds both
	 * path lists from them. Classpaths come first from class-file roots, then from every archive
	 * that holds at least one class.
	 */
	private void extractClasspathAndExportpath(File inputFile) throws IOException, Exception {

		Collection<File> inputsFiles = FileUtils.listFiles(inputFile, new String[] {"exp", "class",  "jar", "zip"}, true);

		Collection<File> expFiles 			= new ArrayList<File>();
		Collection<File> classFiles 	= new ArrayList<File>();
		Collection<File> archiveFiles 	= new ArrayList<File>();
		
		for (File file : inputsFiles) {
			if (file.getCanonicalPath().toLowerCase().endsWith(".exp")) expFiles.add(file);
			if (file.getCanonicalPath().toLowerCase().endsWith(".jar")) archiveFiles.add(file);
			if (file.getCanonicalPath().toLowerCase().endsWith(".zip")) archiveFiles.add(file);
			if (file.getCanonicalPath().toLowerCase().endsWith(".class")) classFiles.add(file);
		}
		
		// Export paths are replaced before classpaths; an exception in either leaves the lists
		// partly updated.
		this.exportpaths = extractExportpaths(urlClassLoader, expFiles);
		this.classpaths = extractClasspathsFromClasses(classFiles);
		classpaths.addAll(extractClasspathsFromArchives(archiveFiles));
		
	}

	/**
	 * Sorts the extracted files into the output layout, then deletes the temporary directory.
	 * Files of any other extension are not moved and disappear with that directory.
	 */
	private void cleanDirectory(IProgressMonitor monitor, File inputDirectory, String jarName) throws IOException, Exception {
		
		// "html" is listed so that index.html files are found; other HTML files are matched but
		// not collected below.
		Collection<File> extractedFiles = FileUtils.listFiles(inputDirectory, new String[] {"cap", "exp", "class",  "java", "html"}, true);

		Collection<File> capFiles 			= new ArrayList<File>();
		Collection<File> expFiles 			= new ArrayList<File>();
		Collection<File> classFiles 		= new ArrayList<File>();
		Collection<File> javaFiles 			= new ArrayList<File>();
		Collection<File> indexHtmlFiles 	= new ArrayList<File>();
		
		for (File file : extractedFiles) {
			if (file.getCanonicalPath().toLowerCase().endsWith(".cap")) capFiles.add(file);
			if (file.getCanonicalPath().toLowerCase().endsWith(".exp")) expFiles.add(file);
			if (file.getCanonicalPath().toLowerCase().endsWith(".class")) classFiles.add(file);
			if (file.getCanonicalPath().toLowerCase().endsWith(".java")) javaFiles.add(file);
			if (file.getCanonicalPath().toLowerCase().endsWith("index.html")) indexHtmlFiles.add(file);
		}
		
		monitor.subTask("Creating new file structure " + output + "/api_export_files");
		// mkdir creates only the last level, so output must already exist.
		File exportDir = new File(output, "api_export_files");
		exportDir.mkdir();
		
		File javadocDir = new File(output, "javadoc");
		
		monitor.subTask("Set .cap files on the api_export_files directory");
		resolvePathAndMoveCapFiles(capFiles, exportDir);
		
		monitor.subTask("Set .exp files on the api_export_files directory");
		// This step does nothing when urlClassLoader is null, and the .exp files are then lost
		// with the temporary directory.
		resolvePathAndMoveEXPFiles(urlClassLoader, expFiles, exportDir);

		monitor.subTask("Set .class and .java files on the created library");
		// Class and source files are packed from the temporary tree, and the jar is written into
		// output.
		makeSmartCardApiJar(inputDirectory, classFiles, javaFiles, jarName, output, urlClassLoader);

		monitor.subTask("Set javadoc files on the javadoc directory");
		if (indexHtmlFiles.isEmpty()) System.err.println("index.html not finded");
		else if (indexHtmlFiles.size() > 1) System.err.println("Many index.html finded");
		else {
			// Exactly one index.html is required. Its parent folder becomes output/javadoc, taking
			// along everything beside it.
			File indexFile = indexHtmlFiles.iterator().next();
			File indexDirectory = indexFile.getParentFile();
			indexDirectory.renameTo(javadocDir);
		}
		
		monitor.subTask("Delete temporary directory");
		// This runs last, because the jar build and the .cap/.exp moves all read from this
		// directory.
		if (inputDirectory != null && inputDirectory.exists()) FileUtils.deleteDirectory(inputDirectory);
	}
	
	/**
	 * Picks the first free name: /x/a.zip_ojcf_temp_directory, then _0, _1 and so on. The
	 * directory is not created here; unzip or copyDirectory creates it.
	 */
	private File createTemporaryDirectory(File inputFile) {
		File tempDirectory = new File(inputFile + "_ojcf_temp_directory");
		int i = 0;
		while (tempDirectory.exists()) tempDirectory = new File(inputFile + "_ojcf_temp_directory_" + i++);
		return tempDirectory;
	}
	
	
	/**
	 * Extracts every archive found at any depth under the directory, each into its own
	 * "_extracted" sibling, recursing into the archives those contain.
	 */
	public static void unZipRecursiveFromDirectory(File inputDirectory) throws IOException {
		Collection<File> extractedFiles = FileUtils.listFiles(inputDirectory, new String[] {"zip", "jar"}, true);
		for (File file : extractedFiles) {
			unZipRecursive(file);
		}
	}

	/**
	 * The top archive goes into the chosen output directory. Each archive it contains then goes
	 * into a "_extracted" sibling next to itself, at every depth.
	 */
	private static void unZipRecursiveFromArchive(File archiveFile, File outputDirectory) throws IOException {
		if (archiveFile == null || !archiveFile.exists() || !archiveFile.isFile()) throw new IOException("Can not unzip a null or none archive file");

		unzip(archiveFile, outputDirectory);
		Collection<File> extractedFiles = FileUtils.listFiles(outputDirectory, new String[] {"zip", "jar"}, true);
		for (File file : extractedFiles) {
			unZipRecursive(file);
		}
	}
	
	
	/**
	 * The listing is taken before nested extraction, so each archive is extracted exactly once, by
	 * the call for the directory that directly produced it. The archive files themselves are kept.
	 */
	private static File unZipRecursive(File archiveFile) throws IOException {
		if (archiveFile == null || !archiveFile.exists() || !archiveFile.isFile()) throw new IOException("Can not unzip a null or none archive file");

		File extractedDirectory = unzip(archiveFile);
		Collection<File> extractedFiles = FileUtils.listFiles(extractedDirectory, new String[] {"zip", "jar"}, true);
		for (File file : extractedFiles) {
			unZipRecursive(file);
		}
		
		return extractedDirectory;
	}

	private static File unzip(File archiveFile) throws IOException {
		String archiveFilePath = archiveFile.getCanonicalPath();
		// The last four characters are dropped, which suits the ".zip" and ".jar" names the
		// callers filter for: /a/lib.jar becomes /a/lib_extracted.
		String extractedDirectoryPath = archiveFilePath.substring(0, archiveFilePath.length() - 4) + "_extracted";
		File extractedDirectory = new File(extractedDirectoryPath);
		unzip(archiveFile, extractedDirectory);
		return extractedDirectory;
	}

	/**
	 * Writes each entry of the archive under outputDirectory, creating parent folders as needed,
	 * and existing files are overwritten.
	 */
	private static void unzip(File archiveFile, File outputDirectory) throws IOException {
		outputDirectory.mkdirs();
		String outputDirectoryPath = outputDirectory.getCanonicalPath();
		ZipFile zipFile 	= new ZipFile(archiveFile);
		Enumeration<? extends ZipEntry> e = zipFile.entries();
		while (e.hasMoreElements()) {
			ZipEntry entry = e.nextElement();
			File extractedFile = new File(outputDirectory, entry.getName());
			String extractedFilePath = extractedFile.getCanonicalPath();
			// An entry whose canonical target leaves outputDirectory, such as "../x", aborts the
			// whole extraction with an IOException; the entries already written remain. The
			// separator suffix stops a sibling such as /out2 from passing for /out.
			if (!extractedFilePath.equals(outputDirectoryPath) && !extractedFilePath.startsWith(outputDirectoryPath + File.separator)) {
				zipFile.close();
				throw new IOException("Archive entry " + entry.getName() + " is outside of the extraction directory");
			}
			// Parents are created even for directory entries, since zip entries may arrive without
			// their folder entries.
			extractedFile.getParentFile().mkdirs();
			if (entry.isDirectory()) continue;
			BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
			int b;
			byte[] buffer = new byte[1024];
			FileOutputStream fos = new FileOutputStream(extractedFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);

			while ((b = bis.read(buffer, 0, 1024)) != -1) {
				bos.write(buffer, 0, b);
			}
			bos.flush();
			bos.close();
			fos.flush();
			fos.close();

			bis.close();
		}
		zipFile.close();
	}
	
	/**
	 * Moves each .cap file into outputDirectory/<package>/javacard, using the string
	 * OJCFCore.getPackagesFromCapFile returns as a path. A file already in that folder is left
	 * alone, and one from another folder with the same name overwrites it.
	 */
	public static void resolvePathAndMoveCapFiles(Collection<File> capFiles, File outputDirectory) throws IOException {
		for (File file : capFiles) {
			String javaPackage = OJCFCore.getPackagesFromCapFile(file);
			File javacardDirectories = new File(outputDirectory, javaPackage + "/javacard");
			// Comparing canonical forms prevents a file already in place from being copied onto
			// itself and then deleted.
			if (!file.getParentFile().getCanonicalFile().equals(javacardDirectories.getCanonicalFile())) {
				FileUtils.copyFileToDirectory(file, javacardDirectories, false);
				file.delete(); //move
			}
		}
	}

	/**
	 * Uses the same move rule as the .cap files, but the package comes from parsing the export
	 * file through the loader's EfExportFile.
	 */
	public static void resolvePathAndMoveEXPFiles(URLClassLoader urlClassLoader, Collection<File> expFiles, File outputDirectory) throws Exception {
		if (urlClassLoader != null) {
			Class<?> expFileClass 		= urlClassLoader.loadClass("com.sun.javacard.exportfile.EfExportFile");
			// One parser instance and its Method handles are created once and reused for every
			// file.
			Object expFileInstance 		= expFileClass.newInstance();
			Method parseMethod 			= expFileClass.getMethod("parse", DataInputStream.class);
			Method resolveMethod 		= expFileClass.getMethod("resolve");
			Method getPackageNameMethod = expFileClass.getMethod("getPackageName");
			for (File file : expFiles) {
				String javaPackage = OJCFCore.getPackageFromExpFile(expFileInstance, parseMethod, resolveMethod, getPackageNameMethod, file);
				File javacardDirectories = new File(outputDirectory, javaPackage + "/javacard");
				if (!file.getParentFile().getCanonicalFile().equals(javacardDirectories.getCanonicalFile())) {
					FileUtils.copyFileToDirectory(file, javacardDirectories, false);
					file.delete(); //move
				}
			}
		}
	}

	public static void resolvePathAndMoveJavaFiles(Collection<File> javaFiles, File outputDirectory) throws IOException {
		for (File file : javaFiles) {
			// The dotted package name returned for the source becomes nested folders, so a.b
			// becomes a/b under outputDirectory.
			String packageName = OJCFCore.getPackageFromJavaFile(file).replace(".", File.separator);
			File packageDirectory = new File(outputDirectory, packageName);
			if (!file.getParentFile().getCanonicalFile().equals(packageDirectory.getCanonicalFile())) {
				FileUtils.copyFileToDirectory(file, packageDirectory, false);
				file.delete(); //move
			}
		}
	}
	/**
	 * The string returned for a class file is used directly as a relative folder, without dot
	 * replacement.
	 */
	public static void resolvePathAndMoveClassFiles(Collection<File> classFiles, File outputDirectory) throws IOException {
		for (File file : classFiles) {
			String packageName = OJCFCore.getPackageFromClassFile(file.getCanonicalPath());
			File packageDirectory = new File(outputDirectory, packageName);
			if (!file.getParentFile().getCanonicalFile().equals(packageDirectory.getCanonicalFile())) {
				FileUtils.copyFileToDirectory(file, packageDirectory, false);
				file.delete(); //move
			}
		}
	}
	

	
	public static ArrayList<File> extractExportpaths(URLClassLoader urlClassLoader, Collection<File> expFiles) throws Exception  {
		ArrayList<File> exportpathsScanned = new ArrayList<File>();
		File exportpathFile = null; 
		if (urlClassLoader != null) {
			Class<?> expFileClass 		= urlClassLoader.loadClass("com.sun.javacard.exportfile.EfExportFile");
			Object expFileInstance 		= expFileClass.newInstance();
			Method parseMethod 			= expFileClass.getMethod("parse", DataInputStream.class);
			Method resolveMethod 		= expFileClass.getMethod("resolve");
			Method getPackageNameMethod = expFileClass.getMethod("getPackageName");

			for (File file : expFiles) {
				String javaPackage = OJCFCore.getPackageFromExpFile(expFileInstance, parseMethod, resolveMethod, getPackageNameMethod, file);
				String exportpath = javaPackage + "/javacard/" + file.getName();
				exportpath = exportpath.replace("/", File.separator);
				String canonicalPath = file.getCanonicalPath();
				if (canonicalPath.endsWith(exportpath)) {
					// For example, package "a/b" and the file /r/a/b/javacard/b.exp give "/r/".
					// new File drops the trailing separator, so contains() matches "/r" found
					// earlier.
					String extractedExportpath = canonicalPath.substring(0, canonicalPath.lastIndexOf(exportpath));
					exportpathFile = new File(extractedExportpath);
					if (!exportpathsScanned.contains(exportpathFile)) exportpathsScanned.add(exportpathFile);
				}
			}

			return exportpathsScanned;
		} else {
			return exportpathsScanned;
		}
	}
	
	/**
	 * Finds classpath roots the same way: class file /r/a/b/C.class with package "a/b" yields /r.
	 * Class files outside their package folders are not counted.
	 */
	public static ArrayList<File> extractClasspathsFromClasses(Collection<File> classFiles) throws IOException {
		ArrayList<File> classpathsScanned = new ArrayList<File>();
		File classpathFile = null; 
		for (File file : classFiles) {
			String packageName = OJCFCore.getPackageFromClassFile(file.getCanonicalPath());
			String classpath = packageName + "/" + file.getName();
			classpath =  classpath.replace("/", File.separator);
			String canonicalPath = file.getCanonicalPath();
			if (canonicalPath.endsWith(classpath)) {
				String extractedClasspath = canonicalPath.substring(0, canonicalPath.lastIndexOf(classpath));
				classpathFile = new File(extractedClasspath);
				if (!classpathsScanned.contains(classpathFile)) classpathsScanned.add(classpathFile);
			}
		}
		return classpathsScanned;
	}
	
	/**
	 * Each archive is added at most once, and only if some non-directory entry ends in ".class",
	 * compared without case. The jar built by makeSmartCardApiJar qualifies when it holds classes.
	 */
	public static ArrayList<File> extractClasspathsFromArchives(Collection<File> archiveFiles) throws IOException {
		ArrayList<File> classpathsScanned = new ArrayList<File>();
		for (File file: archiveFiles) {
			ZipFile zf = new ZipFile(file);
			Enumeration<? extends ZipEntry> e = zf.entries();
			while (e.hasMoreElements()) {
				ZipEntry ze = e.nextElement();
				// Directory entries are skipped, so a folder named "x.class/" does not count.
				if (ze.isDirectory())continue;
				String name = ze.getName().toLowerCase().trim();
				if (name.endsWith(".class")) {
					classpathsScanned.add(file);
					break;
				}
			}
			zf.close();
		}
		return classpathsScanned;
	}
	

	/**
	 * Gathers class and source files into package folders under inputDirectory/ojcf_temp_packages,
	 * compiles the sources that lack a class file, and packs that folder into
	 * outputDirectory/<jarName>.jar. The manifest is taken from a top-level jar in inputDirectory
	 * when there is one.
	 */
	public static void makeSmartCardApiJar(File inputDirectory, Collection<File> classFiles, Collection<File> javaFiles, String jarName, String outputDirectory, URLClassLoader urlClassLoader) throws Exception {
		File tempDirectory = new File(inputDirectory, "ojcf_temp_packages");
		File jarFile = new File(outputDirectory, jarName + ".jar");

		// Classes are placed first so that sources whose class file ends up beside them are not
		// recompiled.
		resolvePathAndMoveClassFiles(classFiles, tempDirectory);
		resolvePathAndMoveJavaFiles(javaFiles, tempDirectory);
		Collection<File> nonCompiledJavaFiles = getNonCompiledJavaFiles(tempDirectory);
		// Compile failures are only printed; the jar is still built without those classes.
		compileJavaFiles(nonCompiledJavaFiles, tempDirectory, urlClassLoader);
		
		// The manifest is read after moving, from jars that stay at the top of inputDirectory.
		Manifest manifest = getJarManifest(inputDirectory);
		
		// create .jar file
		createJarArchive(jarFile, tempDirectory.listFiles(), tempDirectory, manifest);
		// The package folder is deleted only after the jar is written; if writing fails, the
		// exception skips this.
		FileUtils.deleteDirectory(tempDirectory);
	}
	
	/**
	 * The listing is not recursive, so only jars directly inside inputDirectory are considered.
	 * When several exist, whichever the listing returns first supplies the manifest.
	 */
	private static Manifest getJarManifest(File inputDirectory) throws IOException {
		Collection<File> jarFiles = FileUtils.listFiles(inputDirectory, new String[] {"jar"}, false);
		if (jarFiles.size() > 1) System.out.println("Many Jar Files finded: Please Check the Manifest if it correct");
		
		Manifest manifest = null;
		if (jarFiles != null & !jarFiles.isEmpty()) {
			JarFile jar = new JarFile(jarFiles.iterator().next());
			manifest = jar.getManifest();
			jar.close();
			// A jar without a manifest still yields an empty Manifest, so createJarArchive always
			// gets a non-null one.
			if (manifest == null) manifest = new Manifest(); // the jar has none

		}
		else {
			manifest = new Manifest(); // new manifest
			System.out.println("Manifest not finded : New Manifest will be created");
		}
		return manifest;
	}

	/**
	 * Pairs files by the full path without extension. /t/a/B.java next to /t/a/B.class is
	 * excluded, while a lone /t/a/C.java is returned. The result is a mutable set, so compile can
	 * remove failed files from it.
	 */
	public static Collection<File> getNonCompiledJavaFiles(File rootDirectory) throws IOException {

		Collection<File> classFiles 	= FileUtils.listFiles(rootDirectory, new String[] {"class"}, true);
		Collection<File> javaFiles 		= FileUtils.listFiles(rootDirectory, new String[] {"java"}, true);
		
		ArrayList<String> classFilesPath	= new ArrayList<String>();
		ArrayList<String> javaFilesPath		= new ArrayList<String>();
		
		for (File file: classFiles) {
			String path = file.getCanonicalPath();
			classFilesPath.add(path.substring(0, path.lastIndexOf('.')));
		}

		for (File file: javaFiles) {
			String path = file.getCanonicalPath();
			javaFilesPath.add(path.substring(0, path.lastIndexOf('.')));
		}


		Collection<String> similar = new HashSet<String>(javaFilesPath);
		Collection<String> different = new HashSet<String>(javaFilesPath);

		similar.retainAll(classFilesPath);
		// The set difference leaves the source stems that have no class stem in the same folder.
		different.removeAll(similar);

		Collection<File> differentJavaFiles = new HashSet<File>();
		for (String path : different) differentJavaFiles.add(new File(path + ".java"));
		
		return differentJavaFiles;
	}


	/**
	 * Compiles the given sources against the package folder plus every URL of the loader. Errors
	 * are printed per file rather than thrown, so the jar is still built.
	 */
	public static void compileJavaFiles(Collection<File> javaFiles, File classpathDirectory, URLClassLoader urlClassLoader) throws Exception {
		if (javaFiles.isEmpty()) return;
		
		// Entries are joined with the platform path separator. The package directory comes
		// first, so moved classes resolve before the loader's URLs. No "-d" option is given, so
		// javac writes each class file next to its source inside that directory, and it ends up in
		// the jar.
		String javaCardClasspath = classpathDirectory + File.pathSeparator;
		for (URL url : urlClassLoader.getURLs()) {
			javaCardClasspath += url.getFile() + File.pathSeparator;
		}

		JavaCompiler compiler 							= ToolProvider.getSystemJavaCompiler();
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		StandardJavaFileManager stdFileManager 			= compiler.getStandardFileManager(diagnostics, null, null);
		List<String> optionList 						= new ArrayList<String>();
		
		optionList.addAll(Arrays.asList("-classpath", javaCardClasspath));
		
		Collection<File> errorFiles = new ArrayList<File>();
		boolean success = compile(javaFiles, compiler, diagnostics, stdFileManager, optionList, errorFiles);
		if (!success) {
			for (File file : errorFiles) {
				System.out.println(file + " can't be compiled.");
			}
			return;
		}
		
	}
	
	/**
	 * Runs one javac task over all files. On failure it collects the sources named in errors into
	 * errorFiles and recompiles the rest recursively. Because the shared collector keeps
	 * diagnostics from earlier passes, errorFiles accumulates across passes without duplicates.
	 */
	private static boolean compile(Collection<File> javaFiles, JavaCompiler compiler, DiagnosticCollector<JavaFileObject> diagnostics, StandardJavaFileManager fileManager, List<String> option, Collection<File> errorFiles) throws IOException {
		
		if (javaFiles.isEmpty()) return true;
		Iterable<? extends JavaFileObject> compilationUnits = fileManager.getJavaFileObjects(javaFiles.toArray(new File[] {}));
		JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, diagnostics, option, null, compilationUnits);
		
		boolean success = task.call();
		
		if (!success) {
			for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
				// Only errors name a file that failed; warnings and notes, some without a source, do not.
				if (diagnostic.getKind() != Diagnostic.Kind.ERROR) continue;
				File errorFile = new File(diagnostic.getSource().toUri());
				if (!errorFiles.contains(errorFile)) errorFiles.add(errorFile);
			}
			// Retry without the files that failed to compile
			javaFiles.removeAll(errorFiles);
			// Retries without every source named in an error, until a pass succeeds or no
			// files remain. This removes files from the caller's collection. The returned value is
			// that of the first pass only, so failed files are reported even when a retry
			// succeeds.
			compile(javaFiles, compiler, diagnostics, fileManager, option, errorFiles);
		}
		fileManager.close();
		return success;

	}

	/**
	 * Writes a jar whose entry names are relative to relativizedFile. The caller passes the
	 * children of the package folder, so the folder itself never becomes an entry.
	 */
	public static void createJarArchive(File archiveFile, File[] tobeJared, File relativizedFile, Manifest manifest) throws IOException {
		try {
			FileOutputStream stream = new FileOutputStream(archiveFile);
			JarOutputStream out = new JarOutputStream(stream, manifest);
			for (int i = 0; i < tobeJared.length; i++) {

				addFileToJar(tobeJared[i], relativizedFile, out);
			}
			out.flush();
			out.close();
			stream.flush();
			stream.close();
		} catch (Exception ex) {
			// Rethrown, so the caller keeps the package directory when the jar is not written.
			throw new IOException("Error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Adds one file, or a folder and everything under it, to the open jar. Names use forward
	 * slashes, and folder names end in "/", as jar entries expect.
	 */
	private static void addFileToJar(File source, File relativizedFile, JarOutputStream target) throws IOException {
		BufferedInputStream in 	= null;
		FileInputStream fis 	= null;
		try {
			URI  relativizedURI = relativizedFile.toURI();
			URI  sourceURI 		= source.toURI();
			// Relativizing /t/pkg/a/B.class against /t/pkg/ gives "a/B.class"; a source equal to
			// the base gives an empty path.
			URI  absoluteURI 	= relativizedURI.relativize(sourceURI);
			File absoluteFile 	= new File(absoluteURI.getPath());

			String name = absoluteFile.getPath().replace("\\", "/");
			if (source.isDirectory()) {
				// An empty name means the base folder itself, which gets no entry, but its
				// children are still added.
				if (!name.isEmpty()) {
					if (!name.endsWith("/")) name += "/";
					JarEntry entry = new JarEntry(name);
					entry.setTime(source.lastModified());
					target.putNextEntry(entry);
					target.closeEntry();
				}
				for (File nestedFile : source.listFiles()) {
					addFileToJar(nestedFile, relativizedFile, target);
				}
				return;
			}

			// The entry time is the file's modification time, so the jar keeps the timestamps of
			// the extracted files.
			JarEntry entry = new JarEntry(name);
			entry.setTime(source.lastModified());
			target.putNextEntry(entry);
			fis = new FileInputStream(source);
			in 	= new BufferedInputStream(fis);

			byte[] buffer 	= new byte[1024];
			int count 		= 0;
			while ((count = in.read(buffer)) != -1) {
				target.write(buffer, 0, count);
			}
			target.closeEntry();
			
		} finally {
			if (in != null) {
				fis.close();
				in.close();
			}
		}

	}
	
}
