/*
 * Application subclass with no behaviour of its own.
 */
package com.quarador.android;

import android.app.Application;

public class LApplication extends Application
{
}
