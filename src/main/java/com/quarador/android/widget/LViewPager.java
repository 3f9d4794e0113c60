package com.quarador.android.widget;

public class LViewPager extends android.view.ViewGroup {
}
