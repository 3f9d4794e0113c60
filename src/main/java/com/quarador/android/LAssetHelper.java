/*
 * Copies one asset file, or a whole asset directory tree, from the app's assets to a filesystem
 * path, recursing through AssetManager.list. init must be given a Context first; until then every
 * copy returns false.
 */
package com.quarador.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class LAssetHelper
{
    private static LAssetHelper instance = null;
    private Context context = null;

    /**
     * An asset with children counts as a directory: the target directory is created and each child
     * is copied into it, stopping at the first failure. Example: copy("web", "/x/web") writes
     * web/index.html to /x/web/index.html. An asset without children is streamed to path in 1 KB
     * chunks.
     */
    public boolean copy(String asset, String path)
    {
        boolean ret = false;
        try
        {
            if (context != null &&
        	!TextUtils.isEmpty(asset) && !TextUtils.isEmpty(path))
            {
            	AssetManager assetMgr = context.getAssets();
                File file = new File(path);
                
                if (assetMgr != null)
                {
                	String[] files = assetMgr.list(asset);
                	if (files != null)
                    {
                    	if(files.length > 0)
                    	{
                    		file.mkdirs();
                    		int num = files.length;
                			for(int i=0; i < num; i++)
                			{
                				String name = files[i];
                				if("".equals(asset))
                				{
                					ret = copy(name, path + File.separator + name);
                					if (!ret)
                					{
                						break;
                					}
                				}
                				else
                				{
                					ret = copy(asset + File.separator + name, path + File.separator + name);
                					if (!ret)
                					{
                						break;
                					}
                				}
                			}
                    	}
                    	else
                    	{
                    		InputStream is = assetMgr.open(asset);
	                        if (is != null)
	                        {
	                            int len;
	                            byte[] buffer = new byte[1024];
	                            FileOutputStream fos = new FileOutputStream(new File(path));
	                            while (-1 != (len = is.read(buffer)))
	                            {
	                                fos.write(buffer, 0, len);
	                            }
	                            fos.flush();
	                            is.close();
	                            fos.close();
	                            ret = true;
	                        }
                    	}
                    }
                }
            }
        }
        catch (Exception e)
        {

        }
        // ret stays false on any exception, so false covers a missing context, empty arguments, a
        // missing asset and I/O errors.
        return ret;
    }

    public void init(Context ctx)
    {
        this.context = ctx;
    }

    /**
     * Lazily created singleton; synchronized so concurrent first calls share one instance.
     */
    public static synchronized LAssetHelper getInstance()
    {
        if (instance == null)
        {
            instance = new LAssetHelper();
        }
        return instance;
    }
}
