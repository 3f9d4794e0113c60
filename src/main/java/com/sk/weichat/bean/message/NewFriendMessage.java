/*
 * Adds nothing to ChatMessage; its only difference is the type itself.
 */
package com.sk.weichat.bean.message;

public class NewFriendMessage extends ChatMessage {
}
