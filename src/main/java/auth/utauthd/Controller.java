package auth.utauthd;

import java.util.Hashtable;

interface Controller {

  /**
   * API used by AuthRecord to communicate with this Object
   */
  public void response(Hashtable responseToSend);
  public void destroy();

}
