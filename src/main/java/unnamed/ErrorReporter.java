/*
 * Wraps a code and message in a MilatroError and passes it to onError of the listener, which must
 * be non-null.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class ErrorReporter {
   public static void report(int code, String message, StatusListener listener) {
      listener.onError(new MilatroError(code, message));
   }
}
