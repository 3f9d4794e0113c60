package com.quarador.android.password;

public class LPasswordHelper {
}
