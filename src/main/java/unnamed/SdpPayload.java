package unnamed;

/**
 * A description as sent on the wire: type 1 offer, 2 pranswer, 3 answer.
 */
public final class SdpPayload {
   public final int type;
   public final String sdp;

   public SdpPayload(int type, String sdp) {
      this.type = type;
      this.sdp = sdp;
   }
}
