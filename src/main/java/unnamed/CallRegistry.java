package unnamed;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Request ids and the listeners waiting for their replies.
 */
public final class CallRegistry {
   public static final Object lock = new Object();
   public static int requestCounter = 0;
   public static final Map<Integer, StatusListener> statusListeners = new ConcurrentHashMap<>();
   public static final Map<Integer, CallbackListener> callbackListeners = new ConcurrentHashMap<>();

   public static int nextRequestId() {
      synchronized (lock) {
         return ++requestCounter;
      }
   }

   /**
    * A request with a new requestId, whose status reply goes to the listener when there is one.
    */
   public static CallMessage request(CallEventType type, StatusListener listener) {
      int requestId = nextRequestId();
      if (listener != null) {
         statusListeners.put(requestId, listener);
      }
      CallMessage message = new CallMessage(type);
      message.put("requestId", requestId);
      return message;
   }
}
