package com.quarador.sgp.phone.login;

public class LoginCodeImageView extends android.view.View {
}
