package com.syvofen.tools.graphics.instex.undo;

/**
 * A single undoable user action.
 **/
public interface UndoableCommand
{
    /** Does the command action. **/
    public void             apply();

    /** Does the inverse of the command action. **/
    public void             revert();

    /**
     * UndoManager calls this when it discards a command. The default does nothing.
     */
    default void            doDispose()
    {
        // Clean up resources consumed by the command.
    }
}
