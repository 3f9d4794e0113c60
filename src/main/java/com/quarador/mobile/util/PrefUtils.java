package com.quarador.mobile.util;

public class PrefUtils {
}
