/*
 * Keeps an undo history and a redo history of UndoableCommand objects, plus a cache of v1 store
 * Layer snapshots for each tracked Layer. doPush records a new command and clears the redo
 * history. doUndo moves the newest command from the undo history to the redo history by reverting
 * it, and doRedo moves it back by applying it. Commands that are dropped from either history are
 * disposed. Each change to the histories calls the optional listener, while changes to the layer
 * cache do not.
 */
package com.syvofen.tools.graphics.instex.undo;

import com.syvofen.tools.graphics.instex.layer.Layer;

import java.util.ArrayDeque;
import java.util.HashMap;

public class UndoManager
{
    // Max stack depth before oldest entries are dropped.
    public static final int MAX_DEPTH = 50;
    // -------------------------------------------------
    // Members
    // -------------------------------------------------
    private final ArrayDeque<UndoableCommand>  _undoStack = new ArrayDeque<>();
    /**
     * Both deques are used as stacks: push and pop work at the head, so the newest command is at
     * the head and the oldest is at the tail.
     */
    private final ArrayDeque<UndoableCommand>  _redoStack = new ArrayDeque<>();
    /**
     * Holds only one listener, and null means no notification.
     */
    private Runnable                           _onChanged = null;
    /**
     * Set only while doUndo or doRedo runs revert or apply, so code observing those edits can call
     * isIgnoringChanges to tell them apart from fresh user edits.
     */
    private boolean                            _ignoreChanges = false;
    // Last known state of each tracked layer, keyed by Layer
    // instance; values are v1 store Layer records.
    private final HashMap<Layer, com.syvofen.tools.graphics.instex.store.v1.Layer>
                                               _lastKnownState = new HashMap<>();

    // -------------------------------------------------
    // doSetOnChanged()
    // -------------------------------------------------
    public void                                doSetOnChanged( Runnable body )
    { 
        // Replaces any earlier listener, and passing null turns notification off.
        _onChanged = body;
    }

    // -------------------------------------------------
    // isIgnoringChanges()
    //
    //  True while a command is being applied or reverted
    //  due to an undo/redo.
    //
    // -------------------------------------------------
    public boolean                             isIgnoringChanges()
    {
        return _ignoreChanges;
    }

    // -------------------------------------------------
    // canUndo()
    // -------------------------------------------------
    public boolean                             canUndo()
    {
        return !_undoStack.isEmpty();
    }

    // -------------------------------------------------
    // canRedo()
    // -------------------------------------------------
    public boolean                             canRedo()
    {
        return !_redoStack.isEmpty();
    }

    // -------------------------------------------------
    // fireChanged()
    // -------------------------------------------------
    private void                               fireChanged()
    {
        if ( _onChanged != null )
        {
            _onChanged.run();
        }
    }

    // -------------------------------------------------
    // doPush()
    //
    //  Record a new command. Any existing redo history
    //  is discarded. If the stack is too deep, drop the
    //  oldest entry.
    //
    // -------------------------------------------------
    public void                                doPush( UndoableCommand  command )
    {
        // A new command starts a new branch of history, so every undone command is disposed and
        // can no longer be redone.
        while ( !_redoStack.isEmpty() )
        {
            _redoStack.pop().doDispose();
        }
        _undoStack.push( command );
        // One push adds one entry, so one removal is enough; for example, a 51st push makes the
        // size 51, and pollLast disposes the oldest entry at the tail to bring it back to 50.
        if ( _undoStack.size() > MAX_DEPTH )
        {
            _undoStack.pollLast().doDispose();
        }
        fireChanged();
    }

    // -------------------------------------------------
    // doUndo()
    // -------------------------------------------------
    public void                                doUndo()
    {
        // An empty history is a no-op and does not notify the listener.
        if ( _undoStack.isEmpty() )
        {
            return;
        }
        // Raised before revert so any change handling triggered by the revert sees the flag.
        _ignoreChanges = true;
        UndoableCommand cmd = _undoStack.pop();
        cmd.revert();
        _ignoreChanges = false;
        // Kept so that doRedo can apply the same command again.
        _redoStack.push( cmd );
        fireChanged();
    }

    // -------------------------------------------------
    // doRedo()
    // -------------------------------------------------
    public void                                doRedo()
    {
        if ( _redoStack.isEmpty() )
        {
            return;
        }
        // Mirrors doUndo: the flag covers only the apply call.
        _ignoreChanges = true;
        UndoableCommand cmd = _redoStack.pop();
        cmd.apply();
        _ignoreChanges = false;
        _undoStack.push( cmd );
        fireChanged();
    }

    // -------------------------------------------------
    // doClear()
    //
    //  Wipe all history and tracked layer states.
    //
    // -------------------------------------------------
    public void                                doClear()
    {
        // Both histories are disposed entry by entry, and the layer snapshots are dropped, so
        // layers must be tracked again with doTrackLayer.
        while ( !_undoStack.isEmpty() ) { _undoStack.pop().doDispose(); }
        while ( !_redoStack.isEmpty() ) { _redoStack.pop().doDispose(); }
        _lastKnownState.clear();
        fireChanged();
    }

    // -------------------------------------------------
    // doPeekUndo()
    //
    //  Returns the command currently at the top of the
    //  undo stack, or null if empty.
    //
    // -------------------------------------------------
    public UndoableCommand                     doPeekUndo()
    {
        return _undoStack.isEmpty() ? null : _undoStack.peek();
    }

    // -------------------------------------------------
    // doTrackLayer()
    //
    //  Register a layer and record its current state.
    //
    // -------------------------------------------------
    public void                                doTrackLayer( Layer  layer )
    {
        // Snapshots the layer's controls now, replacing any earlier snapshot for the same key.
        _lastKnownState.put( layer,
                             layer.getControls().doSaveToStore_V1() );
    }

    // -------------------------------------------------
    // doUntrackLayer()
    // -------------------------------------------------
    public void                                doUntrackLayer( Layer  layer )
    {
        _lastKnownState.remove( layer );
    }

    // -------------------------------------------------
    // doUpdateTrackedState()
    //
    //  Silently update the cached state for a layer.
    //
    // -------------------------------------------------
    public void                                doUpdateTrackedState( Layer  layer, com.syvofen.tools.graphics.instex.store.v1.Layer  state )
    {
        // Unlike the history operations, this does not call the change listener.
        _lastKnownState.put( layer, state );
    }

    // -------------------------------------------------
    // doGetTrackedState()
    // -------------------------------------------------
    public com.syvofen.tools.graphics.instex.store.v1.Layer
                                               doGetTrackedState( Layer  layer )
    {
        // Returns null for a layer that was never tracked or has been untracked.
        return _lastKnownState.get( layer );
    }
}
