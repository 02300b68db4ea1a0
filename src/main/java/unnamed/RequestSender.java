package unnamed;

public final class RequestSender {
   /**
    * Puts the request id and one key/value pair into the body.
    */
   public static void send(int requestId, CallMessage body, String requestIdKey, String key, Object value) {
      body.put(requestIdKey, requestId);
      body.put(key, value);
   }
}
