package com.quarador.sgp.phone.login;

public class LoginUserDialog extends com.quarador.android.widget.LAlert {
}
