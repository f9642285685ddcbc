/*
 * Static helpers for Java Card projects: per-project settings, AID checks, applet detection, and
 * runs of the card tools. Settings such as the card profile ID, package and applet AIDs and
 * package versions live as XML properties in a .jcproject file at the project root. Every getter
 * and setter reloads that whole file, and setters rewrite it; results travel as IStatus, with the
 * value itself carried in the status message. Each tool run has the same shape: ArgumentsPreparer
 * builds an argument string and a numbered JCToolLauncher or the CREFLauncher runs it. The deploy
 * methods chain these steps in order (convert a package to a CAP, wrap a generated APDU script
 * around it, run that script), passing each output path to the next step through the status
 * message and stopping at the first non-OK status.
 */
package com.sylario.ndk.ojcf.core;

import com.sylario.ndk.ojcf.core.launchers.CREFLauncher;
import com.sylario.ndk.ojcf.core.launchers.JCToolLauncher;
import com.sylario.ndk.ojcf.core.launchers.arguments.ArgumentsPreparer;
import com.sylario.ndk.ojcf.core.preferences.JCPreferences;
import com.sylario.ndk.ojcf.core.preferences.JCProperty;
import com.sylario.ndk.ojcf.ui.OJCFUI;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IInitializer;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.jdt.core.util.IClassFileReader;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.ui.ide.undo.CreateFileOperation;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;

/**
 * Holds no state of its own: every member is static, and the settings it manages live in workspace
 * files and resource properties.
 */
public class OJCFCore
{

   /**
    * Name of the folder under the project location that receives converter output, one subfolder
    * per card profile name, and the generated APDU scripts in its Scripts subfolder.
    */
   public static final String JAVACARD_DEPLOYED_NAME      = "deployed";
   public static final String NATURE_ID                   = "com.sylario.ndk.ojcf.core.javacardNature";
   public static final String BUILDER_ID                  = "com.sylario.ndk.ojcf.core.javacardBuilder";
   public static final String MARKER_TYPE                 = "com.sylario.ndk.ojcf.core.problem";
   /**
    * Properties file at the project root, stored in the XML form of java.util.Properties. Keys in
    * use are card_profile_id, a bare package name for its AID, <package>_major_version,
    * <package>_minor_version, and an applet's fully qualified class name for its AID.
    */
   public static final String PROJECT_PROPERTIES_FILE_NAME = ".jcproject";
   /**
    * Serves both as the ID used to look up the classpath container initializer and as the
    * container path handed to that initializer.
    */
   public static final String JCDK_CONTAINER_PATH         = "Java Card Libraries";

   /**
    * Key of the persistent resource property that holds an AID on a package folder or an applet
    * source file.
    */
   public static final QualifiedName RESOURCE_AID         = new QualifiedName("OJCFCore", "aid");

   public static final String CARD_PROFILE_ERROR          = "Please choose a valid card profile";

   /**
    * Get Card Profile Manager
    * 
    * @return the card profile manager
    */
   public static CardProfileManager getCardProfileManager(boolean withUIStatusCheck)
   {

      // The manager is obtained for the card profile path kept in the Java Card preferences.
      CardProfileManager cardProfileManager = CardProfileManager.getInstance(JCPreferences.getCARD_PROFILE_PATH());
      IStatus status = cardProfileManager.getStatus();
      if (status != null)
      {
         // With UI checks on, a status other than OK opens the preferences with an error message.
         // The manager is returned either way, so callers still test its status themselves, as
         // getCardProfile does.
         if (withUIStatusCheck && status.getSeverity() != IStatus.OK)
         {
            OJCFUI.showJavaCardPreferencesWithErrorMessage();

         }
      }
      return cardProfileManager;
   }

   /**
    * Resolves the card profile chosen for a project, or returns null. Nothing is looked up unless
    * the manager status is present and OK. With UI checks on, a missing project ID opens the
    * project property page and is then read once more.
    */
   public static CardProfile getCardProfile(IProject project, boolean withUIStatusCheck)
   {

      CardProfileManager cpm = getCardProfileManager(withUIStatusCheck);
      IStatus cpmStatus = cpm.getStatus();
      if (cpmStatus != null && cpmStatus.getSeverity() == IStatus.OK)
      {
         // getProfileID carries the ID itself in the message only when the severity is OK.
         IStatus status = getProfileID(project);
         if (withUIStatusCheck && status.getSeverity() != IStatus.OK)
         {
            OJCFUI.showJavaCardProjectProperty(project);
            status = getProfileID(project);
         }
         // On WARNING or ERROR this message is prose rather than an ID, which is why it is used
         // only under the OK test below.
         String profileID = status.getMessage();
         if (status.getSeverity() == IStatus.OK)
         {
            try
            {
               return cpm.getCardProfile(profileID);
            } catch (CoreException e)
            {
               // With UI checks on, an unknown profile opens the property page once and the lookup
               // is tried a second time with the ID read again.
               if (withUIStatusCheck)
               {
                  OJCFUI.showJavaCardProjectProperty(project);
                  profileID = getProfileID(project).getMessage();
                  try
                  {
                     return cpm.getCardProfile(profileID);
                  } catch (CoreException ex)
                  {
                     return null;
                  }
               } else
               {
                  return null;
               }
            }
         }
      }
      return null;
   }

   /**
    * Is java card project
    * 
    * @param resource
    * @return boolean value indicating if resource is part of a javacard project
    * @throws CoreException
    */
   public static boolean isJavaCardProject(IResource resource) throws CoreException
   {
      // A project counts when either of two nature IDs is enabled. The test runs on the resource's
      // project, so any file or folder inside it works as input; a closed or missing project makes
      // isNatureEnabled throw the CoreException.
      if (resource.getProject().isNatureEnabled(NATURE_ID))
         return true;
      if (resource.getProject().isNatureEnabled("com.sylario.ndk.jcde.core.javacardNature"))
         return true;
      return false;
   }

   /**
    * request classpath container update
    * 
    * @param jcProject
    * @throws CoreException
    */
   public static void requestProjectClasspathContainerUpdate(IJavaProject jcProject) throws CoreException
   {
      // Asks the initializer behind the Java Card container to recompute it for this one project,
      // then refreshes the whole project tree from disk.
      ClasspathContainerInitializer cci = JavaCore.getClasspathContainerInitializer(JCDK_CONTAINER_PATH);
      IPath path = new Path(JCDK_CONTAINER_PATH);
      cci.requestClasspathContainerUpdate(path, jcProject, null);
      jcProject.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
   }

