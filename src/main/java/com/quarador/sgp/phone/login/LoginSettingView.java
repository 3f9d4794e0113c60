package com.quarador.sgp.phone.login;

public class LoginSettingView extends android.widget.LinearLayout {
}
