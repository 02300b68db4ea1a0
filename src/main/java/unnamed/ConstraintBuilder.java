/*
 * Appends one WebRTC media constraint key/value pair to a caller-owned list, which must be
 * non-null and mutable.
 */
package unnamed;

import java.util.List;

import org.webrtc.MediaConstraints;

public final class ConstraintBuilder {
   public static void add(String key, String value, List<MediaConstraints.KeyValuePair> list) {
      list.add(new MediaConstraints.KeyValuePair(key, value));
   }
}
