package unnamed;

/**
 * A signalling message kept until both descriptions of the call are set.
 */
public final class QueuedMessage {
   public final String data;

   public QueuedMessage(String data) {
      this.data = data;
   }
}
