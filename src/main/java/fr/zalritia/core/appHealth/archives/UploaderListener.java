/*
 * Callbacks through which an archive upload reports its start, byte progress, success with the
 * server's file size, and failures.
 */
package fr.zalritia.core.appHealth.archives;

/**
 * Ecoute les différents évènements d'un téléchargement
 *
 */
public interface UploaderListener {
    void onStart();

    void onProgressUpload(long byteWritten, long totalSize);

    void onUploadFail(UploadArchiveError error, String errorMessage);

    void onTransfertOk(long filesize);

    void onError(UploadArchiveError error);
}
