/*
 * Same shape as LoginCompleteConsumer, but for LoginManager: each JSON object parsed from a login
 * response is cast and passed to onLoginResult, which stores its gid.
 */
package session.login;

import function.Consumers;
import function.SeqConsumer;

import org.json.JSONObject;

public final class LoginResultConsumer implements SeqConsumer {
   private final LoginManager loginManager;

   public LoginResultConsumer(LoginManager loginManager) {
      this.loginManager = loginManager;
   }

   @Override
   public SeqConsumer andThen(SeqConsumer next) {
      return Consumers.andThen(this, next);
   }

   @Override
   public final void accept(Object json) {
      this.loginManager.onLoginResult((JSONObject)json);
   }
}
