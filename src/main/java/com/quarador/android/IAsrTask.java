package com.quarador.android;

public interface IAsrTask {
}
