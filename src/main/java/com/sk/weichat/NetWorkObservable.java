/*
 * Registers a connectivity broadcast receiver as soon as it is built; on each broadcast it checks
 * the active network once and passes that flag to every observer. Callers own its lifetime:
 * release clears the observers and unregisters the receiver.
 */
package com.sk.weichat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered observers when the network comes or goes.
 */
public class NetWorkObservable {
  private final Context mContext;
  private final List<NetWorkObserver> mObservers = new ArrayList<>();
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean active = isNetworkActive();
      // Iterates over a copy so an observer may unregister itself inside its callback without a
      // ConcurrentModificationException.
      for (NetWorkObserver observer : new ArrayList<>(mObservers)) {
        observer.notifyNetWorkChange(active);
      }
    }
  };

  public NetWorkObservable(Context context) {
    // Keeps the application context, so the registration is not tied to whatever activity was
    // passed in.
    mContext = context.getApplicationContext();
    mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  public boolean isNetworkActive() {
    ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  public void registerObserver(NetWorkObserver observer) {
    // Null and already registered observers are ignored, so each is called at most once per
    // broadcast.
    if (observer != null && !mObservers.contains(observer)) {
      mObservers.add(observer);
    }
  }

  public void unregisterObserver(NetWorkObserver observer) {
    mObservers.remove(observer);
  }

  public void release() {
    mObservers.clear();
    try {
      // Unregistering twice throws IllegalArgumentException; it is caught and printed, so release
      // may be called again.
      mContext.unregisterReceiver(mReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public interface NetWorkObserver {
    void notifyNetWorkChange(boolean isNetWorkActive);
  }
}
