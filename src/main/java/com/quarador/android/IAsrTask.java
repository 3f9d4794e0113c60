/*
 * Speech-recognition task contract: it names its recorder and audio settings, takes recorded audio
 * as byte chunks or a file path, and reports through its listener.
 */
package com.quarador.android;

public interface IAsrTask
{
    public void setListener(IAsrTaskListener l);
    public int getAudioEncoder();
    public int getAudioFormat();
    public int getAudioSource();
    public int getChannelConfig();
    public int getOutputFormat();
    public boolean getRecordToFile();
    public String getRecorder();
    public int getSamplingRate();
    public void audioBytes(byte[] bytes, int len);
    public void audioFile(String path);
    public void start();
    public void stop();
}
