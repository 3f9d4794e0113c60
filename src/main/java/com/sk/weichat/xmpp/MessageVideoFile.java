/*
 * A plain holder that pairs a video's path with its two numeric values, length and timelen.
 */
package com.sk.weichat.xmpp;

public class MessageVideoFile {
    public String path;
    public long length;
    public long timelen;

    public MessageVideoFile(String path, long length, long timelen) {
        this.path = path;
        this.length = length;
        this.timelen = timelen;
    }
}
