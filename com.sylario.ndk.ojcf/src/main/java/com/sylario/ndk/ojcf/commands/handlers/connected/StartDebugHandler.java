/*
 * Command handler whose execute method performs no action and always returns null, so running its
 * command has no effect.
 */
package com.sylario.ndk.ojcf.commands.handlers.connected;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class StartDebugHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        return null;
    }

}
