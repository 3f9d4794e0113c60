package com.quarador.android;

public class UIManager {

	private static UIManager _instance = null;

	public float FontSize12 = 12f;
	public float FontSize14 = 14f;
	public float FontSize15 = 15f;
	public float FontSize16 = 16f;
	public float FontSize17 = 17f;
	public float FontSize18 = 18f;

	public static UIManager getInstance() {
		if (_instance == null) {
			synchronized (UIManager.class) {
				if (_instance == null) {
					_instance = new UIManager();
				}
			}
		}
		return _instance;
	}
}
