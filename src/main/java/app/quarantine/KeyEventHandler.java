/*
 * Acts as a channel call handler that forwards calls to MainActivity.handleMethodCall, or as a
 * reply handler. In the reply case, target must be another KeyEventHandler whose own target is a
 * KeyEventResponseHandler, which receives the reply's handled flag.
 */
package app.quarantine;

import android.util.Log;

import com.nd1.edr_mobile.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import channel.CallHandler;
import channel.ReplyHandler;
import keyevent.KeyEventResponseHandler;
import methodcall.ChannelCall;
import reply.MethodResult;

public final class KeyEventHandler implements CallHandler, ReplyHandler {

  public final Object target;

  public KeyEventHandler(Object target) {
    this.target = target;
  }

  @Override
  public void onCall(ChannelCall methodCall, MethodResult result) {
    MainActivity.handleMethodCall((MainActivity) target, methodCall, result);
  }

  @Override
  public void onReply(Object arg) {
    KeyEventHandler wrapper = (KeyEventHandler) target;
    boolean handled = false;
    // A missing reply counts as not handled.
    if (arg != null) {
      try {
        JSONObject replyJson = (JSONObject) arg;
        // A missing "handled" key or a non-boolean value throws JSONException, which is logged and
        // leaves handled false.
        handled = replyJson.getBoolean("handled");
      } catch (JSONException e) {
        Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
      }
    }

    ((KeyEventResponseHandler) wrapper.target).onResponse(handled);
  }

}
