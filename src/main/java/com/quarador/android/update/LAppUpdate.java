package com.quarador.android.update;

public class LAppUpdate {
}
