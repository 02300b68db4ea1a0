/*
 * Immutable ICE candidate: media stream id, index of its m-line in the description, and candidate
 * line.
 */
package unnamed;

public final class IceCandidateData {
   public final String sdpMid;
   public final int sdpMLineIndex;
   public final String candidate;

   public IceCandidateData(String sdpMid, int sdpMLineIndex, String candidate) {
      this.sdpMid = sdpMid;
      this.sdpMLineIndex = sdpMLineIndex;
      this.candidate = candidate;
   }
}
