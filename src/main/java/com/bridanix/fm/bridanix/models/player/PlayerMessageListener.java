/*
 * Callback that receives a message paired with its content, both strings.
 */
package com.bridanix.fm.bridanix.models.player;

public interface PlayerMessageListener {
    void onMessage(String message, String content);
}
