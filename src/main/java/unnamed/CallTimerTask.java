package unnamed;

import com.milatro.call.MilatroCall2;

import java.util.TimerTask;

/**
 * Counts the seconds of a room call.
 */
public final class CallTimerTask extends TimerTask {
   public final MilatroCall2 call;

   public CallTimerTask(MilatroCall2 call) {
      this.call = call;
   }

   @Override
   public final void run() {
      call.duration++;
   }
}
