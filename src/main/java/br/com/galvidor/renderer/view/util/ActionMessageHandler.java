/*
 * Contract for handling an Android Message and returning a boolean, plus a shared string key
 * constant.
 */
package br.com.galvidor.renderer.view.util;

import android.os.Message;

public interface ActionMessageHandler {

    String LEFT_TO_RIGHT_DISPATCH_KEY = "left_to_right_dispatch_key";

    boolean dispatchActionMessage(Message msg);
}
