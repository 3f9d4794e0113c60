package com.quarador.android;

public class LoadReceiver extends android.content.BroadcastReceiver {
}
