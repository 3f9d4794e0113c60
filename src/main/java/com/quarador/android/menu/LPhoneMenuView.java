package com.quarador.android.menu;

public class LPhoneMenuView extends android.widget.LinearLayout {
}
