package com.sk.weichat.bean;

/**
 * The server's IM config; empty until the app fetches one.
 */
public class ConfigBean {
}
