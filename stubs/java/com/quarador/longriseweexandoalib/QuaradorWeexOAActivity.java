// Stand-in for the Weex OA library's page activity (set by LoginActivity.setWeexActivity): the Weex
// container QuaradorWeexFatherActivity, holding the page named by the intent's "url" extra.
package com.quarador.longriseweexandoalib;

import android.os.Bundle;

import com.weex.app.QuaradorWeexFatherActivity;

public class QuaradorWeexOAActivity extends QuaradorWeexFatherActivity
{
    private String mUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mUrl = getIntent().getStringExtra("url");
    }

    public String getUrl()
    {
        return mUrl;
    }
}
