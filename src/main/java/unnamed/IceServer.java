/*
 * Immutable ICE server entry: URL text plus the username and credential given with it.
 */
package unnamed;

public final class IceServer {
   public final String urls;
   public final String username;
   public final String credential;

   public IceServer(String urls, String username, String credential) {
      this.urls = urls;
      this.username = username;
      this.credential = credential;
   }
}
