/*
 * Form with a single-line input for the server address, prefilled from Global, and a save button.
 * Saving trims the text and ignores it when empty; otherwise it stores a new LoginSettingInfo row
 * with a random id and the current time, makes the text Global's server URL, calls Global.clean
 * and only then tells the listener through onSettingFinish.
 */
package com.quarador.sgp.phone.login;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarador.android.FrameworkManager;
import com.quarador.android.Global;
import com.quarador.android.LLoginActivity;
import com.quarador.android.UIManager;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.LoginSettingInfo;
import com.quarador.android.widget.LInputView;

import java.util.Date;
import java.util.UUID;

/**
 * Second pager page of the login view: the server address, saved as a LoginSettingInfo row.
 */
public class LoginSettingView extends LinearLayout
{
    private LLoginActivity _activity = null;
    private LInputView _urlview = null;
    private ILoginSettingListener _listener = null;

    public LoginSettingView(LLoginActivity activity)
    {
        super(activity);
        _activity = activity;
        float density = FrameworkManager.getInstance().getDensity();
        setOrientation(LinearLayout.VERTICAL);
        // Side padding is 30 dp and top padding 60 dp, e.g. 60 px and 120 px at density 2.
        setPadding((int) (30 * density), (int) (60 * density), (int) (30 * density), 0);

        TextView title = new TextView(activity);
        title.setText("服务器地址");
        title.setTextSize(UIManager.getInstance().FontSize16);
        title.setTextColor(Color.parseColor("#333333"));
        addView(title);

        _urlview = new LInputView(activity);
        _urlview.setSingleLine(true);
        _urlview.setTextSize(UIManager.getInstance().FontSize15);
        _urlview.setText(Global.getInstance().getServerUrl());
        addView(_urlview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView save = new TextView(activity);
        save.setText("保 存");
        save.setGravity(Gravity.CENTER);
        save.setTextColor(Color.WHITE);
        save.setTextSize(UIManager.getInstance().FontSize16);
        save.setBackgroundColor(Color.parseColor("#2296e7"));
        save.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                save();
            }
        });
        // The button fills the width at a fixed height of 44 dp.
        addView(save, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (44 * density)));
    }

    public void setListener(ILoginSettingListener listener)
    {
        _listener = listener;
    }

    private void save()
    {
        // If any step throws, the remaining steps are skipped and the listener is not called.
        try
        {
            String url = _urlview.getText().toString().trim();
            if(!TextUtils.isEmpty(url))
            {
                LoginSettingInfo info = new LoginSettingInfo();
                // A UUID without its dashes, so the id is 32 hex characters.
                info.setId(UUID.randomUUID().toString().replace("-", ""));
                info.setServerUrl(url);
                info.setCreattime(new Date());
                // Every save inserts a new row, so earlier addresses stay in the table.
                LDBHelper.create(_activity, LoginSettingInfo.class, info);
                // The row is written before Global changes, so a failed insert leaves the current
                // URL in place.
                Global.getInstance().setServerUrl(url);
                Global.getInstance().clean();
                // The listener is optional and must be set before the button is tapped to hear
                // about the change.
                if(_listener != null)
                {
                    _listener.onSettingFinish();
                }
            }
        }
        catch(Exception e)
        {

        }
    }
}
