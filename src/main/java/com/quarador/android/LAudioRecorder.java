/*
 * Records raw audio with AudioRecord in a Runnable given to FrameworkManager.doTask. Each buffer
 * goes to a listener, and it is also written to a file under the app's audio directory on external
 * storage when writeToFile is set. start() checks the microphone permission and either records at
 * once or asks LPermissionHelper, recording when onPermissionFinish arrives. The loop runs until
 * stopRequested is set by stop(), pause(), reset() or the max-duration timer. Errors and the
 * finish then go through the Handler to the thread that built the recorder.
 */
package com.quarador.android;

import android.Manifest;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class LAudioRecorder implements Handler.Callback, LPermissionHelper.IPermissionListener
{
    private Context context = null;
    private AudioRecord audioRecord = null;
    private ILAudioRecorderListener listener = null;
    private final Handler handler;
    private Timer timer = null;

    private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    private int samplingRate = 8000;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Set from getMinBufferSize when the AudioRecord is created; a zero or negative result means
     * nothing is recorded.
     */
    private int bufferSize = 0;
    private boolean writeToFile = true;
    /**
     * True from startRecording until the worker's finally block, so a second start while a
     * recording runs is ignored.
     */
    private boolean recording = false;
    /**
     * Starts true so no loop runs before the first start; volatile because the timer thread and
     * callers set it while the worker reads it.
     */
    private volatile boolean stopRequested = true;

    /**
     * Path from the last createOutputFile; it is reported on finish even when writeToFile is
     * false, and then holds the previous path or null.
     */
    private String audioPath = null;
    private String extension = ".pcm";
    /**
     * Wall-clock milliseconds from AudioRecord start to the end of the last loop.
     */
    private long duration = 0;
    /**
     * Milliseconds after which the timer stops recording; 100 or less disables the timer.
     */
    private long max_duration = 0;


    private static LAudioRecorder instance = null;

    /**
     * onLAudioRecorderStart and onLAudioRecorderPause run on the calling thread, Output on the
     * worker for every read, and Error and Finish through the handler.
     */
    public static interface ILAudioRecorderListener
    {
        public void onLAudioRecorderStart();
        public void onLAudioRecorderOutput(byte[] bytes, int len);
        public void onLAudioRecorderPause();
        public void onLAudioRecorderFinish(String path, long duration);
        public void onLAudioRecorderError(String error);
    }

    /**
     * A cancelled Timer cannot be reused, so it is cleared and the next start makes a new one.
     */
    private void cancelTimer()
    {
        try
        {
            if (timer != null)
            {
                timer.cancel();
            }
            timer = null;
        }
        catch (Exception e)
        {
            
        }
    }

    /**
     * The single task only sets stopRequested, and the worker notices it after its current read.
     * Example: setMaxDuration(5000) ends the loop about five seconds later plus at most one read.
     */
    private void startMaxDurationTimer()
    {
        try
        {
            timer = new Timer();
            if (timer != null)
            {
                TimerTask task = new TimerTask(){
                    @Override
                    public void run()
                    {
                        stopRequested = true;
                    }
                };
                timer.schedule(task, max_duration);
            }
        }
        catch (Exception e)
        {
            
        }
    }

    /**
     * Asks for the microphone and storage permissions together and listens for the result, so
     * onPermissionFinish can start recording. Without a context, nothing is requested.
     */
    private void requestPermissions()
    {
        if (context!=null)
        {
            //-mic
            LPermissionHelper.getInstance().addPermission(Manifest.permission.RECORD_AUDIO);
            //-文件读写权限
            LPermissionHelper.getInstance().addPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            LPermissionHelper.getInstance().addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            
            LPermissionHelper.getInstance().addListener(this);
            LPermissionHelper.getInstance().requestPermission(this.context);
        }
    }

    public LAudioRecorder()
    {
        handler = new Handler(this);
    }

    /**
     * Built once and reused across recordings until reset or destroy clears it, so setting changes
     * take effect only for the next instance.
     */
    private void createAudioRecord()
    {
        try
        {
            if (audioRecord == null)
            {
                // The minimum buffer size serves both as the AudioRecord buffer and as the size of
                // each read.
                bufferSize = AudioRecord.getMinBufferSize(samplingRate, channelConfig, audioFormat);
                audioRecord = new AudioRecord(audioSource, 
                                              samplingRate, 
                                              channelConfig,
                                              audioFormat, 
                                              bufferSize);
            }
        }
        catch (Exception e)
        {
           
        }
    }

    /**
     * Creates the audio directory if needed and names the file with a UUID's hex digits without
     * dashes plus extension, such as 32 hex digits followed by .pcm. On failure, the previous
     * audioPath is returned.
     */
    private String createOutputFile()
    {
        try
        {
            StringBuilder sb = new StringBuilder(Environment.getExternalStorageDirectory().getPath());
            sb.append(File.separator).append(FrameworkManager.getInstance().getAppdir());
            sb.append(File.separator).append("audio");
            File file = new File(sb.toString());
            if (!file.exists() || !file.isDirectory())
            {
                file.mkdirs();
            }
            sb.setLength(0);
            sb.append(UUID.randomUUID().toString().replace("-", ""));
            sb.append(extension);
            audioPath = new File(file, sb.toString()).getAbsolutePath();
        }
        catch (Exception e)
        {
            
        }
        return audioPath;
    }

    private void startRecording()
    {
        if (this.recording)
        {
            return;
        }

        // The timer starts before the worker, so its time also covers the worker's setup.
        if (100 < max_duration)
        {
            startMaxDurationTimer();
        }

        if (this.listener != null)
        {
            this.listener.onLAudioRecorderStart();
        }

        // Set before the worker starts, so a stop or second start right after this is not lost.
        recording = true;
        // Cleared on the calling thread, so a stop() issued right after this still ends the loop.
        stopRequested = false;

        FrameworkManager.getInstance().doTask(new Runnable(){
            @Override
            public void run()
            {
                try
                {
                    // If the AudioRecord cannot be built or bufferSize is not positive, nothing is
                    // recorded, but the finally block still reports a finish.
                    createAudioRecord();
                    if (audioRecord != null && bufferSize > 0)
                    {
                        int len = -1;
                        DataOutputStream dos = null;
                        FileOutputStream fos = null;
                        BufferedOutputStream bos = null;
                        byte[] bytes = new byte[bufferSize];
    
                        if (writeToFile)
                        {
                            File file = new File(createOutputFile());
                            // A file that already exists under the new name is recreated empty.
                            if (file.exists() && file.isFile())
                            {
                                file.delete();
                                file.createNewFile();
                            }
                            fos = new FileOutputStream(file);
                            bos = new BufferedOutputStream(fos);
                            dos = new DataOutputStream(bos);
                        }
    
                        audioRecord.startRecording();
                        long now = System.currentTimeMillis();
    
                        while (!stopRequested)
                        {
                            //从MIC读取数据到缓冲区
                            len = audioRecord.read(bytes, 0, bufferSize);
    
                            // The listener receives len exactly as read returned it, which can be
                            // a negative error code.
                            if (listener != null)
                            {
                                listener.onLAudioRecorderOutput(bytes, len);
                            }
    
                            if (dos != null)
                            {
                                //写入数据,不能超过缓冲区bytes的大小
                                dos.write(bytes, 0, len);
                            }
                        }
    
                        duration = System.currentTimeMillis() - now;
    
                        if (dos != null)
                        {
                            dos.close();
                        }
    
                        if (bos != null)
                        {
                            bos.close();
                        }
    
                        if (fos != null)
                        {
                            fos.close();
                        }
                    }
                }
                catch (Exception e)
                {
                    // An exception posts what -1 with the stack trace; the finally block still
                    // posts what 0, so the listener sees Error and then Finish.
                    if (handler != null)
                    {
                        Message msg = handler.obtainMessage();
                        if (msg != null)
                        {
                            msg.what = -1;
                            msg.obj = Log.getStackTraceString(e);
                            handler.sendMessage(msg);
                        }
                    }
                }
                finally
                {
                    // recording is cleared before the finish is posted, so a start made from
                    // onLAudioRecorderFinish is accepted.
                    recording = false;
                    // AudioRecord.stop throws on an instance that is not initialized, hence the
                    // state check; the instance is kept for the next recording.
                    if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
                    {
                        audioRecord.stop();
                    }
    
                    if (handler != null)
                    {
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        });
    }

    /**
     * Records at once if RECORD_AUDIO is granted; otherwise recording waits for
     * onPermissionFinish. Storage permissions are not checked here.
     */
    public synchronized void start()
    {
        try
        {
            if (LPermissionHelper.getInstance().checkPermission(this.context, Manifest.permission.RECORD_AUDIO))
            {
                startRecording();
            }
            else
            {
                requestPermissions();
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Ends the loop as stop does and also tells the listener; the file is still closed and Finish
     * is still reported, and a later start writes a new file.
     */
    public synchronized void pause()
    {
        cancelTimer();
        if (this.recording)
        {
            this.stopRequested = true;
            if (this.listener != null)
            {
                this.listener.onLAudioRecorderPause();
            }
        }
    }
    public synchronized void stop()
    {
        this.stopRequested = true;
        cancelTimer();
    }

    /**
     * Restores the default AudioRecord settings for the next instance; writeToFile, max_duration
     * and the listener keep their values.
     */
    public void reset()
    {
        this.stopRequested = true;
        this.audioRecord = null;
        cancelTimer();
        this.audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        this.samplingRate = 8000;
        this.channelConfig = AudioFormat.CHANNEL_IN_MONO;
        this.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    }

    public void destroy()
    {
        stop();
        if (this.audioRecord != null)
        {
            this.audioRecord.release();
            this.audioRecord = null;
        }
    }

    public void setMaxDuration(long duration)
    {
        this.max_duration = duration;
    }

    public void setAudioSource(int audioSource)
    {
        this.audioSource = audioSource;
    }

    public int getAudioSource()
    {
        return this.audioSource;
    }

    public void setSamplingRate(int samplingRate)
    {
        this.samplingRate = samplingRate;
    }

    public int getSamplingRate()
    {
        return this.samplingRate;
    }

    public void setChannelConfig(int channelConfig)
    {
        this.channelConfig = channelConfig;
    }

    public int getChannelConfig()
    {
        return this.channelConfig;
    }

    public void setAudioFormat(int audioFormat)
    {
        this.audioFormat = audioFormat;
    }

    public int getAudioFormat()
    {
        return this.audioFormat;
    }

    public void setWriteToFile(boolean writeToFile)
    {
        this.writeToFile = writeToFile;
    }

    public void setListener(ILAudioRecorderListener listener)
    {
        this.listener = listener;
    }

    public void init(Context context)
    {
        this.context = context;
    }

    public static synchronized LAudioRecorder getInstance()
    {
        if (instance == null)
        {
            instance = new LAudioRecorder();
        }
        return instance;
    }

    @Override
    public void onPermissionFinish()
    {
        LPermissionHelper.getInstance().removeListener(this);
        // Recording starts once the permission flow ends, without checking whether RECORD_AUDIO
        // was granted.
        startRecording();
    }

    /**
     * what -1 carries the stack trace in obj and becomes onLAudioRecorderError; what 0 reports the
     * last audioPath and duration. Returning true marks each message handled.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        try
        {
            if (msg != null)
            {
                if (-1 == msg.what)
                {
                    if (msg.obj != null && this.listener != null)
                    {
                        this.listener.onLAudioRecorderError(msg.obj.toString());
                    }
                }
                else if (msg.what == 0)
                {
                    if (this.listener != null)
                    {
                        this.listener.onLAudioRecorderFinish(this.audioPath, this.duration);
                    }
                }
            }
        }
        catch (Exception e)
        {

        }
        return true;
    }
}
