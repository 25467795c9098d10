/*
 * Keeps the newest maxSize calls with the newest at index 0, evicting and disposing the oldest as
 * new ones arrive, and tracks a playback cursor that steps from older calls toward newer ones.
 * Each call gets a sequence number from a running counter, so its index can be computed without a
 * search. The monitor of the calls vector guards the list, cursor and counter, and listeners hear
 * of additions and removals outside it.
 */
package de.zaldevex.telco.voip.api.calls;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IncomingCallHistory
{
    private static final Log log = LogFactory.getLog(IncomingCallHistory.class);

    private int callCounter = 0;

    private Vector calls = new Vector();

    /**
     * Index of the call getNextForPlayback returns next; -1 means none left.
     */
    private int playbackIndex = 0;

    private Vector listeners = new Vector();

    private final int maxSize;

    public IncomingCallHistory(int maxSize)
    {
        this.maxSize = maxSize;
    }

    public int getMaxSize()
    {
        return maxSize;
    }

    /**
     * Example with maxSize 3: calls [C2,C1,C0] and cursor 0 on C2; adding C3 gives [C3,C2,C1,C0]
     * and cursor 1, still on C2, then C0 is evicted. The cursor rises with each insert so it keeps
     * pointing at the same call.
     */
    public void addCall(IncomingCallData call)
    {
        IncomingCallData toDelete = null;
        synchronized (calls)
        {
            call.sequenceNo = callCounter;
            callCounter++;

            calls.insertElementAt(call, 0);
            playbackIndex++;
            if (calls.size() > maxSize)
            {
                toDelete = (IncomingCallData) calls.elementAt(calls.size() - 1);
                calls.removeElementAt(calls.size() - 1);
            }

            // If the cursor was on the evicted call, it moves to the new oldest; on the first add,
            // 1 becomes 0.
            if (playbackIndex >= calls.size())
            {
                playbackIndex = calls.size() - 1;
            }
        }

        notifyCallAdded(call);
        if (toDelete != null)
        {
            notifyCallRemoved(toDelete);
        }

        // remove "oldest" call
        if (toDelete != null)
        {
            toDelete.dispose();
        }
    }

    private void notifyCallRemoved(IncomingCallData toDelete)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            ((IncomingCallHistoryListener) listeners.elementAt(i)).onCallRemoved(toDelete);
        }
    }

    private void notifyCallAdded(IncomingCallData call)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            ((IncomingCallHistoryListener) listeners.elementAt(i)).onCallAdded(call);
        }
    }

    public int getCount()
    {
        synchronized (calls)
        {
            return calls.size();
        }
    }

    public IncomingCallData getCall(int index)
    {
        synchronized (calls)
        {
            return (IncomingCallData) calls.elementAt(index);
        }
    }

    /**
     * Returns the call at the cursor and steps one call newer; after index 0 the cursor is -1 and
     * null is returned, until a later addCall raises it to 0 so the new call comes next.
     */
    public IncomingCallData getNextForPlayback()
    {
        synchronized (calls)
        {
            if (playbackIndex >= calls.size())
            {
                playbackIndex = calls.size() - 1;
            }
            if (playbackIndex <= -1)
            {
                return null;
            }
            IncomingCallData next = (IncomingCallData) calls.elementAt(playbackIndex);
            playbackIndex--;
            return next;
        }
    }

    /**
     * Sets playback position to given new index. 
     * @param newIndex call index (must be >= -1)
     * @return <code>true</code> if position has changed
     */
    public boolean moveTo(int newIndex)
    {
        // Clamps to -1 through size-1; on an empty list both clamps give -1.
        synchronized (calls)
        {
            if (newIndex < -1)
                newIndex = -1;
            if (newIndex >= calls.size())
                newIndex = calls.size() - 1;

            int oldIndex = playbackIndex;
            playbackIndex = newIndex;
            return playbackIndex != oldIndex;
        }
    }

    /**
     * A positive delta moves toward newer calls. The result is clamped to 0 through size-1, so
     * unlike moveTo it cannot reach -1 unless the list is empty; for example, cursor 2 with delta
     * 5 gives -3, clamped to 0.
     */
    public boolean moveBy(int deltaIndex)
    {
        synchronized (calls)
        {
            int oldIndex = playbackIndex;
            playbackIndex -= deltaIndex;
            if (playbackIndex < 0)
            {
                playbackIndex = 0;
            }
            if (playbackIndex >= calls.size())
            {
                playbackIndex = calls.size() - 1;
            }
            return oldIndex != playbackIndex;
        }
    }

    public synchronized int getIndex(IncomingCallData call)
    {
        synchronized (calls)
        {
            // Each add inserts at 0 and numbers calls in order, so with counter 10 the call
            // numbered 7 has had two newer calls added: 10-7-1 = 2. An index of maxSize or more
            // means the call was evicted, so -1. The call must have come from this history.
            int index = callCounter - call.sequenceNo - 1;
            if (index >= maxSize)
            {
                index = -1;
            }
            return index;
        }
    }

    public void addListener(IncomingCallHistoryListener listener)
    {
        synchronized (listeners)
        {
            if (!listeners.contains(listener))
            {
                listeners.addElement(listener);
            }
        }
    }
}
