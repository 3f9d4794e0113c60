package com.quarador.android;

public class LTermsView extends android.widget.LinearLayout {
}
