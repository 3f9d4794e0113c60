/*
 * Alert whose body holds one row per saved LoginUserInfo, newest first, each with a tappable name
 * and a delete label. Choosing a name passes it to the dialog listener and dismisses; deleting
 * removes the matching row and rebuilds the list while the dialog stays open. The rows call this
 * class's own ILoginUserItemListener methods.
 */
package com.quarador.sgp.phone.login;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.quarador.android.UIManager;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.LoginUserInfo;
import com.quarador.android.widget.LAlert;

import java.util.List;

/**
 * Lists the saved accounts; picking one hands its user name back, 删除 removes it.
 */
public class LoginUserDialog extends LAlert implements ILoginUserItemListener
{
    private ILoginUserDialogListener _listener = null;

    public LoginUserDialog(Context context)
    {
        super(context);
        setTitle("切换账号");
        // The list is built at construction, so it shows the table as it was then until a delete
        // rebuilds it.
        loadUsers();
    }

    public void setLoginUserDialogListener(ILoginUserDialogListener listener)
    {
        _listener = listener;
    }

    private void loadUsers()
    {
        try
        {
            // Clearing first lets the delete path call this again without duplicating rows.
            getBodyView().removeAllViews();
            QueryBuilder qb = LDBHelper.getQueryBuilder(getContext(), LoginUserInfo.class);
            // Descending on the creattime column, so the most recently created account is on top.
            qb.orderBy("creattime", false);
            List<LoginUserInfo> list = LDBHelper.query(getContext(), LoginUserInfo.class, qb.prepare());
            // A null result leaves the body empty; a query exception does the same, since the
            // clear has already run.
            for(int i = 0; list != null && i < list.size(); i++)
            {
                getBodyView().addView(createItem(list.get(i).getUserName()));
            }
        }
        catch(Exception e)
        {

        }
    }

    private View createItem(final String userName)
    {
        LinearLayout item = new LinearLayout(getContext());
        item.setGravity(Gravity.CENTER_VERTICAL);
        // Padding is in raw pixels, 20 above and below, not scaled by density.
        item.setPadding(0, 20, 0, 20);
        TextView name = new TextView(getContext());
        name.setText(userName);
        name.setTextSize(UIManager.getInstance().FontSize16);
        name.setTextColor(Color.parseColor("#333333"));
        name.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onLoginUserSelected(userName);
            }
        });
        // Zero width with weight 1 lets the name take all the space left beside the delete label.
        item.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView delete = new TextView(getContext());
        delete.setText("删除");
        delete.setTextColor(Color.parseColor("#E64340"));
        delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onLoginUserDelete(userName);
            }
        });
        item.addView(delete);
        return item;
    }

    @Override
    public void onLoginUserSelected(String src)
    {
        if(_listener != null)
        {
            _listener.onLoginUserDialogFinish(src);
        }
        // Dismisses even when no listener is set.
        dismiss();
    }

    @Override
    public void onLoginUserDelete(String src)
    {
        // Looks the row up by id using the user name; when nothing matches, nothing is deleted but
        // the list is still reloaded.
        LoginUserInfo info = LDBHelper.queryForId(getContext(), LoginUserInfo.class, src);
        if(info != null)
        {
            LDBHelper.delete(getContext(), LoginUserInfo.class, info);
        }
        loadUsers();
    }
}
