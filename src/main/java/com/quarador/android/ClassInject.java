package com.quarador.android;

public class ClassInject {
}
