package com.cylevan.core.syncml;

/**
 * Receives the progress of a sync session: the maximum is the number of items to handle, the
 * current value counts the items handled so far.
 */
public interface ProgressListener {
    public int getCurrentProgressValue();
    public int getProgressMaximum();
    public void incCurrentProgressValue(int value);
    public void setCurrentProgressValue(int value);
    public void setProgressMaximum(int max);
}
