package unnamed;

/**
 * Element type of MilatroVideo.trackQueue.
 */
public final class QueuedTrack {
}
