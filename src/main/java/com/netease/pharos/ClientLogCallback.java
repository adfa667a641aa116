/*
 * Receives a tag and a message for client-side diagnostic logging.
 */
package com.netease.pharos;

public interface ClientLogCallback {
  void onClientLog(String tag, String msg);

}
