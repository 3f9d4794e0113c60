package com.quarador.android;

public interface IWebService {
}
