package com.sylario.ndk.ojcf.core.cheker;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;

/**
 * A checker result: a status with the resource it is about and the text range to mark.
 */
public interface ICheckerStatus extends IStatus
{
    IResource getResource();

    int getCharStart();

    int getCharEnd();
}
