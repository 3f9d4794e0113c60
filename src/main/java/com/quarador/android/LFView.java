package com.quarador.android;

public abstract class LFView {
}
