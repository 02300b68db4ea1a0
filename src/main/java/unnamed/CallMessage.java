/*
 * Holds one protocol message as a type plus a body, which is either a JSON object built locally or
 * raw text received from the server. validate() parses the raw text once. The throwing getters go
 * through body(), so a missing body becomes a JSONException that the handlers catch. The opt
 * getters return empty text or null instead. toString() gives the wire form, which EventDispatcher
 * writes as one line.
 */
package unnamed;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One protocol message: its type and a JSON body. A received body stays raw text until
 * validate() parses it.
 */
public final class CallMessage {
   public final CallEventType type;
   /**
    * Null for messages built locally; after a failed parse it stays set while json stays null.
    */
   public String raw;
   public JSONObject json;

   public CallMessage(CallEventType type) {
      this.type = type;
      // Starts with an empty object so put() works at once; the raw constructor leaves json null
      // until validate() succeeds, and put() needs it non-null.
      this.json = new JSONObject();
   }

   public CallMessage(CallEventType type, String raw) {
      this.type = type;
      this.raw = raw;
   }

   /**
    * Parses the raw body once; a body that is not a JSON object leaves json null.
    */
   public void validate() {
      // The guard makes repeated calls no-ops, so each handler can call validate() without
      // reparsing.
      if (json == null && raw != null) {
         try {
            json = new JSONObject(raw);
         } catch (JSONException e) {
            Logger.getLogger(CallMessage.class.getName()).log(Level.WARNING, "Bad body of " + type, e);
         }
      }
   }

   public int getInt(String key) throws JSONException {
      return body().getInt(key);
   }

   public String getString(String key) throws JSONException {
      return body().getString(key);
   }

   public boolean getBoolean(String key) throws JSONException {
      return body().getBoolean(key);
   }

   /**
    * Unlike the throwing getters, a missing body gives empty text rather than an exception.
    */
   public String getStringValue(String key) {
      return json == null ? "" : json.optString(key);
   }

   public JSONObject getObject(String key) {
      return json == null ? null : json.optJSONObject(key);
   }

   public JSONArray getArray(String key) {
      return json == null ? null : json.optJSONArray(key);
   }

   public void put(String key, Object value) {
      try {
         json.put(key, value);
      } catch (JSONException e) {
         throw new IllegalArgumentException(e);
      }
   }

   private JSONObject body() throws JSONException {
      if (json == null) {
         throw new JSONException("No body in " + type);
      }
      return json;
   }

   @Override
   public String toString() {
      // Example: a request built by CallRegistry.request prints as the type name, a space and
      // {"requestId":1}.
      return type.name() + " " + (json != null ? json.toString() : raw);
   }
}
