package com.sylario.ndk.ojcf.core.cheker;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * A check run by the Java Card builder on each resource of a project.
 */
public interface IChecker
{
    /**
     * Check a resource.
     * @param resource Resource to check.
     * @return the problems found, an empty array when there is none.
     */
    ICheckerStatus[] check( IResource resource ) throws CoreException;
}
