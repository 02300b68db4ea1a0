package unnamed;

import org.json.JSONArray;

public final class TextUtils {
   /**
    * True for null, an empty text and an empty JSONArray.
    */
   public static boolean isEmpty(Object value) {
      if (value == null) {
         return true;
      }
      if (value instanceof JSONArray) {
         return ((JSONArray) value).length() == 0;
      }
      return value instanceof CharSequence && ((CharSequence) value).length() == 0;
   }
}
