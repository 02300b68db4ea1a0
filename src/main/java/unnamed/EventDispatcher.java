/*
 * Sends each message's toString() as one newline-terminated line and flushes it. synchronized
 * keeps concurrent callers' lines from interleaving, and a write failure is logged and dropped.
 */
package unnamed;

import java.io.IOException;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes messages to the server connection, one line each.
 */
public final class EventDispatcher {
   public final Writer writer;

   public EventDispatcher(Writer writer) {
      this.writer = writer;
   }

   public synchronized void dispatch(CallMessage message) {
      try {
         // Newlines in the body become spaces, so one message always stays one line.
         writer.write(message.toString().replace('\n', ' ') + "\n");
         writer.flush();
      } catch (IOException e) {
         Logger.getLogger(EventDispatcher.class.getName()).log(Level.WARNING, "Can not send " + message.type, e);
      }
   }
}
