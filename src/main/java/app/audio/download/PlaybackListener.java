/*
 * Callbacks for the audio downloader's events. Every method has a default, so an implementation
 * overrides only the events it needs. Recording start and finish default to log entries through
 * TaskListeners.
 */
package app.audio.download;

import recording.AudioRecording;

import util.DownloadJob;

/**
 * Hears the progress and the end of the downloads of the audio downloader.
 */
public interface PlaybackListener
{
  default void onProgress(DownloadJob task)
  {
  }

  default void onComplete(DownloadJob task)
  {
  }

  default void onFailed(DownloadJob task)
  {
  }

  default void onCancelled(DownloadJob task)
  {
  }

  default void onUrlReady(AudioRecording recording)
  {
  }

  default void onUrlFailed(AudioRecording recording)
  {
  }

  default void onTaskStarted(DownloadJob task)
  {
  }

  default void onTaskCompleted(DownloadJob task)
  {
  }

  default void onRecordingStarted(AudioRecording recording)
  {
    // Passes this listener and the recording to the shared default, which only logs.
    TaskListeners.onRecordingStarted(this, recording);
  }

  default void onRecordingFinished(AudioRecording recording)
  {
    TaskListeners.onRecordingFinished(this, recording);
  }
}
