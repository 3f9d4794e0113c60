package com.quarador.android;

public class Form {
}
