package com.lantetia.apps.service.common;

/**
 * Its own transaction lets the progress update persist even if the caller's transaction rolls
 * back.
 */
public interface ProgressUpdateService {
    /**
     * The implementation should update the same ProgressUpdate entity, but in its own
     * isolated transaction
     */
    public void updateProgress(Long progressId);
}
