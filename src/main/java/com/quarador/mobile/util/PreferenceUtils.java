package com.quarador.mobile.util;

public class PreferenceUtils {
}
