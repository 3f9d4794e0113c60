/*
 * Pings hosts taken from a queue in one worker job, retrying a host once a second until it answers
 * or another entry is queued. Every attempt's exit code goes to a listener on the thread that
 * called init. ping() enqueues a host and starts the worker if none is running, while addTask only
 * enqueues. The entries "stop" and "finish" control the worker: the first ends it, and the second
 * reports code 0 and ends it. Codes travel from the worker as a Handler message (what 0, arg1 the
 * code) to handleMessage, which calls onLPingFinish.
 */
package com.quarador.android;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class LPingHelper implements Handler.Callback {
    private final BlockingQueue<String> taskQueue = new LinkedBlockingQueue<String>();//任务队列
    /**
     * Set to 1 while a worker loop is alive and 0 otherwise. startWorker, stop and finish check
     * it.
     */
    private final AtomicInteger workerRunning = new AtomicInteger(0);//工作线程
    private Handler handler = null;
    private ILPingListener listener = null;

    /**
     * Posts the code to the handler so the listener runs on the handler's thread. Before init the
     * handler is null and the code is dropped.
     */
    private void notifyResult(int code) {
        try {
            if(handler != null) {
                Message msg = handler.obtainMessage();
                if(msg != null) {
                    msg.what = 0;
                    msg.arg1 = code;
                    handler.sendMessage(msg);
                }
            }
        }catch(Exception ex) {

        }finally {

        }
    }

    private boolean doPing(String host) {
        try {
            Uri uri = Uri.parse(host);
            if(uri != null) {
                ProcessBuilder builder = new ProcessBuilder();
                if (builder != null) {
                    Process process = builder.command("/system/bin/ping", "-c", "1", "-w", "1", uri.getHost()).redirectErrorStream(true).start();
                    if (process != null) {
                        int result = process.waitFor();
                        notifyResult(result);
                        return result == 0;
                    }
                }
            }
        }catch(Exception ex) {
            notifyResult(-1);
        }finally {

        }
        return false;
    }

    /**
     * Synchronized together with the flag check, so two ping() calls cannot launch two workers.
     */
    private synchronized void startWorker() {
        if(workerRunning.get() > 0) {
            return;
        }

        workerRunning.set(1);
        FrameworkManager.getInstance().doTask(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        String host = taskQueue.take();
                        if (!TextUtils.isEmpty(host)) {
                            if("stop".equals(host)) {//退出
                                break;
                            }else if("finish".equals(host)) {//ping成功，执行完成回调
                                notifyResult(0);
                                break;
                            }

                            // Retries once a second until a ping succeeds or something is queued, and
                            // each attempt's exit code is reported. After a success anything queued
                            // meanwhile is cleared, unless it holds a stop.
                            boolean ok = false;
                            while (taskQueue.isEmpty() && !(ok = doPing(host))) {
                                Thread.sleep(1000);
                            }

                            if (ok && !taskQueue.contains("stop")) {
                                taskQueue.clear();
                            }
                        }
                    }
                } catch (Exception ex) {

                } finally {
                    // Drops leftover entries and resets the flag, so the next ping() starts a
                    // fresh worker.
                    taskQueue.clear();
                    workerRunning.set(0);
                }
            }
        });
    }

    public void setListener(ILPingListener listener) {
        this.listener = listener;
    }

    /**
     * Enqueued only while a worker runs. Otherwise a queued stop would end the next worker as soon
     * as it took that entry.
     */
    public void stop() {
        if(workerRunning.get() > 0 && taskQueue != null) {
            taskQueue.offer("stop");
        }
    }

    public void finish() {
        if(workerRunning.get() > 0 && taskQueue != null) {
            taskQueue.offer("finish");
        }
    }

    public synchronized void ping(String host) {
        try {
            if(taskQueue != null) {
                taskQueue.offer(host);
            }
            startWorker();
        }catch(Exception ex) {

        }finally {

        }
    }

    private static LPingHelper instance = null;
    public synchronized static LPingHelper getInstance() {
        if(instance == null) {
            instance = new LPingHelper();
        }
        return instance;
    }

    public void init(Context context) {
        handler = new Handler(this);
    }

    /**
     * Enqueues without starting a worker, so the entry waits for a running worker or the next
     * ping(). Empty names are skipped.
     */
    public void addTask(String host) {
        try {
            if(!TextUtils.isEmpty(host) && taskQueue != null) {
                taskQueue.offer(host);
            }
        }catch(Exception ex) {

        }finally {

        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            if(msg != null) {
                int what = msg.what;
                if(what == 0) {
                    if(listener != null) {
                        listener.onLPingFinish(msg.arg1);
                    }
                }
            }
        }catch(Exception ex) {

        }finally {

        }
        return true;
    }
}
