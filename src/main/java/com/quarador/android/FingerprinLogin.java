package com.quarador.android;

public class FingerprinLogin {
}