   /**
    * request classpath container update
    * 
    * @throws CoreException
    */
   public static void requestWorkspaceClasspathContainerUpdate() throws CoreException
   {
      ClasspathContainerInitializer cci = JavaCore.getClasspathContainerInitializer(JCDK_CONTAINER_PATH);
      IPath path = new Path(JCDK_CONTAINER_PATH);

      // Every Java project of the workspace gets an update request, whether or not it has a Java
      // Card nature; a single refresh of the whole workspace follows the loop.
      IJavaModel javaModel = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
      IJavaProject[] javaProjects = javaModel.getJavaProjects();

      for (int i = 0; i < javaProjects.length; i++)
      {
         cci.requestClasspathContainerUpdate(path, javaProjects[i], null);
      }

      ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, null);
   }

   /**
    * load project properties
    * 
    * @param project
    * @return
    * @throws Exception
    */
   public static Properties loadProjectProperties(IProject project) throws Exception
   {
      // A missing .jcproject is not an error: the empty set returned makes each getter fall back
      // to its WARNING status.
      Properties projectProps = new Properties();
      IFile jcProjectProperties = project.getFile(File.separator + PROJECT_PROPERTIES_FILE_NAME);
      if (jcProjectProperties.exists())
      {
         InputStream is = jcProjectProperties.getContents();
         // The file must hold the XML properties format that saveProjectProperties writes. A
         // malformed file throws here, and the getters report that as an ERROR status.
         projectProps.loadFromXML(is);
         is.close();
      }
      return projectProps;
   }

   /**
    * Save project properties
    * 
    * @param project
    * @param projectProps
    * @throws Exception
    */
   public static void saveProjectProperties(IProject project, Properties projectProps) throws Exception
   {
      IFile jcProjectProperties = project.getFile(File.separator + PROJECT_PROPERTIES_FILE_NAME);
      // setContents needs an existing file, so a missing .jcproject is first created, empty,
      // through createNewFile.
      if (!jcProjectProperties.exists())
      {
         OJCFCore.createNewFile(project, jcProjectProperties.getName(), null);
      }
      // The whole property set is serialized to memory and then replaces the file content in one
      // call. FORCE overwrites it even when the workspace is out of sync with the file on disk.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      projectProps.storeToXML(out, "Java Card project properties");
      byte[] newContents = out.toByteArray();
      out.close();
      ByteArrayInputStream in = new ByteArrayInputStream(newContents);
      jcProjectProperties.setContents(in, IFile.FORCE, null);
      jcProjectProperties.refreshLocal(IResource.DEPTH_INFINITE, null);
   }

   /**
    * Set profile ID
    * 
    * @param project
    * @param profileID
    * @return
    */
   public static IStatus setProfileID(IProject project, String profileID)
   {

      // The ID must name a profile the manager holds. validateProfileAID asks the manager with UI
      // checks on, so a broken profile path can open the preferences from here.
      IStatus status = validateProfileAID(profileID);
      if (status.getSeverity() != IStatus.OK)
         return status;

      try
      {
         // The ID is written to .jcproject first and then to the JCProperty store. If the first
         // write throws, the second never runs, and any failure becomes an ERROR status with the
         // exception message.
         Properties projectProps = loadProjectProperties(project);
         projectProps.setProperty("card_profile_id", profileID);
         saveProjectProperties(project, projectProps);
         {

            // store in xml JCProperty
            JCProperty jcProperty = new JCProperty(project);
            jcProperty.setProfileID(profileID);
            jcProperty.getStore().save();

         }
      } catch (Exception e)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", e.getMessage(), e);
      }

      return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", "\"" + project.getName() + "\" card profile ID set successfully.", null);

   }

   /**
    * Creates an empty file named fileName directly under the project and returns its handle, or
    * null when the run is interrupted or its body throws. The IRunnableWithProgress is run on the
    * calling thread, not through a progress dialog.
    */
   public static IFile createNewFile(IProject project, String fileName, IProgressMonitor monitor)
   {

      IPath containerPath = project.getFullPath();
      IPath newFilePath = containerPath.append(fileName);
      // Only a handle is made here; the file itself comes into being when the operation below
      // executes.
      final IFile newFileHandle = createFileHandle(newFilePath);

      IRunnableWithProgress op = new IRunnableWithProgress()
      {
         @Override
         public void run(IProgressMonitor monitor)
         {
            // No link location and no initial contents are given to the operation.
            CreateFileOperation op = new CreateFileOperation(newFileHandle, null, null,
                  "createNewFile");
            try
            {
               // executed directly, so the creation is not added to the undo history
               op.execute(monitor, WorkspaceUndoUtil.getUIInfoAdapter(OJCFUI.shell));
            } catch (ExecutionException e)
            {
               // A failed creation is only printed; the handle is still returned to the caller
               // below.
               e.printStackTrace();
            }
         }
      };

      try
      {
         // Runs synchronously with the caller's monitor, which may be null, as in
         // saveProjectProperties.
         op.run(monitor);
      } catch (InterruptedException e)
      {
         return null;
      } catch (InvocationTargetException e)
      {
         e.printStackTrace();
         return null;
      }
      return newFileHandle;
   }

   /**
    * Set profile ID
    * 
    * @param profileID
    * @return
    */
   public static IStatus setProfileID(IJavaProject project, String profileID)
   {

      // Delegates with the workspace project behind the Java project.
      return setProfileID(project.getProject(), profileID);
   }

   /**
    * Get profile ID
    * 
    * @param project
    * @return
    */
   public static IStatus getProfileID(IProject project)
   {
      try
      {
         Properties projectProps = loadProjectProperties(project);
         String profileID = projectProps.getProperty("card_profile_id");

         // An absent or empty entry gives a WARNING whose message is prose; only an OK status
         // carries the ID in its message.
         if (profileID == null || profileID.equals(""))
         {
            return new Status(IStatus.WARNING, "com.sylario.ndk.ojcf.core", project.getName() + " has no card profile ID.", null);
         }

         return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", profileID, null);
      } catch (Exception e)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", e.getMessage(), e);
      }
   }

   /**
    * Get profile ID
    * 
    * @param project
    * @return
    */
   public static IStatus getProfileID(IJavaProject project)
   {
      return getProfileID(project.getProject());
   }

   /**
    * Validate profile AID
    * 
    * @param profileID
    * @return status indicator
    */
   private static IStatus validateProfileAID(String profileID)
   {
      try
      {
         // The ID counts as valid when the card profile manager holds it.
         if (!OJCFCore.getCardProfileManager(true).containsID(profileID))
            return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", "No profile with this ID: " + profileID, null);
         return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", "Card Profile ID is valid", null);
      } catch (Exception ex)
      {
         // Any exception while querying the manager becomes an ERROR status with that exception's
         // message.
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", ex.getMessage(), ex);
      }
   }

   /**
    * Set major version
    * 
    * @param packageFragment
    * @param majorVersion
    * @return
    */
   public static IStatus setMajorVersion(IPackageFragment packageFragment, int majorVersion)
   {
      try
      {
         IProject project = packageFragment.getJavaProject().getProject();
         Properties projectProps = loadProjectProperties(project);
         // The key is the package name plus _major_version, e.g. com.x.demo_major_version, and the
         // int is stored as its decimal text.
         projectProps.setProperty(packageFragment.getElementName() + "_major_version", "" + majorVersion);
         saveProjectProperties(project, projectProps);
         return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", "\"" + packageFragment.getElementName() + "\" major version set successfully.", null);
      } catch (Exception e)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", e.getMessage(), e);
      }
   }

   /**
    * Get major version
    * 
    * @param packageFragment
    * @return
    */
   public static IStatus getMajorVersion(IPackageFragment packageFragment)
   {
      try
      {
         IProject project = packageFragment.getJavaProject().getProject();
         Properties projectProps = loadProjectProperties(project);
         String majorVersion = projectProps.getProperty(packageFragment.getElementName() + "_major_version");

         // A missing entry defaults to "1", but with WARNING severity. Callers that read only the
         // message, such as incrementPackageVersion and convertPackage, therefore treat the
         // default as a stored version.
         if (majorVersion == null || majorVersion.equals(""))
         {
            return new Status(IStatus.WARNING, "com.sylario.ndk.ojcf.core", "1", null);
         }

         return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", majorVersion, null);
      } catch (Exception e)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", e.getMessage(), e);
      }
   }

   /**
    * Set minor version
    * 
    * @param packageFragment
    * @param minorVersion
    * @return
    */
   public static IStatus setMinorVersion(IPackageFragment packageFragment, int minorVersion)
   {
      try
      {
         IProject project = packageFragment.getJavaProject().getProject();

         Properties projectProps = loadProjectProperties(project);
         // Same key scheme as the major version, with the suffix _minor_version.
         projectProps.setProperty(packageFragment.getElementName() + "_minor_version", "" + minorVersion);
         saveProjectProperties(project, projectProps);
         return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", "\"" + packageFragment.getElementName() + "\" minor version set successfully.", null);
      } catch (Exception e)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", e.getMessage(), e);
      }
   }

   /**
    * Get minor version
    * 
    * @param packageFragment
    * @return
    */
   public static IStatus getMinorVersion(IPackageFragment packageFragment)
   {
      try
      {
         IProject project = packageFragment.getJavaProject().getProject();
         Properties projectProps = loadProjectProperties(project);
         String minorVersion = projectProps.getProperty(packageFragment.getElementName() + "_minor_version");

         if (minorVersion == null || minorVersion.equals(""))
         {
            // The minor default of "0" pairs with the major default of "1" to give version 1.0 for
            // a package never versioned.
            return new Status(IStatus.WARNING, "com.sylario.ndk.ojcf.core", "0", null);
         }

         return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", minorVersion, null);
      } catch (Exception e)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", e.getMessage(), e);
      }
   }

   /**
    * Increment package version
    * 
    * @param packageFragment
    */
   public static void incrementPackageVersion(IPackageFragment packageFragment)
   {
      // Only the messages are used, so the WARNING defaults 1 and 0 count as real versions. An
      // ERROR message from a failed load cannot be parsed; that lands in the catch, and nothing is
      // saved.
      String majorVersion = OJCFCore.getMajorVersion(packageFragment).getMessage();
      String minorVersion = OJCFCore.getMinorVersion(packageFragment).getMessage();

      try
      {
         int minVersion = Integer.parseInt(minorVersion);
         int majVersion = Integer.parseInt(majorVersion);

         // The minor number rolls over after 99 into the major number: 3.4 becomes 3.5, and 1.99
         // becomes 2.0.
         minVersion++;
         if (minVersion > 99)
         {

            minVersion = 0;
            majVersion++;
         }

         // A major number past 99 restarts at 1, so 99.99 becomes 1.0.
         if (majVersion > 99)
         {
            majVersion = 1;
         }

         // Each setter reloads and rewrites .jcproject by itself, so the major version is saved
         // before the minor one. Neither returned status is checked.
         OJCFCore.setMajorVersion(packageFragment, majVersion);
         OJCFCore.setMinorVersion(packageFragment, minVersion);

      } catch (Exception e)
      {
         majorVersion = "1";
         minorVersion = "0";

      }

   }

   /**
    * Set package AID (Application Identifier)
    * 
    * @param packageFragment
    * @param packageAID
    * @return status indicator
    */
   public static IStatus setPackageAID(IPackageFragment packageFragment, String packageAID)
   {
      // The AID must pass validateAID first. On failure its ERROR status, holding the format
      // message, is returned and nothing is stored.
      IStatus status = validateAID(packageAID);
      if (status.getSeverity() != IStatus.OK)
         return status;

      try
      {
         IProject project = packageFragment.getJavaProject().getProject();
         Properties projectProps = loadProjectProperties(project);
         {
            IResource resource = packageFragment.getResource();
            // The AID goes onto the package folder first and then into .jcproject under the bare
            // package name. That key is the one getPackageAID and convertPackage read.
            resource.setPersistentProperty(RESOURCE_AID, packageAID);
         }
         projectProps.setProperty(packageFragment.getElementName(), packageAID);
         saveProjectProperties(project, projectProps);
         return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", "\"" + packageFragment.getElementName() + "\" package AID set successfully.", null);
      } catch (Exception e)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", e.getMessage(), e);
      }
   }

   /**
    * Get package AID (Application Identifier)
    * 
    * @param packageFragment
    * @return
    */
   public static IStatus getPackageAID(IPackageFragment packageFragment)
   {
      try
      {
         IProject project = packageFragment.getJavaProject().getProject();

         Properties projectProps = loadProjectProperties(project);
         // Only .jcproject is consulted here, not the persistent resource property.
         String packageAID = projectProps.getProperty(packageFragment.getElementName());

         if (packageAID == null || packageAID.equals(""))
         {
            return new Status(IStatus.WARNING, "com.sylario.ndk.ojcf.core", packageFragment.getElementName() + " has no Package AID.", null);
         }

         return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", packageAID, null);
      } catch (Exception e)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", e.getMessage(), e);
      }
   }

   /**
    * Remove package AID (Application Identifier)
    * 
    * @param packageFragment
    * @return
    */
   public static IStatus removePackageAID(IPackageFragment packageFragment)
   {
      try
      {
         IProject project = packageFragment.getJavaProject().getProject();

         Properties projectProps = loadProjectProperties(project);
         // Only an absent key gives the WARNING; an entry with an empty value is still removed and
         // saved.
         if (projectProps.getProperty(packageFragment.getElementName()) == null)
         {
            return new Status(IStatus.WARNING, "com.sylario.ndk.ojcf.core", packageFragment.getElementName() + " Package AID does not exist.", null);
         }

         projectProps.remove(packageFragment.getElementName());
         saveProjectProperties(project, projectProps);
         return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", "\"" + packageFragment.getElementName() + "\" package AID removed successfully.",
               null);
      } catch (Exception e)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", e.getMessage(), e);
      }
   }

   /**
    * Set AID (Application Identifier)
    * 
    * @param compilationUnit
    * @param appletAID
    * @return status indicator
    */
   public static IStatus setAppletAID(ICompilationUnit compilationUnit, String appletAID)
   {
      IStatus status = validateAID(appletAID);
      if (status.getSeverity() != IStatus.OK)
         return status;

      try
      {
         IProject project = compilationUnit.getJavaProject().getProject();

         Properties projectProps = loadProjectProperties(project);
         // The key is the fully qualified name of the unit's primary type, e.g. com.x.demo.Wallet,
         // so an AID follows the class name rather than the file path.
         IType type = compilationUnit.findPrimaryType();
         {
            IResource resource = compilationUnit.getResource();
            resource.setPersistentProperty(RESOURCE_AID, appletAID);
         }
         projectProps.setProperty(type.getFullyQualifiedName(), appletAID);
         saveProjectProperties(project, projectProps);
         return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", "\"" + type.getFullyQualifiedName() + "\" applet AID set successfully.", null);
      } catch (Exception e)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", e.getMessage(), e);
      }
   }

   /**
    * Get AID (Application Identifier)
    * 
    * @param compilationUnit
    * @return
    */
   public static IStatus getAppletAID(ICompilationUnit compilationUnit)
   {
      try
      {
         IProject project = compilationUnit.getJavaProject().getProject();

         Properties projectProps = loadProjectProperties(project);
         IType type = compilationUnit.findPrimaryType();
         // Looks up by the same fully qualified name setAppletAID used. A unit without a primary
         // type throws here, and the catch turns that into an ERROR status.
         String appletAID = projectProps.getProperty(type.getFullyQualifiedName());

         if (appletAID == null || appletAID.equals(""))
         {
            return new Status(IStatus.WARNING, "com.sylario.ndk.ojcf.core", compilationUnit.getElementName() + " has not Applet AID.", null);
         }

         return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", appletAID, null);
      } catch (Exception e)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", e.getMessage(), e);
      }
   }

   /**
    * Remove AID (Application Identifier)
    * 
    * @param compilationUnit
    * @return
    */
   public static IStatus removeAppletAID(ICompilationUnit compilationUnit)
   {
      try
      {
         IProject project = compilationUnit.getJavaProject().getProject();

         Properties projectProps = loadProjectProperties(project);
         IType type = compilationUnit.findPrimaryType();

         // As with packages, only a missing key gives the WARNING; the messages name the source
         // file, not the type.
         if (projectProps.getProperty(type.getFullyQualifiedName()) == null)
         {
            return new Status(IStatus.WARNING, "com.sylario.ndk.ojcf.core", compilationUnit.getElementName() + " has not Applet AID.", null);
         }

         projectProps.remove(type.getFullyQualifiedName());
         saveProjectProperties(project, projectProps);
         return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", "\"" + compilationUnit.getElementName() + "\" applet AID removed successfully.",
               null);
      } catch (Exception e)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", e.getMessage(), e);
      }
   }

   /**
    * Specify if an aid is valid
    * 
    * @param aid
    * @return boolean indicator
    */
   public static boolean isAIDValid(String aid)
   {
      // Accepts 5 to 16 space-separated tokens of one or two hex digits each. "A1 B2 C3 D4 E5"
      // passes, "A1B2C3D4E5" fails the space test, and "A1 B2 C3 D4" has only four tokens.
      if (aid == null || aid.equals(""))
         return false;
      // A leading space would give an empty first token, and split would silently drop trailing
      // empty tokens, so both cases are refused up front.
      if (aid.startsWith(" ") || aid.endsWith(" "))
         return false;
      if (aid.indexOf(' ') < 0)
         return false;
      String[] aidBytes = aid.split(" ");
      if (aidBytes.length < 5 || aidBytes.length > 16)
         return false;
      try
      {
         for (int i = 0; i < aidBytes.length; i++)
         {
            String hexStr = aidBytes[i];
            // Two spaces in a row yield an empty token, caught by this length test. A third digit
            // is refused even when the value would still fit a byte.
            if (hexStr.length() < 1 || hexStr.length() > 2)
               return false;
            // Non-hex text throws NumberFormatException, which the catch below turns into false.
            int decVal = Integer.parseInt(hexStr, 16);
            if (decVal > 255)
               return false;
         }
         return true;
      } catch (NumberFormatException e)
      {
      }
      return false;
   }

   /**
    * Shared error text for each format failure reported by validateAID.
    */
   public static final String aidFormatMessage = "AID must be 5 to 16 hexadecimal or octal numbers separated by spaces. Each of the numbers must be byte-length.";

   /**
    * Validate an aid
    * 
    * @param aid
    * @return status indicator
    */
   public static IStatus validateAID(String aid)
   {
      // Same rules as isAIDValid, returning a status instead of a boolean. One difference: a token
      // longer than two characters passes when its hex value is at most 255, e.g. "0A1".
      if (aid == null || aid.equals(""))
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", "AID must not be empty.", null);
      if (aid.startsWith(" ") || aid.endsWith(" "))
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", aidFormatMessage, null);
      if (aid.indexOf(' ') < 0)
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", aidFormatMessage, null);
      String[] aidBytes = aid.split(" ");
      if (aidBytes.length < 5 || aidBytes.length > 16)
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", aidFormatMessage, null);
      try
      {
         for (int i = 0; i < aidBytes.length; i++)
         {
            String hexStr = aidBytes[i];
            if (hexStr.length() < 1)
               return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", aidFormatMessage, null);
            int decVal = Integer.parseInt(hexStr, 16);
            if (decVal > 255)
               return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", aidFormatMessage, null);
         }
         return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", "AID is valid", null);
      } catch (NumberFormatException e)
      {
         // The parse failure is appended to the format message after an arrow.
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", aidFormatMessage + "-->" + e, null);
      }
   }

   /**
    * Format an unformatted aid
    * 
    * @param unformattedAID
    * @return the formatted aid
    */
   public static String formatAID(String unformattedAID)
   {
      // Splits an unbroken hex string into two-character groups joined by single spaces, e.g.
      // "A1B2C3D4E5" becomes "A1 B2 C3 D4 E5". The input needs an even, non-zero length: an odd
      // length makes charAt run past the end, and an empty one leaves nothing for deleteCharAt to
      // remove.
      StringBuffer result = new StringBuffer();
      for (int i = 0; i < unformattedAID.length(); i = i + 2)
      {
         result.append(unformattedAID.charAt(i));
         result.append(unformattedAID.charAt(i + 1));
         result.append(" ");
      }
      // Drops the space added after the last pair.
      result.deleteCharAt(result.length() - 1);
      return result.toString();
   }

   /**
    * Parse a formatted aid
    * 
    * @param aid
    * @return an array containing the byte values of the aid
    */
   public static int[] parseAID(String aid)
   {
      // Returns null for anything validateAID rejects. Otherwise each token becomes its byte
      // value, e.g. "A1 B2 C3 D4 E5" gives {161, 178, 195, 212, 229}.
      if (validateAID(aid).getSeverity() != IStatus.OK)
         return null;
      String[] aidBytes = aid.split(" ");
      int[] aidBytesArr = new int[aidBytes.length];
      try
      {
         for (int i = 0; i < aidBytes.length; i++)
         {
            String hexStr = aidBytes[i];
            int decVal = Integer.parseInt(hexStr, 16);
            aidBytesArr[i] = decVal;
         }
         return aidBytesArr;
      } catch (NumberFormatException e)
      {
      }
      return null;
   }

   /**
    * Delete .jcproject file
    * 
    * @param iProject
    * @throws CoreException
    */
   public static void deleteProjectProperties(IProject iProject) throws CoreException
   {
      System.out.println("deleteProjectProperties");
      IFile jcProjectProperties = iProject.getProject().getFile(File.separator + PROJECT_PROPERTIES_FILE_NAME);
      if (jcProjectProperties.exists())
      {
         // The true flag forces deletion even when the file is out of sync with the disk. The
         // refresh at depth zero then updates only the file's own state.
         jcProjectProperties.delete(true, null);
         jcProjectProperties.refreshLocal(IResource.DEPTH_ZERO, null);

      }
   }

   /**
    * Get java card applets of the workspace
    * 
    * @return array of the applet compilation units
    * @throws JavaModelException
    */
   public static ICompilationUnit[] getWorkspaceJCApplets() throws JavaModelException
   {
      // Walks every Java project, every package fragment and every compilation unit, keeping the
      // units isJavacardApplet accepts. Each test builds a type hierarchy. Binary fragments from
      // libraries have no compilation units and add nothing.
      ArrayList<ICompilationUnit> workspaceApplets = new ArrayList<ICompilationUnit>();
      IJavaModel javaModel = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
      IJavaProject[] javaProjects = javaModel.getJavaProjects();

      for (int i = 0; i < javaProjects.length; i++)
      {
         IPackageFragment[] packageFragments = javaProjects[i].getPackageFragments();

         for (int j = 0; j < packageFragments.length; j++)
         {
            ICompilationUnit[] compilationUnits = packageFragments[j].getCompilationUnits();

            for (int k = 0; k < compilationUnits.length; k++)
            {
               if (OJCFCore.isJavacardApplet(compilationUnits[k]))
               {
                  workspaceApplets.add(compilationUnits[k]);
               }
            }
         }
      }

      // The list is copied into an array of exact size, so a workspace without applets yields an
      // empty array, not null.
      ICompilationUnit[] workspaceAppletsArr = new ICompilationUnit[workspaceApplets.size()];
      workspaceApplets.toArray(workspaceAppletsArr);
      return workspaceAppletsArr;
   }

   /**
    * Get java card applets of a given package fragment
    * 
    * @param packageFragment
    * @return
    * @throws JavaModelException
    */
   public static ICompilationUnit[] getPackageFragmentJCApplets(IPackageFragment packageFragment) throws JavaModelException
   {

      ArrayList<ICompilationUnit> packageFragmentApplets = new ArrayList<ICompilationUnit>();
      // Only this one fragment's units are tested; nested packages are separate fragments and are
      // not included.
      ICompilationUnit[] compilationUnits = packageFragment.getCompilationUnits();

      for (int k = 0; k < compilationUnits.length; k++)
      {
         if (OJCFCore.isJavacardApplet(compilationUnits[k]))
         {
            packageFragmentApplets.add(compilationUnits[k]);
         }
      }

      ICompilationUnit[] packageFragmentAppletsArr = new ICompilationUnit[packageFragmentApplets.size()];
      packageFragmentApplets.toArray(packageFragmentAppletsArr);
      return packageFragmentAppletsArr;
   }

   /**
    * Get java card applets of a given project
    * 
    * @param project
    * @return
    * @throws JavaModelException
    */
   public static ICompilationUnit[] getProjectJCApplets(IJavaProject project) throws JavaModelException
   {
      ArrayList<ICompilationUnit> projectApplets = new ArrayList<ICompilationUnit>();
      // Covers all fragments of the project, including those of its libraries, which contribute no
      // compilation units.
      IPackageFragment[] packageFragments = project.getPackageFragments();

      for (int j = 0; j < packageFragments.length; j++)
      {
         ICompilationUnit[] compilationUnits = packageFragments[j].getCompilationUnits();

         for (int k = 0; k < compilationUnits.length; k++)
         {
            if (OJCFCore.isJavacardApplet(compilationUnits[k]))
            {
               projectApplets.add(compilationUnits[k]);
            }
         }
      }

      ICompilationUnit[] workspaceAppletsArr = new ICompilationUnit[projectApplets.size()];
      projectApplets.toArray(workspaceAppletsArr);
      return workspaceAppletsArr;
   }

   /**
    * Maps a selected Java element to the applets it covers. A project or package fragment root
    * gives every applet of the project, a package fragment gives its own applets, and a
    * compilation unit, type, field, method or initializer gives its enclosing unit if that unit is
    * an applet. Null comes back for a null or missing element, for any other element type, and for
    * a single unit that is no applet; the project and package cases can instead return an empty
    * array.
    */
   public static ICompilationUnit[] getJavaElementJCApplets(IJavaElement javaElement) throws JavaModelException
   {

      IMember member = javaElement == null ? null : javaElement.getAdapter(IMember.class);

      if (member != null)
         System.out.println("Is IMember");

      if ((javaElement != null) && javaElement.exists())
      {
         switch (javaElement.getElementType())
         {
         case IJavaElement.JAVA_PROJECT:
            IJavaProject javaProject = (IJavaProject) javaElement;
            return getProjectJCApplets(javaProject);
         case IJavaElement.PACKAGE_FRAGMENT_ROOT:
            IPackageFragmentRoot packageFragmentRoot = (IPackageFragmentRoot) javaElement;
            // A source folder is widened to its whole project, so applets in sibling source
            // folders are included too.
            return getProjectJCApplets(packageFragmentRoot.getJavaProject());
         case IJavaElement.PACKAGE_FRAGMENT:
            IPackageFragment packageFragment = (IPackageFragment) javaElement;
            return getPackageFragmentJCApplets(packageFragment);
         case IJavaElement.COMPILATION_UNIT:
            ICompilationUnit compilationUnit = (ICompilationUnit) javaElement;
            if (isJavacardApplet(compilationUnit))
            {
               return new ICompilationUnit[] { compilationUnit };
            }
            else
            {
               return null;
            }

         case IJavaElement.TYPE:
            IType type = (IType) javaElement;
            // A type from a class file has no compilation unit, so isJavacardApplet receives null,
            // returns false, and the result is null.
            ICompilationUnit typeCompilationUnit = type.getCompilationUnit();
            if (isJavacardApplet(typeCompilationUnit))
            {
               return new ICompilationUnit[] { typeCompilationUnit };
            }
            else
            {
               return null;
            }

         case IJavaElement.FIELD:
            IField field = (IField) javaElement;
            ICompilationUnit fieldCompilationUnit = field.getCompilationUnit();
            if (isJavacardApplet(fieldCompilationUnit))
            {
               return new ICompilationUnit[] { fieldCompilationUnit };
            }
            else
            {
               return null;
            }
         case IJavaElement.METHOD:
            IMethod method = (IMethod) javaElement;
            ICompilationUnit methodCompilationUnit = method.getCompilationUnit();
            if (isJavacardApplet(methodCompilationUnit))
            {
               return new ICompilationUnit[] { methodCompilationUnit };
            }
            else
            {
               return null;
            }
         case IJavaElement.INITIALIZER:
            IInitializer initializer = (IInitializer) javaElement;
            ICompilationUnit initializerCompilationUnit = initializer.getCompilationUnit();
            if (isJavacardApplet(initializerCompilationUnit))
            {
               return new ICompilationUnit[] { initializerCompilationUnit };
            }
            else
            {
               return null;
            }
         }
      }
      return null;
   }

   /**
    * Format method code
    * 
    * @param methodCode
    * @param javaProject
    * @return
    */
   public static IStatus formatMethodCode(String methodCode, IJavaProject javaProject)
   {
      try
      {
         // Formatter options come from the project, falling back to workspace settings where the
         // project sets none.
         CodeFormatter codeFormatter = ToolFactory.createCodeFormatter(javaProject.getOptions(true));
         // The text is treated as class body declarations, so it may hold one or more members
         // without an enclosing class. The whole range is formatted at indentation level 0 with LF
         // line endings.
         TextEdit textEdit = codeFormatter.format(CodeFormatter.K_CLASS_BODY_DECLARATIONS, methodCode, 0, methodCode.length(), 0, "\n");
         IDocument doc = new Document(methodCode);
         // When the formatter cannot parse the text it returns no edit, and calling apply on it
         // throws; that ends in the ERROR status. On success the formatted code travels in the OK
         // message.
         textEdit.apply(doc);
         return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", doc.get(), null);
      } catch (Exception e)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", e.getMessage(), e);
      }
   }

   /**
    * Format class code
    * 
    * @param classCode
    * @param javaProject
    * @return
    */
   public static IStatus formatClassCode(String classCode, IJavaProject javaProject)
   {
      try
      {
         CodeFormatter codeFormatter = ToolFactory.createCodeFormatter(javaProject.getOptions(true));
         // Same steps as formatMethodCode, but the text is parsed as a full compilation unit.
         TextEdit textEdit = codeFormatter.format(CodeFormatter.K_COMPILATION_UNIT, classCode, 0, classCode.length(), 0, "\n");
         IDocument doc = new Document(classCode);
         textEdit.apply(doc);
         return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", doc.get(), null);
      } catch (Exception e)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", e.getMessage(), e);
      }
   }

   /**
    * Return true if the given compilation unit is a javacard applet
    * 
    * @param compilationUnit
    * @return
    * @throws JavaModelException
    */
   public static boolean isJavacardApplet(ICompilationUnit compilationUnit) throws JavaModelException
   {
      if (compilationUnit == null)
         return false;
      if (!compilationUnit.exists())
         return false;
      // Only the primary type, the one named like the file, is tested.
      IType type = compilationUnit.findPrimaryType();
      if (type == null)
         return false;
      if (!type.isClass())
         return false;
      // Abstract classes never count as applets here.
      if (Flags.isAbstract(type.getFlags()))
         return false;
      // Builds a full type hierarchy and matches any ancestor class, not only the direct
      // superclass, by the fully qualified name javacard.framework.Applet.
      ITypeHierarchy typeHierarchy = type.newTypeHierarchy(null);
      IType[] superTypes = typeHierarchy.getAllSuperclasses(type);
      for (int i = 0; i < superTypes.length; i++)
      {
         if (superTypes[i].getFullyQualifiedName().equals("javacard.framework.Applet"))
            return true;
      }
      return false;
   }

   /**
    * Return true if the given compilation unit is shareable
    * 
    * @param compilationUnit
    * @return
    * @throws JavaModelException
    */
   public static boolean isShareable(ICompilationUnit compilationUnit) throws JavaModelException
   {
      if (compilationUnit == null)
         return false;
      if (!compilationUnit.exists())
         return false;
      IType type = compilationUnit.findPrimaryType();
      if (type == null)
         return false;
      ITypeHierarchy typeHierarchy = type.newTypeHierarchy(null);
      // All super interfaces anywhere up the hierarchy are matched, including those extended by an
      // interface, so classes and interfaces both qualify.
      IType[] superTypes = typeHierarchy.getAllSuperInterfaces(type);
      for (int i = 0; i < superTypes.length; i++)
      {
         if (superTypes[i].getFullyQualifiedName().equals("javacard.framework.Shareable"))
            return true;
      }
      return false;
   }

   /**
    * Return true if the given compilation unit is a shareable interface
    * 
    * @param compilationUnit
    * @return
    * @throws JavaModelException
    */
   public static boolean isShareableInterface(ICompilationUnit compilationUnit) throws JavaModelException
   {

      if (compilationUnit == null)
         return false;
      if (!compilationUnit.exists())
         return false;
      IType type = compilationUnit.findPrimaryType();
      if (type == null)
         return false;
      // Narrows isShareable to interfaces; the primary type is looked up again inside isShareable.
      if (!type.isInterface())
         return false;
      return isShareable(compilationUnit);
   }

   /**
    * Return true if the given compilation unit is a shareable class
    * 
    * @param compilationUnit
    * @return
    * @throws JavaModelException
    */
   public static boolean isShareableClass(ICompilationUnit compilationUnit) throws JavaModelException
   {

      if (compilationUnit == null)
         return false;
      if (!compilationUnit.exists())
         return false;
      IType type = compilationUnit.findPrimaryType();
      if (type == null)
         return false;
      // Narrows isShareable to classes, abstract or not.
      if (!type.isClass())
         return false;
      return isShareable(compilationUnit);
   }

   /**
    * Return true if the given compilation unit is a shareable abstarct class
    * 
    * @param compilationUnit
    * @return
    * @throws JavaModelException
    */
   public static boolean isShareableAbstractClass(ICompilationUnit compilationUnit) throws JavaModelException
   {

      if (compilationUnit == null)
         return false;
      if (!compilationUnit.exists())
         return false;
      IType type = compilationUnit.findPrimaryType();
      if (type == null)
         return false;
      if (!type.isClass())
         return false;
      // Only abstract classes pass, the opposite of the test in isJavacardApplet.
      if (!Flags.isAbstract(type.getFlags()))
         return false;
      return isShareable(compilationUnit);
   }

   /**
    * Return the count of shareable super types of th given compilation unit
    * 
    * @param compilationUnit
    * @return
    * @throws JavaModelException
    */
   public static int getCountOfSuperShareables(ICompilationUnit compilationUnit) throws JavaModelException
   {

      // A result of -1 marks a missing unit or one without a primary type, keeping it apart from a
      // real count of 0.
      if (compilationUnit == null)
         return -1;
      if (!compilationUnit.exists())
         return -1;
      IType type = compilationUnit.findPrimaryType();
      if (type == null)
         return -1;
      int countOfSuperShareables = 0;
      ITypeHierarchy typeHierarchy = type.newTypeHierarchy(null);
      // getSupertypes returns only the direct superclass and the direct interfaces, so
      // shareability further up counts only through these.
      IType[] superTypes = typeHierarchy.getSupertypes(type);
      for (int i = 0; i < superTypes.length; i++)
      {
         // Supertypes without source have no compilation unit and are skipped. So
         // javacard.framework.Shareable itself is not counted when it comes from a library, while
         // an interface in source that extends it is.
         if (superTypes[i].getCompilationUnit() != null)
         {
            if (isShareable(superTypes[i].getCompilationUnit()))
               countOfSuperShareables++;
         }
      }
      return countOfSuperShareables;
   }

   /**
    * Rewrites a spaced AID into colon-separated 0x tokens, e.g. "A1 B2 C3 D4 E5" becomes
    * "0xA1:0xB2:0xC3:0xD4:0xE5". This form goes into the converter arguments and the JCWDE config
    * file.
    */
   public static String convertAIDForOJCF(String aid)
   {
      String[] aidBytes = aid.split(" ");
      StringBuffer result = new StringBuffer();
      for (int i = 0; i < aidBytes.length; i++)
      {
         result.append("0x");
         result.append(aidBytes[i]);
         result.append(":");
      }
      // Removes the colon after the last token.
      result.deleteCharAt(result.length() - 1);
      return result.toString();
   }

   public static IProject getProject(ILaunchConfiguration configuration) throws CoreException
   {
      // Reads the project name stored in a Java launch configuration; an absent or blank name
      // gives null. The workspace returns a project handle even when no such project exists.
      String projectName = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null);
      if (projectName != null)
      {
         projectName = projectName.trim();
         if (projectName.length() > 0)
         {
            return ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);

         }
      }
      return null;

   }

   /**
    * Runs the converter on one package and returns the expected CAP file path in an OK status
    * message. The package AID and the AID of every applet in the package must be set; the first
    * missing one is returned as its WARNING status, and the converter never runs.
    */
   public static IStatus convertPackage(CardProfile cardProfile, IPackageFragment packageFragment,
         String[] options)
   {
      try
      {

         IJavaProject javaProject = packageFragment.getJavaProject();
         IProject project = javaProject.getProject();
         String packageAID = null;
         Map<String, String> appletAIDs = new Hashtable<String, String>();
         IStatus status = OJCFCore.getPackageAID(packageFragment);

         if (status.getSeverity() == IStatus.OK)
         {
            // The stored AID is rewritten to the 0x:-separated form before it goes into the
            // converter arguments.
            packageAID = OJCFCore.convertAIDForOJCF(status.getMessage());
            ICompilationUnit[] comUnits = packageFragment.getCompilationUnits();
            for (int i = 0; i < comUnits.length; i++)
            {
               if (OJCFCore.isJavacardApplet(comUnits[i]))
               {
                  status = OJCFCore.getAppletAID(comUnits[i]);
                  if (status.getSeverity() == IStatus.OK)
                  {
                     IType type = comUnits[i].findPrimaryType();
                     // Applet AIDs are keyed by fully qualified class name for ArgumentsPreparer.
                     appletAIDs.put(type.getFullyQualifiedName(), OJCFCore.convertAIDForOJCF(status.getMessage()));
                  }
                  else
                  {
                     return status;
                  }
               }
            }
         }
         else
         {
            return status;
         }

         IJavaElement element = packageFragment;
         while (element.getParent() != null && element.getElementType() != IJavaElement.PACKAGE_FRAGMENT_ROOT)
         {
            element = element.getParent();
         }

         // The output location is a workspace-relative path such as /proj/bin. Its project-relative
         // part appended to the project location gives the absolute folder of the compiled classes,
         // also for a project stored outside the workspace folder.
         String root = javaProject.getProject().getLocation()
               .append(javaProject.getOutputLocation().removeFirstSegments(1))
               .toFile().getAbsolutePath();

         // The project's default runtime classpath, as resolved by JDT, heads the export path; the
         // profile's own export path entries follow it.
         String[] projectExportPath = JavaRuntime.computeDefaultRuntimeClassPath(javaProject);

         CardProfileManager cardProfileManager = getCardProfileManager(true);

         // The output folder and the extra export path come from the profile named in the project
         // settings, looked up again here. The cardProfile argument only goes to the launcher, so
         // the two can differ. An unknown ID makes the lookup throw, which ends in the ERROR
         // status.
         String profileID = OJCFCore.getProfileID(javaProject).getMessage();
         CardProfile tempCardProfile = cardProfileManager.getCardProfile(profileID);

         // Converter output goes under <project location>/deployed/<profile name>.
         String outputRoot = project.getLocation() + File.separator + JAVACARD_DEPLOYED_NAME
               + File.separator
               + tempCardProfile.getName();

         ArrayList<String> optionalExportPath = tempCardProfile.getExportpath();

         ArrayList<String> exportPath = new ArrayList<String>();
         for (int i = 0; i < projectExportPath.length; i++)
         {
            exportPath.add(projectExportPath[i]);
         }

         for (String path : optionalExportPath)
         {
            exportPath.add(path);
         }

         // Versions are read before the optional increment below. This conversion therefore uses
         // the stored values, and the incremented ones apply to the next conversion.
         String majorVersion = OJCFCore.getMajorVersion(packageFragment).getMessage();
         String minorVersion = OJCFCore.getMinorVersion(packageFragment).getMessage();

         try
         {
            // Parsing here only checks that both values are numeric; if either is not, 1 and 0 are
            // passed to the converter instead.
            int minVersion = Integer.parseInt(minorVersion);
            int majVersion = Integer.parseInt(majorVersion);

         } catch (Exception e)
         {
            majorVersion = "1";
            minorVersion = "0";

         }

         // should increment package version
         JCProperty projectProperty = new JCProperty(project);
         if (projectProperty.isPACKAGE_VERSION_AUTOMATIQUE_INCREMENTATION())
         {
            OJCFCore.incrementPackageVersion(packageFragment);
         }

         String arguments = ArgumentsPreparer.prepareConverterArguments(root, outputRoot,
               exportPath.toArray(new String[0]),
               packageFragment.getElementName(), packageAID, appletAIDs,
               majorVersion,
               minorVersion,
               options);

         status = JCToolLauncher.getLauncher(4).launch(
               cardProfile, arguments,
               "Generate CAP (" + packageFragment.getElementName() + ")", true,
               3);

         // A non-OK status from the converter run is passed straight back, and no CAP path is
         // computed.
         if (status.getSeverity() != IStatus.OK)
            return status;

         // The CAP path is built from the package name: for com.x.demo it is <output
         // root>/com/x/demo/javacard/demo.cap. The path is computed, not checked for existence.
         String lastSegmentName = packageFragment.getElementName();
         if (lastSegmentName.indexOf('.') > -1)
         {
            lastSegmentName = lastSegmentName.substring(lastSegmentName.lastIndexOf('.') + 1);
         }

         String capFileLocation = outputRoot + File.separator
               + packageFragment.getElementName().replace('.', File.separatorChar)
               + File.separator
               + "javacard"
               + File.separator
               + lastSegmentName
               + ".cap";

         return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", capFileLocation, null);
      } catch (Exception e)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", e.getMessage(), e);
      }
   }

   public static IStatus runCapdump(CardProfile cardProfile, String capFileLocation)
   {
      try
      {
         // The File serves only to put the file name into the launch title; the launcher's status
         // is returned unchanged.
         File capFile = new File(capFileLocation);

         String arguments = ArgumentsPreparer.prepareCapdumpArguments(capFileLocation);
         return JCToolLauncher.getLauncher(2).launch(
               cardProfile, arguments,
               "Run Cap Dump (" + capFile.getName() + ")", false,
               3);
      } catch (Exception ex)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", ex.getMessage(), ex);
      }
   }

   public static IStatus generateCAP(CardProfile cardProfile, String jcaFileLocation, String[] options)
   {
      // Derives the output path by replacing a trailing .jca with .cap in the same folder, e.g.
      // /w/p/app.jca gives /w/p/app.cap; a name without .jca just gets .cap appended.
      File jcaFile = new File(jcaFileLocation);
      String jcaFileName = jcaFile.getName();

      if (jcaFileName.endsWith(".jca"))
      {
         jcaFileName = jcaFileName.substring(0, jcaFileName.lastIndexOf(".jca"));
      }

      String capFileLocation = jcaFile.getParent() + File.separator + jcaFileName + ".cap";
      return generateCAP(cardProfile, jcaFileLocation, capFileLocation, options);
   }

   public static IStatus generateCAP(CardProfile cardProfile, String jcaFileLocation,
         String outputFileLocation, String[] options)
   {
      try
      {
         // On success the OK message carries the output path, which deployJCA then hands to
         // generateScript.
         String arguments = ArgumentsPreparer.prepareCapgenArguments(jcaFileLocation,
               outputFileLocation,
               options);

         File file = new File(jcaFileLocation);

         IStatus status = JCToolLauncher.getLauncher(3).launch(
               cardProfile, arguments,
               "Generate CAP (" + file.getName() + ")", true,
               3);
         if (status.getSeverity() != IStatus.OK)
         {
            return status;
         }

         return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", outputFileLocation, null);
      } catch (Exception ex)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", ex.getMessage(), ex);
      }
   }

   public static IStatus verifyCAP(CardProfile cardProfile, String[] exportFiles,
         String capFileLocation, String[] options)
   {
      try
      {
         // Export files, the CAP path and the options go into one argument string; the launcher's
         // status, OK or not, is returned unchanged.
         String arguments = ArgumentsPreparer.prepareVerifycapArguments(exportFiles,
               capFileLocation,
               options);

         File file = new File(capFileLocation);

         return JCToolLauncher.getLauncher(8).launch(
               cardProfile, arguments,
               "Verify CAP (" + file.getName() + ")", false,
               3);

      } catch (Exception ex)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", ex.getMessage(), ex);
      }
   }

   public static IStatus verifyEXP(CardProfile cardProfile,
         String expFileLocation, String[] options)
   {
      try
      {
         // Same shape as verifyCAP, with a single export file and no CAP.
         String arguments = ArgumentsPreparer.prepareVerifyexpArguments(
               expFileLocation,
               options);

         File file = new File(expFileLocation);

         return JCToolLauncher.getLauncher(9).launch(
               cardProfile, arguments,
               "Verify EXP (" + file.getName() + ")", false,
               3);

      } catch (Exception ex)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", ex.getMessage(), ex);
      }
   }
   
   
   private static String powerupScript()
   {
      // Opening command of each generated script.
      return "powerup;\n";
   }

   private static String powerdownScript()
   {
      // Closing command of each generated script.
      return "powerdown;\n";
   }

   private static String installerScript()
   {
      // Fixed command written after powerup in the download and create scripts; the select-applet
      // script leaves it out.
      StringBuffer script = new StringBuffer();
      script.append("// Select the installer applet\n");
      script.append("0x00 0xA4 0x04 0x00 0x09 0xa0 0x00 0x00 0x00 0x62 0x03 0x01 0x08 0x01 0x7F;\n");
      return script.toString();
   }

   private static String createAppletScript(String appletName, String appletAID)
   {
      // Builds one command line from a spaced AID. The length field lc counts the AID-length byte,
      // the AID bytes and the trailing 0x00, so the 5-byte AID "A1 B2 C3 D4 E5" gives lc 7 and the
      // line "0x80 0xB8 0x00 0x00 0x7 0x5 0xA1 0xB2 0xC3 0xD4 0xE5 0x00 0x7F;".
      String[] appletAIDArr = appletAID.split(" ");

      int aidLength = appletAIDArr.length;
      int lc = aidLength + 2;

      StringBuffer createAppletAPDUCommand = new StringBuffer();
      createAppletAPDUCommand.append("// create " + appletName + " applet\n");
      createAppletAPDUCommand.append("0x80 0xB8 0x00 0x00 ");
      // toHexString adds no padding, so values below 16 appear as a single digit, such as 0x7; a
      // 16-byte AID gives lc 0x12 and length 0x10.
      createAppletAPDUCommand.append("0x" + Integer.toHexString(lc) + " ");
      createAppletAPDUCommand.append("0x" + Integer.toHexString(aidLength) + " ");

      StringBuffer appletAIDsb = new StringBuffer();
      for (int i = 0; i < appletAIDArr.length; i++)
      {
         // Tokens are copied as written, so the AID's letter case carries into the script.
         appletAIDsb.append("0x" + appletAIDArr[i]);
         if (i < appletAIDArr.length - 1)
         {
            appletAIDsb.append(" ");
         }
      }
      createAppletAPDUCommand.append(appletAIDsb.toString() + " ");

      createAppletAPDUCommand.append("0x00 ");

      createAppletAPDUCommand.append("0x7F;\n");
      return createAppletAPDUCommand.toString();
   }

   private static String selectAppletScript(String appletName, String appletAID)
   {
      // Here lc is just the AID length, since no other data bytes follow the AID. "A1 B2 C3 D4 E5"
      // gives "0x00 0xA4 0x04 0x00 0x5 0xA1 0xB2 0xC3 0xD4 0xE5 0x7F;".
      String[] appletAIDArr = appletAID.split(" ");

      int aidLength = appletAIDArr.length;
      int lc = aidLength;

      StringBuffer createAppletAPDUCommand = new StringBuffer();
      createAppletAPDUCommand.append("// select " + appletName + " applet\n");
      createAppletAPDUCommand.append("0x00 0xA4 0x04 0x00 ");
      createAppletAPDUCommand.append("0x" + Integer.toHexString(lc) + " ");

      StringBuffer appletAIDsb = new StringBuffer();
      for (int i = 0; i < appletAIDArr.length; i++)
      {
         appletAIDsb.append("0x" + appletAIDArr[i]);
         if (i < appletAIDArr.length - 1)
         {
            appletAIDsb.append(" ");
         }
      }
      createAppletAPDUCommand.append(appletAIDsb.toString() + " ");

      createAppletAPDUCommand.append("0x7F;\n");
      return createAppletAPDUCommand.toString();
   }

   private static String convertToString(File scriptFile) throws IOException
   {
      // Reads line by line in the platform charset, so every line ends in \n whatever its original
      // ending was, including a last line that had none.
      StringBuffer script = new StringBuffer();
      BufferedReader bufferedReader = new BufferedReader(new FileReader(scriptFile));
      for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine())
      {
         script.append(line + "\n");
      }
      bufferedReader.close();
      return script.toString();
   }

   private static File convertToFile(String script, String outputFileLocation) throws IOException
   {
      // Any existing file is replaced; PrintWriter writes the script in the platform charset.
      File outputFile = new File(outputFileLocation);
      if (outputFile.exists())
         outputFile.delete();
      // The folders above the script, such as deployed/Scripts, are created when missing.
      outputFile.getParentFile().mkdirs();
      outputFile.createNewFile();
      PrintWriter pw = new PrintWriter(outputFile);
      pw.write(script);
      pw.flush();
      pw.close();
      return outputFile;
   }

   /**
    * Runs the script generator on a CAP into a temporary file, then wraps that output into the
    * final script at outputFileLocation, whose path is returned in the OK message.
    */
   public static IStatus generateScript(CardProfile cardProfile, String capFileLocation,
         String outputFileLocation, String[] options)
   {
      try
      {
         File capFile = new File(capFileLocation);

         // The temporary file lives in the resources plug-in state folder and is deleted before
         // the run, so an earlier run's output is never picked up.
         String tempFileLocation = ResourcesPlugin.getPlugin().getStateLocation().toFile().getAbsolutePath()
               + File.separator + "temp.script";
         File tempFile = new File(tempFileLocation);
         if (tempFile.exists())
            tempFile.delete();

         String arguments = ArgumentsPreparer.prepareScriptgenArguments(capFileLocation,
               tempFileLocation,
               options);
         IStatus status = JCToolLauncher.getLauncher(7).launch(
               cardProfile, arguments,
               "Generate Script (" + capFile.getName() + ")", true,
               3);

         if (status.getSeverity() != IStatus.OK)
            return status;

         // wrap the generated script between powerup, installer selection and powerdown
         StringBuffer apduScript = new StringBuffer();
         apduScript.append(powerupScript());
         apduScript.append(installerScript());
         // If an OK run leaves no temporary file, the reader throws here, which ends as the ERROR
         // status.
         apduScript.append(convertToString(tempFile));
         apduScript.append(powerdownScript());
         
         convertToFile(apduScript.toString(), outputFileLocation);
         
         // Cleanup happens only on success; after an early return or exception the temporary file
         // stays until the next run deletes it.
         if(tempFile.exists())
         {
            tempFile.delete();
         }

         return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", outputFileLocation, null);
      } catch (Exception ex)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", ex.getMessage(), ex);
      }
   }

   public static IStatus generateScript(CardProfile cardProfile, String capFileLocation,
         String[] options)
   {
      // The CAP path is mapped to a workspace file to find its project, so the CAP must lie inside
      // a workspace project. The script then goes to
      // <project>/deployed/Scripts/cap-download.script, replacing any earlier one.
      IFile capFile =  OJCFCore.getIFile( new File( capFileLocation ).getPath() );
      String apduScriptFileLocation = capFile.getProject().getLocation()
            + File.separator + OJCFCore.JAVACARD_DEPLOYED_NAME
            + File.separator + "Scripts"
            + File.separator + "cap-download.script";

      return generateScript( cardProfile, capFileLocation, apduScriptFileLocation, options );
   }



   public static IFile getIFile(String path)
   {
      // Returns null when the OS path lies outside every workspace project location.
      IPath location = Path.fromOSString(path);
      return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(location);
   }

   public static IFile createFileHandle(IPath filePath)
   {
      // Only a handle is returned; the file need not exist.
      return ResourcesPlugin.getWorkspace().getRoot().getFile(filePath);
   }

   public static boolean isFileExists(String path)
   {
      // Checks the local file system directly, outside the workspace model.
      return Path.fromOSString(path).toFile().exists();
   }

   public static IStatus generateCreateAppletScript(ICompilationUnit compilationUnit)
   {
      try
      {
         // A missing applet AID stops here with its WARNING status, and no file is written.
         IStatus status = OJCFCore.getAppletAID(compilationUnit);
         if (status.getSeverity() != IStatus.OK)
         {
            return status;
         }
         else
         {
            String appletAID = status.getMessage();
            String scriptDirectory = compilationUnit.getJavaProject().getProject().getLocation()
                  + File.separator + OJCFCore.JAVACARD_DEPLOYED_NAME
                  + File.separator + "Scripts";
            File scriptDirectoryFile = new File(scriptDirectory);
            if (!scriptDirectoryFile.exists())
               scriptDirectoryFile.mkdirs();
            String appletName = compilationUnit.getElementName();
            // The .java suffix is cut so the name serves both in the script comment and in the
            // file name, e.g. Wallet.java gives create-Wallet.script.
            if (appletName.endsWith(".java"))
                appletName = appletName.substring(0, appletName.indexOf(".java"));
            StringBuffer apduScript = new StringBuffer();
            apduScript.append( powerupScript());
            apduScript.append(installerScript());
            // The create command follows the installer command, between powerup and powerdown.
            apduScript.append(createAppletScript(appletName, appletAID));
            apduScript.append( powerdownScript());
            
            String outputFileLocation = scriptDirectory + File.separator + "create-" + appletName + ".script";
            convertToFile(apduScript.toString(), outputFileLocation);
            
            return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", outputFileLocation, null);
         }

      } catch (Exception ex)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", ex.getMessage(), ex);
      }
   }

   public static IStatus generateSelectAppletScript(ICompilationUnit compilationUnit)
   {
      try
      {
         // Same steps as generateCreateAppletScript, writing select-<name>.script instead.
         IStatus status = OJCFCore.getAppletAID(compilationUnit);
         if (status.getSeverity() != IStatus.OK)
         {
            return status;
         }
         else
         {
            String appletAID = status.getMessage();
            String scriptDirectory = compilationUnit.getJavaProject().getProject().getLocation()
                  + File.separator + OJCFCore.JAVACARD_DEPLOYED_NAME
                  + File.separator + "Scripts";
            File scriptDirectoryFile = new File(scriptDirectory);
            if (!scriptDirectoryFile.exists())
               scriptDirectoryFile.mkdirs();
            String appletName = compilationUnit.getElementName();
            if (appletName.endsWith(".java"))
                appletName = appletName.substring(0, appletName.indexOf(".java"));
            StringBuffer apduScript = new StringBuffer();
            apduScript.append( powerupScript());
            // Only the select command sits between powerup and powerdown; the installer command is
            // not written.
            apduScript.append(selectAppletScript(appletName, appletAID));
            apduScript.append( powerdownScript());
            
            String outputFileLocation = scriptDirectory + File.separator + "select-" + appletName + ".script";
            convertToFile(apduScript.toString(), outputFileLocation);
            return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", outputFileLocation, null);
         }
      } catch (Exception ex)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", ex.getMessage(), ex);
      }
   }

   /**
    * Produces every script for a package without running any: the CAP from convertPackage, its
    * download script, then a create and a select script for each applet in the order
    * getCompilationUnits lists them. The collected paths come back as the list's toString in the
    * OK message, e.g. "[.../demo.cap, .../cap-download.script, .../create-Wallet.script,
    * .../select-Wallet.script]". The first failure is returned instead, and files already written
    * stay on disk.
    */
   public static IStatus generateScript( CardProfile cardProfile, IPackageFragment packageFragment,
         String [] converterOptions, String [] scriptgenOptions )
   {
      ArrayList< String > fileCreatedList = new ArrayList< String >();
      IStatus status = OJCFCore.convertPackage(cardProfile, packageFragment, converterOptions);
      if ( status.getSeverity() != IStatus.OK )
      {
         return status;
      }
      else
      {
         fileCreatedList.add( status.getMessage() );
         // The overload without an output path places the download script in the Scripts folder of
         // the CAP's project.
         status = OJCFCore.generateScript(cardProfile, status.getMessage(), scriptgenOptions);
         if ( status.getSeverity() != IStatus.OK )
            return status;
         else
         {
            fileCreatedList.add( status.getMessage() );
            try
            {
               ICompilationUnit[] comUnits = packageFragment.getCompilationUnits();
               for (int i = 0; i < comUnits.length; i++)
               {
                  if (OJCFCore.isJavacardApplet(comUnits[i]))
                  {
                     status = OJCFCore.generateCreateAppletScript(comUnits[i]);
                     if (status.getSeverity() != IStatus.OK)
                     {
                        return status;
                     }
                     else
                     {
                        fileCreatedList.add( status.getMessage() );
                        status = OJCFCore.generateSelectAppletScript(comUnits[i]);
                        if (status.getSeverity() != IStatus.OK)
                        {
                           return status;
                        }
                        else
                        {
                           fileCreatedList.add( status.getMessage() );
                        }
                     }
                  }
               }
            } catch (Exception ex)
            {
               return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", ex.getMessage(), ex);
            }
         }
      }
      return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", fileCreatedList.toString(), null);
   }

   public static IStatus deployCAP(CardProfile cardProfile, String capFileLocation,
         String [] scriptgenOptions, String [] apdutoolOptions)
   {
      try
      {
         // Generates the download script for an existing CAP and runs it; the script path passes
         // between the steps through the status message.
         IStatus status = OJCFCore.generateScript(cardProfile, capFileLocation, scriptgenOptions);
         if ( status.getSeverity() != IStatus.OK )
         {
            return status;
         }
         else
         {
            return OJCFCore.runScript(cardProfile, status.getMessage(), apdutoolOptions);
         }
      } catch (Exception ex)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", ex.getMessage(), ex);
      }
   }

   public static IStatus deployPackage( CardProfile cardProfile, IPackageFragment packageFragment,
         String [] converterOptions, String [] scriptgenOptions, String [] apdutoolOptions)
   {
      // Full chain from source package to card: convert, generate the script, run it. The first
      // non-OK status is returned as is.
      IStatus status = OJCFCore.convertPackage(cardProfile, packageFragment, converterOptions);
      if ( status.getSeverity() != IStatus.OK )
         return status;
      else
      {
         status = OJCFCore.generateScript(cardProfile, status.getMessage(), scriptgenOptions);
         if ( status.getSeverity() != IStatus.OK )
         {
            return status;
         }
         else
         {
            return OJCFCore.runScript(cardProfile, status.getMessage(), apdutoolOptions);
         }
      }
   }

   public static IStatus deployJCA( CardProfile cardProfile, String jcaFileLocation,
         String [] converterOptions, String [] scriptgenOptions, String [] apdutoolOptions)
   {
      // Same chain as deployPackage, but starting from a .jca file; the CAP is written beside it,
      // and converterOptions go to the CAP generator.
      IStatus status = OJCFCore.generateCAP(cardProfile, jcaFileLocation, converterOptions);
      if ( status.getSeverity() != IStatus.OK )
         return status;
      else
      {
         status = OJCFCore.generateScript(cardProfile, status.getMessage(), scriptgenOptions);
         if ( status.getSeverity() != IStatus.OK )
         {
            return status;
         }
         else
         {
            return OJCFCore.runScript(cardProfile, status.getMessage(), apdutoolOptions);
         }
      }
   }

   /**
    * Start CREF
    * 
    * @param cardProfile
    * @param outputFileLocation
    * @param options
    * @return
    */
   public static IStatus startCREF(CardProfile cardProfile, String outputFileLocation, String[] options)
   {
      // A non-empty output location only adds its file name to the launch title, e.g. "CREF
      // [state.bin]"; the arguments are built from the location either way, even when it is null
      // or empty.
      if (outputFileLocation != null && !outputFileLocation.equals(""))
      {
         File file = new File(outputFileLocation);
         return CREFLauncher
               .getLauncher().launch(
                     cardProfile,
                     ArgumentsPreparer.prepareCREFArguments(outputFileLocation, options),
                     "CREF [" + file.getName() + "]",
                     2);
      }
      else
      {
         return CREFLauncher
               .getLauncher()
               .launch(
                     cardProfile,
                     ArgumentsPreparer.prepareCREFArguments(outputFileLocation, options), "CREF",
                     2);
      }
   }

   /**
    * Start JCWDE
    * 
    * @param cardProfile
    * @param jcApplets
    * @param options
    * @param inDebugMode
    * @return
    */
   public static IStatus startJCWDE(CardProfile cardProfile, ICompilationUnit[] jcApplets, String[] options, boolean inDebugMode)
   {

      try
      {
         // The config file is rebuilt in the resources plug-in state folder on each call: a fixed
         // first entry, then one line per applet with its class name and AID in 0x: form, e.g.
         // com.x.demo.Wallet 0xA1:0xB2:0xC3:0xD4:0xE5.
         String configFileLocation = ResourcesPlugin.getPlugin().getStateLocation().toFile().getAbsolutePath()
               + File.separator + "jcwde.config";
         File configFile = new File(configFileLocation);
         if (configFile.exists())
            configFile.delete();
         configFile.createNewFile();
         PrintWriter pw = new PrintWriter(configFile);
         pw.println("com.sun.javacard.installer.InstallerApplet 0xa0:0x0:0x0:0x0:0x62:0x3:0x1:0x8:0x1");

         // Collect required projects
         TreeMap<String, IJavaProject> classpathProjectsMap = new TreeMap<String, IJavaProject>();
         for (int i = 0; i < jcApplets.length; i++)
         {
            // add applets
            IStatus status = OJCFCore.getAppletAID(jcApplets[i]);
            // An applet without an AID stops the whole launch with its WARNING status.
            if (status.getSeverity() == IStatus.OK)
            {
               String appletAID = status.getMessage();
               String appletFullyQualifiedName = jcApplets[i].findPrimaryType().getFullyQualifiedName();
               pw.println(appletFullyQualifiedName + " " + OJCFCore.convertAIDForOJCF(appletAID));
            }
            else
            {
               return status;
            }

            // Projects are keyed by name in a TreeMap, so each is listed once and the array below
            // comes out sorted by name.
            classpathProjectsMap.put(jcApplets[i].getJavaProject().getElementName(), jcApplets[i].getJavaProject());

            // Collect required projects
            String[] projectNames = jcApplets[i].getJavaProject().getRequiredProjectNames();
            // Only directly required projects are added, each resolved by name in the workspace.
            for (int j = 0; j < projectNames.length; j++)
            {
               IJavaProject javaProject = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot().getProject(projectNames[j]));
               classpathProjectsMap.put(javaProject.getElementName(), javaProject);
            }

         }
         pw.close();

         Collection<IJavaProject> values = classpathProjectsMap.values();
         IJavaProject[] classpathProjects = new IJavaProject[values.size()];
         values.toArray(classpathProjects);

         // The profile is handed on only when exactly one project was collected; with several, or
         // with no applets at all, null goes to the launcher.
         if (classpathProjects.length == 1)
         {
            return launchJCWDE(cardProfile, configFileLocation, classpathProjects, options, inDebugMode);
         }
         else
         {
            return launchJCWDE(null, configFileLocation, classpathProjects, options, inDebugMode);
         }
      } catch (Exception ex)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", ex.getMessage(), ex);
      }
   }

   private static IStatus launchJCWDE(
         CardProfile cardProfile,
         String configFileLocation,
         IJavaProject[] classpathProjects,
         String[] options,
         boolean inDebugMode)
   {
      // Debug mode uses the same launcher and arguments with one extra trailing argument.
      return inDebugMode ? JCToolLauncher.getLauncher(6, classpathProjects).launch(
            cardProfile,
            ArgumentsPreparer.prepareJCWDEArguments(configFileLocation, options),
            "JCWDE",
            2, 2)
            : JCToolLauncher.getLauncher(6, classpathProjects).launch(
                  cardProfile,
                  ArgumentsPreparer.prepareJCWDEArguments(configFileLocation, options),
                  "JCWDE",
                  2);
      
   }

   /**
    * 
    * @param cardProfile
    * @param scriptFileLocation
    * @param options
    * @return
    */
   public static IStatus runScript(CardProfile cardProfile, String scriptFileLocation,
         String[] options)
   {
      try
      {
         // The File serves only for the launch title. An empty string is passed as the second
         // argument to prepareAPDUToolArguments, and the launcher's status is returned unchanged.
         File scriptFile = new File(scriptFileLocation);

         String arguments = ArgumentsPreparer.prepareAPDUToolArguments(scriptFileLocation, "",
               options);
         return JCToolLauncher.getLauncher(1).launch(
               cardProfile, arguments,
               "Run Script (" + scriptFile.getName() + ")", false,
               2);
      } catch (Exception ex)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", ex.getMessage(), ex);
      }
   }

   public static Collection<File> searchFile(String rootDirectory, String[] extensions)
         throws IOException
   {
      File root = new File(rootDirectory);
      // Extensions are given without the dot, and subfolders are searched. A path that is no
      // folder, such as a jar of the classpath, holds no files to find.
      if (!root.isDirectory())
         return new ArrayList<File>();
      return FileUtils.listFiles(root, extensions, true);
   }

   public static Collection<File> searchFile(String rootDirectory, String[] extensions,
         boolean recursive) throws IOException
   {
      // Unlike the overload above, a root that is no directory is handed straight to
      // FileUtils.listFiles, and the caller chooses whether subfolders are searched.
      File root = new File(rootDirectory);
      return FileUtils.listFiles(root, extensions, recursive);
   }

   public static String getRelativePath(String baseLocation, String fileLocation)
   {
      IPath basePath = Path.fromOSString(baseLocation);
      IPath filePath = Path.fromOSString(fileLocation);
      // IPath renders the relative path with '/' separators, e.g. base /w/p and file
      // /w/p/bin/A.class give bin/A.class.
      String s = filePath.makeRelativeTo(basePath).toString();
      // A file equal to its base gives an empty path, which is replaced by a single backslash.
      if (s != null && s.isEmpty())
         s = "\\";
      return s;
   }

   public static ArrayList<String> getPackagesFromClasspath(String[] classpath) throws IOException
   {
      // Collects distinct package names, in first-seen order, from the folder and archive entries
      // of a classpath; entries that do not exist and other kinds of files are skipped.
      ArrayList<String> classpathPackages = new ArrayList<String>();
      String[] extensions =
      {
      "class"
      };
      for (int i = 0; i < classpath.length; i++)
      {
         // Lower case only for the extension tests: the path itself keeps its case.
         String classpathEntry = classpath[i].toLowerCase();
         File path = new File(classpath[i]);
         if (path.exists())
         {
            if (path.isDirectory())
            {
               String rootDirectoryPath = path.getAbsolutePath();
               Collection<File> classFiles = OJCFCore.searchFile(path.getAbsolutePath(), extensions);
               Iterator<File> iterator = classFiles.iterator();
               while (iterator.hasNext())
               {
                  File file = iterator.next();
                  String filePath = file.getAbsolutePath();
                  // Example: root /cp and file /cp/com/x/A.class give "com/x", then "com.x".
                  String packageName = filePath.substring(rootDirectoryPath.length() + 1, filePath.lastIndexOf(File.separator));
                  packageName = packageName.replace(File.separatorChar, '.');
                  if (!classpathPackages.contains(packageName))
                     classpathPackages.add(packageName);
               }
            }
            else
            {
               // Archives are recognized by a .jar or .zip suffix in any letter case.
               if (classpathEntry.endsWith(".jar") | classpathEntry.endsWith(".zip"))
               {
                  ZipFile zf = new ZipFile(path);
                  Enumeration<? extends ZipEntry> e = zf.entries();
                  while (e.hasMoreElements())
                  {
                     ZipEntry ze = e.nextElement();
                     if (!ze.isDirectory())
                     {
                        // Entry names are lowercased, so packages from archives come out in lower
                        // case, e.g. Com/X/A.class gives com.x.
                        String name = ze.getName().toLowerCase().trim();
                        if (name.endsWith(".class"))
                        {
                           // Archive entry names use '/' whatever the platform, so no separator
                           // conversion is needed here.
                           String packageName = name.substring(0, name.lastIndexOf('/'));
                           packageName = packageName.replace('/', '.');

                           if (!classpathPackages.contains(packageName))
                              classpathPackages.add(packageName);
                        }
                     }
                  }
                  zf.close();
               }
            }
         }
      }
      return classpathPackages;
   }

   /**
    * Reads the package name from every .exp file under the export path entries, using the
    * profile's Java Card tools class loader, and returns each name once in dotted form; without a
    * loader the list is empty.
    */
   public static ArrayList<String> getPackagesFromExportpath(CardProfile cardProfile, String[] exportpath) throws Exception
   {
      ArrayList<String> exportpathPackages = new ArrayList<String>();
      URLClassLoader classLoader = cardProfile.getJavaCardToolsClassLoader();
      if (classLoader != null)
      {

         // The export file class is loaded by name from the profile's class loader and driven by
         // reflection; one instance is created and reused for every file.
         Class<?> expFileClass = classLoader.loadClass("com.sun.javacard.exportfile.EfExportFile");
         Object expFileInstance = expFileClass.newInstance();
         Method parseMethod = expFileClass.getMethod("parse", new Class[]
         {
         DataInputStream.class
         });
         Method resolveMethod = expFileClass.getMethod("resolve");
         Method getPackageNameMethod = expFileClass.getMethod("getPackageName");

         String[] extensions =
         {
         "exp"
         };
         Collection<File> expFiles = new ArrayList<File>();
         for (int i = 0; i < exportpath.length; i++)
         {
            expFiles.addAll(OJCFCore.searchFile(exportpath[i], extensions));
         }

         Iterator<File> iterator = expFiles.iterator();
         while (iterator.hasNext())
         {
            File expfile = iterator.next();
            // Slashes in the returned name become dots, e.g. com/x/demo gives com.x.demo.
            String packageName = getPackageFromExpFile(expFileInstance, parseMethod, resolveMethod, getPackageNameMethod, expfile).replace(
                  '/', '.');

            if (!exportpathPackages.contains(packageName))
               exportpathPackages.add(packageName);
         }
         return exportpathPackages;
      }
      else
      {
         return exportpathPackages;
      }
   }

   public static String getPackageFromJavaFile(File javaFile) throws IOException
   {
      // The file is read into a buffer sized to its length and decoded in the platform charset,
      // then parsed at the JLS4 level.
      byte[] buffer = new byte[(int) javaFile.length()];
      FileInputStream f = new FileInputStream(javaFile);
      f.read(buffer);
      f.close();

      String source = new String(buffer);

      ASTParser parser = ASTParser.newParser(AST.JLS4);
      parser.setKind(ASTParser.K_COMPILATION_UNIT);
      parser.setSource(source.toCharArray());
      CompilationUnit node = (CompilationUnit) parser.createAST(null);

      // Returns the dotted name from the package declaration, e.g. com.x.demo; a file in the
      // default package reaches the IOException below.
      if (node.getPackage() != null)
         return node.getPackage().getName().getFullyQualifiedName();

      throw new IOException("Can't find the package");
   }

   public static String getPackageFromClassFile(String classFilePath) throws IOException
   {
      // The class name comes back in internal form, e.g. com/x/demo/Wallet; cutting at the last
      // slash gives com/x/demo, with the slashes kept.
      IClassFileReader cfr = ToolFactory.createDefaultClassFileReader(classFilePath,
            ToolFactory.M_FORMAT_EXISTING);
      String className = new String(cfr.getClassName());
      String packageName = className.substring(0, className.lastIndexOf('/'));
      return packageName;
   }

   public static String getPackagesFromCapFile(File capFile) throws IOException
   {
      String result = "";
      ZipFile zipFile = new ZipFile(capFile);
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      // Takes the first entry other than the manifest. For com/x/demo/javacard/Header.cap, the
      // text before the last "javacard", less its slash, gives com/x/demo, with the slashes kept.
      while (entries.hasMoreElements())
      {
         ZipEntry entry = entries.nextElement();
         if (entry.getName().equals("META-INF/MANIFEST.MF"))
            continue;
         result = entry.getName();
         break;
      }
      zipFile.close();
      return result.substring(0, result.lastIndexOf("javacard") - 1);
   }

   public static String getPackageFromExpFile(Object expFileInstance, Method parseMethod,
         Method resolveMethod, Method getPackageNameMethod, File expfile)
         throws FileNotFoundException, IllegalAccessException, InvocationTargetException,
         IOException
   {
      FileInputStream fin = new FileInputStream(expfile);
      DataInputStream din = new DataInputStream(fin);
      // Parse, resolve and the name lookup run in this order on the instance passed in, which
      // getPackagesFromExportpath shares across all files.
      parseMethod.invoke(expFileInstance, din);
      resolveMethod.invoke(expFileInstance);

      String packageName = (String) getPackageNameMethod.invoke(expFileInstance);
      fin.close();
      din.close();
      return packageName;
   }

   public static IStatus startPackager(CardProfile cardProfile, String outputFileLocation, String[] options)
   {
      try
      {
         // This and the starters below share one shape: arguments from ArgumentsPreparer, one
         // numbered launcher, its status returned unchanged, and any exception turned into an
         // ERROR status.
         String arguments = ArgumentsPreparer.preparePackagerArguments(outputFileLocation, options);
         return JCToolLauncher.getLauncher(14).launch(
               cardProfile, arguments,
               "Packager", true,
               2);
      } catch (Exception ex)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", ex.getMessage(), ex);
      }
   }

   public static IStatus startDebugProxy(CardProfile cardProfile, String outputFileLocation, String[] options)
   {
      try
      {
         String arguments = ArgumentsPreparer.prepareDebugProxyArguments(outputFileLocation, options);
         return JCToolLauncher.getLauncher(10).launch(
               cardProfile, arguments,
               "Debug Proxy", true,
               2);
      } catch (Exception ex)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", ex.getMessage(), ex);
      }
   }

   public static IStatus startInstaller(CardProfile cardProfile, String outputFileLocation, String[] options)
   {
      try
      {
         String arguments = ArgumentsPreparer.prepareInstallerArguments(outputFileLocation, options);
         return JCToolLauncher.getLauncher(12).launch(
               cardProfile, arguments,
               "Installer", true,
               2);
      } catch (Exception ex)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", ex.getMessage(), ex);
      }
   }

   public static IStatus startNormalizer(CardProfile cardProfile, String capFileLocation, String[] options)
   {
      try
      {
         // Unlike the other starters, this one takes a CAP location rather than an output
         // location.
         String arguments = ArgumentsPreparer.prepareNormalizerArguments(capFileLocation, options);
         return JCToolLauncher.getLauncher(13).launch(
               cardProfile, arguments,
               "Normalizer", true,
               2);
      } catch (Exception ex)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", ex.getMessage(), ex);
      }
   }

}
