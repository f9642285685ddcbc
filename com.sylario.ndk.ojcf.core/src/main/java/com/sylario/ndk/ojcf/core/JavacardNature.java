/*
 * Puts the Java Card builder into a project's build spec when the nature is configured, and takes
 * it out when the nature is deconfigured; the platform sets the project through setProject before
 * either call.
 */
package com.sylario.ndk.ojcf.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Java Card project nature (OJCFCore.NATURE_ID); it puts the Java Card builder in the build spec.
 */
public class JavacardNature implements IProjectNature
{
   private IProject project;

   public void configure() throws CoreException
   {
      IProjectDescription description = project.getDescription();
      // Arrays.asList alone is fixed in size, so the spec is copied into a list that can grow and
      // shrink.
      List<ICommand> commands = new ArrayList<ICommand>(Arrays.asList(description.getBuildSpec()));
      // If the builder is already there, nothing is written, so configuring twice never adds a
      // second entry.
      for (ICommand command : commands)
      {
         if (command.getBuilderName().equals(OJCFCore.BUILDER_ID))
            return;
      }
      ICommand command = description.newCommand();
      command.setBuilderName(OJCFCore.BUILDER_ID);
      commands.add(command);
      description.setBuildSpec(commands.toArray(new ICommand[0]));
      // getDescription gives a copy, so the new spec takes effect only once it is written back
      // here.
      project.setDescription(description, null);
   }

   public void deconfigure() throws CoreException
   {
      IProjectDescription description = project.getDescription();
      List<ICommand> commands = new ArrayList<ICommand>(Arrays.asList(description.getBuildSpec()));
      // Every entry with the builder's id is removed, duplicates included.
      commands.removeIf(command -> command.getBuilderName().equals(OJCFCore.BUILDER_ID));
      description.setBuildSpec(commands.toArray(new ICommand[0]));
      project.setDescription(description, null);
   }

   public IProject getProject()
   {
      return project;
   }

   public void setProject(IProject project)
   {
      this.project = project;
   }
}
