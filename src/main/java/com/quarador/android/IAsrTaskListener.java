/*
 * Callbacks that signal a recognition task has started and deliver its recognized text.
 */
package com.quarador.android;

public interface IAsrTaskListener
{
    public void onAsrTaskStart();
    public void onAsrTaskFinish(String text);
}
