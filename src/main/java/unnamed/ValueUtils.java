package unnamed;

import android.content.Context;

public final class ValueUtils {
   /**
    * The app's package name, used as the prefix of local track ids.
    */
   public static String packageKey(Context context) {
      return context.getPackageName();
   }
}
