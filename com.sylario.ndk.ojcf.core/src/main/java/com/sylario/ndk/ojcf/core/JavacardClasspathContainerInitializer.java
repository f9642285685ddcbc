/*
 * Builds the Java Card library container of a project from its card profile's classpath and
 * registers it with JDT. Both initialize and every update request take the same path: read the
 * profile, turn each classpath string into a library entry, wrap the list in a container, and set
 * it for that one project. Updates are always allowed, so JDT may rebuild the container whenever
 * it asks.
 */
package com.sylario.ndk.ojcf.core;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Initializer of the "Java Card Libraries" container (OJCFCore.JCDK_CONTAINER_PATH): one library
 * entry for each classpath path of the project's card profile.
 */
public class JavacardClasspathContainerInitializer extends ClasspathContainerInitializer
{
   public void initialize(IPath containerPath, IJavaProject project) throws CoreException
   {
      requestClasspathContainerUpdate(containerPath, project, null);
   }

   public boolean canUpdateClasspathContainer(IPath containerPath, IJavaProject project)
   {
      return true;
   }

   /**
    * The suggested container is not used; the entries are always rebuilt from the current card
    * profile.
    */
   public void requestClasspathContainerUpdate(IPath containerPath, IJavaProject project,
         IClasspathContainer containerSuggestion) throws CoreException
   {
      final ArrayList<IClasspathEntry> entries = new ArrayList<IClasspathEntry>();
      CardProfile cardProfile = OJCFCore.getCardProfile(project.getProject(), false);
      // Without a card profile the container is still set, but with no entries.
      if (cardProfile != null)
      {
         for (String library : cardProfile.getClasspath())
         {
            entries.add(JavaCore.newLibraryEntry(new Path(library), null, null));
         }
      }
      // The container keeps the list built above and returns a new array from it on each call.
      IClasspathContainer container = new IClasspathContainer()
      {
         public IClasspathEntry[] getClasspathEntries()
         {
            return entries.toArray(new IClasspathEntry[0]);
         }

         public String getDescription()
         {
            return OJCFCore.JCDK_CONTAINER_PATH;
         }

         public int getKind()
         {
            return IClasspathContainer.K_APPLICATION;
         }

         public IPath getPath()
         {
            return containerPath;
         }
      };
      JavaCore.setClasspathContainer(containerPath, new IJavaProject[] { project },
            new IClasspathContainer[] { container }, null);
   }
}
