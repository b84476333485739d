/*
 * Adapts LoginHelper.completeLogin to SeqConsumer, so that NetUtil.parseJsonMessages can hand each
 * parsed login JSON object to the helper; andThen chains through Consumers.
 */
package session.login;

import function.Consumers;
import function.SeqConsumer;

import org.json.JSONObject;

public final class LoginCompleteConsumer implements SeqConsumer {
   private final LoginHelper loginHelper;

   public LoginCompleteConsumer(LoginHelper loginHelper) {
      this.loginHelper = loginHelper;
   }

   @Override
   public SeqConsumer andThen(SeqConsumer next) {
      return Consumers.andThen(this, next);
   }

   @Override
   public final void accept(Object json) {
      this.loginHelper.completeLogin((JSONObject)json);
   }
}
