/*
 * Tracks the other terminals of the account by key and runs one repeating 30-second timer per key
 * on the main thread. loadMachineList resets every key to offline and unanswered and restarts the
 * timers. Incoming status messages set the two flags through the update methods, and the listener
 * is called with the key each time that key's timer fires.
 */
package com.sk.weichat.db.dao.login;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * The account's other terminals: whether each is online and whether it answered the last online
 * message. Each terminal has a countdown that ends in TimerListener.onFinish(key).
 */
public class MachineDao {
    /**
     * Timers run only for these keys; updates for other keys are still stored.
     */
    public static final String[] MACHINES = {"ios", "pc", "mac", "web"};
    public static final long CHECK_TIME = 30 * 1000;
    private static MachineDao INSTANCE;
    private Map<String, Boolean> mOnLine = new HashMap<>();
    private Map<String, Boolean> mReceipt = new HashMap<>();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private TimerListener mListener;

    public static MachineDao getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MachineDao();
        }
        return INSTANCE;
    }

    public void loadMachineList(TimerListener listener) {
        mListener = listener;
        // Pending runnables are dropped first. Each run posts the next, so a second load would
        // otherwise leave two timer chains per key.
        mHandler.removeCallbacksAndMessages(null);
        for (String key : MACHINES) {
            mOnLine.put(key, false);
            mReceipt.put(key, false);
            startTimer(key);
        }
    }

    private void startTimer(final String key) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onFinish(key);
                }
                // Reposting after each call makes the timer repeat every CHECK_TIME until
                // loadMachineList clears the handler.
                startTimer(key);
            }
        }, CHECK_TIME);
    }

    public boolean isOnLine(String key) {
        Boolean value = mOnLine.get(key);
        // A key that was never set counts as false.
        return value != null && value;
    }

    public boolean getMachineSendReceiptStatus(String key) {
        Boolean value = mReceipt.get(key);
        return value != null && value;
    }

    public void updateMachineSendReceiptStatus(String key, boolean status) {
        mReceipt.put(key, status);
    }

    public void updateMachineOnLineStatus(String key, boolean status) {
        mOnLine.put(key, status);
    }
}
