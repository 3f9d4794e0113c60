/*
 * Keeps a list of runtime permission names, checks whether the app holds them and asks the user
 * for any that are missing, optionally after a confirmation dialog. The list starts with eight
 * defaults, and callers change it with addPermission, removePermission and removeAllPermission
 * before calling requestPermission. If every listed permission is already held, or the device or
 * target level predates runtime permissions, requestPermission calls finish(), which notifies each
 * registered IPermissionListener. Otherwise it issues the system request with request code 1 and
 * does not notify listeners itself. getInstance hands out one shared instance, so its list,
 * listeners and dialog texts are shared by all callers that use it.
 */
package com.quarador.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;

import com.quarador.android.widget.LAlert;

import java.util.ArrayList;

public class LPermissionHelper {
    public final static String PERMISSION_READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    public final static String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    public final static String PERMISSION_READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    public final static String PERMISSION_SEND_SMS = "android.permission.SEND_SMS";
    public final static String PERMISSION_CALL_PHONE = "android.permission.CALL_PHONE";
    public final static String PERMISSION_CAMERA = "android.permission.CAMERA";
    public final static String PERMISSION_ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    public final static String PERMISSION_ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
    public final static String PERMISSION_USE_FINGERPRINT = "android.permission.USE_FINGERPRINT";
    public final static String PERMISSION_RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    public final static String PERMISSION_READ_CONTACTS = "android.permission.READ_CONTACTS";
    public final static String PERMISSION_GET_ACCOUNTS = "android.permission.GET_ACCOUNTS";
    public final static String PERMISSION_READ_SMS = "android.permission.READ_SMS";
    public final static String PERMISSION_RECEIVE_SMS = "android.permission.RECEIVE_SMS";

    /**
     * Permission names in insertion order. addPermission keeps out duplicates, and the whole list
     * goes to the system request as one array.
     */
    private final ArrayList<String> permissions = new ArrayList<String>();
    /**
     * Listeners notified by finish(). addListener rejects an entry equal to one already present.
     */
    private final ArrayList<IPermissionListener> listeners = new ArrayList<IPermissionListener>();
    /**
     * Default dialog title, content and button labels. setTitle, setContent and setButtonText
     * replace them, and showAlertDialog reads them only when it builds the dialog.
     */
    private String alertTitle = "权限申请提示";
    private String alertContent = "正在准备申请应用权限，是否执行申请？";
    private String positiveButtonText = "确定申请";
    private String negativeButtonText = "退出应用";
    /**
     * When false, requestPermission goes straight to the system request. When true, the dialog is
     * shown first.
     */
    private boolean showAlert = false;

    /**
     * Seeds the list with eight defaults. Call removeAllPermission first to request only a custom
     * set.
     */
    public LPermissionHelper() {
        if(permissions != null) {
            permissions.add(PERMISSION_READ_EXTERNAL_STORAGE);
            permissions.add(PERMISSION_WRITE_EXTERNAL_STORAGE);
            permissions.add(PERMISSION_READ_PHONE_STATE);
            permissions.add(PERMISSION_CAMERA);
            permissions.add(PERMISSION_ACCESS_FINE_LOCATION);
            permissions.add(PERMISSION_ACCESS_COARSE_LOCATION);
            permissions.add(PERMISSION_READ_CONTACTS);
            permissions.add(PERMISSION_RECEIVE_SMS);
        }
    }

    /**
     * Builds a dialog that ignores back presses and outside touches, so the user must pick a
     * button. The positive button has type 1 and the negative type 2, and the listener receives
     * that type. A failure while building or showing the dialog is swallowed, and then no request
     * follows.
     */
    private void showAlertDialog(Context context, LAlert.OnLAlertListener listener) {
        try {
            LAlert alert = new LAlert(context);
            if(alert != null) {
                alert.setCancelable(false);
                alert.setCanceledOnTouchOutside(false);
                alert.setFilletRadius(6.f);
                alert.setTitle(alertTitle);
                alert.setContent(alertContent);
                alert.addButton(1, positiveButtonText);
                alert.addButton(2, negativeButtonText);
                alert.setListener(listener);
                alert.show();
            }
        }catch(Exception ex) {

        }finally {

        }
    }

    public void setShowAlert(boolean value) {
        this.showAlert = value;
    }

    public void setTitle(String title) {
        this.alertTitle = title;
    }

    public void setContent(String content) {
        this.alertContent = content;
    }

    public void setButtonText(String positiveText, String negativeText) {
        this.positiveButtonText = positiveText;
        this.negativeButtonText = negativeText;
    }

    public void addListener(IPermissionListener listener) {
        if(listeners != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(IPermissionListener listener) {
        if(listeners != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Skips null or empty names and names already present (compared with equals), so adding the
     * same permission twice leaves one entry.
     */
    public void addPermission(String permission) {
        try {
            if(!TextUtils.isEmpty(permission) && permissions != null) {
                boolean find = false;
                for(int i = 0; i < permissions.size(); i++) {
                    String temp = permissions.get(i);
                    if(permission.equals(temp)) {
                        find = true;
                        break;
                    }
                }

                if(!find) {
                    permissions.add(permission);
                }
            }
        }catch(Exception ex) {

        }finally {

        }
    }

    /**
     * Removes the first equal entry. Unknown, null or empty names leave the list unchanged.
     */
    public void removePermission(String permission) {
        try {
            if(!TextUtils.isEmpty(permission) && permissions != null && permissions.contains(permission)) {
                permissions.remove(permission);
            }
        }catch(Exception ex) {

        }finally {

        }
    }

    public void removeAllPermission() {
        if(permissions != null) {
            permissions.clear();
        }
    }

    /**
     * Opens the system app-details screen for this package, where the user can change the app's
     * permissions by hand. The resolveActivity check skips startActivity when no activity handles
     * the intent.
     */
    public void startSettings(Context context) {
        if(context != null) {
            try {
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                if(intent != null) {
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);
                    if(intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                }
            }catch(Exception ex) {

            }finally {

            }
        }
    }

    /**
     * Calls onPermissionFinish on each listener registered at call time. Looping over a copy lets
     * a listener add or remove listeners inside its callback without shifting the loop's indices.
     * An exception from one listener stops the ones after it.
     */
    public void finish() {
        try {
            if(listeners != null && listeners.size() > 0) {
                ArrayList<IPermissionListener> list = new ArrayList<IPermissionListener>(listeners);
                for(int i = 0; i < list.size(); i++) {
                    list.get(i).onPermissionFinish();
                }
            }
        }catch(Exception ex) {

        }finally {

        }
    }

    /**
     * Returns whether one permission is granted. The check runs only on API 23 (M) and later. It
     * returns true below M, when the context is null, the name is empty, the package info is
     * unavailable or a lookup throws. Apps targeting M or later use Context.checkSelfPermission,
     * and apps targeting older levels use the support library's PermissionChecker.
     */
    public boolean checkPermission(Context context, String permission) {
        if(context != null && !TextUtils.isEmpty(permission)) {
            try {
                PackageManager manager = context.getPackageManager();
                if(manager != null) {
                    PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                    if(info != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                        if(info.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M) {
                            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                        }else {
                            return PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
                        }
                    }
                }
            }catch(Exception ex) {

            }finally {

            }
        }
        return true;
    }

    /**
     * The context must be an Activity, because the request goes through ActivityCompat on it. With
     * any other context the cast throws, the outer catch swallows it, and nothing is requested.
     */
    public void requestPermission(final Context context) {
        try {
            if (context != null && permissions != null) {
                // Starts true, so below M, or when the package info cannot be read, everything
                // counts as granted and the method goes to finish().
                boolean hasAllPermission = true;
                PackageManager manager = context.getPackageManager();
                if (manager != null) {
                    PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                    if (info != null) {
                        int targetSdkVersion = info.applicationInfo.targetSdkVersion;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                                // The check API depends on the target level, as in
                                // checkPermission, and the loop stops at the first missing grant.
                                // Example: with the list [READ_EXTERNAL_STORAGE, CAMERA] and only
                                // storage granted, the second check makes the flag false and the
                                // loop breaks, so a request follows.
                                for (int i = 0; i < permissions.size(); i++) {
                                    hasAllPermission = hasAllPermission && context.checkSelfPermission(permissions.get(i)) == PackageManager.PERMISSION_GRANTED;
                                    if (!hasAllPermission) {
                                        break;
                                    }
                                }
                            } else {
                                for (int i = 0; i < permissions.size(); i++) {
                                    hasAllPermission = hasAllPermission && PermissionChecker.checkSelfPermission(context, permissions.get(i)) == PermissionChecker.PERMISSION_GRANTED;
                                    if (!hasAllPermission) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                if (!hasAllPermission) {//需要申请权限
                    if (!showAlert) {
                        // Requests the whole list, granted entries included, with request code 1.
                        // The answer arrives in the Activity's permission-result callback, not in
                        // this class.
                        ActivityCompat.requestPermissions((Activity) context, permissions.toArray(new String[permissions.size()]), 1);
                    } else {
                        showAlertDialog(context, new LAlert.OnLAlertListener() {
                            @Override
                            public void onLAlertButtonClick(LAlert alert, int buttonType, String buttonText) {
                                try {
                                    // The dialog is dismissed and OnDestroy is called on it before
                                    // the choice is acted on. Type 1 issues the same request as
                                    // above, and any other type posts the AppFinish event through
                                    // FrameworkManager instead.
                                    if(alert != null) {
                                        alert.dismiss();
                                        alert.OnDestroy();
                                    }

                                    if (1 == buttonType) {
                                        ActivityCompat.requestPermissions((Activity) context, permissions.toArray(new String[permissions.size()]), 1);
                                    } else {
                                        FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.AppFinish, "appfinish");
                                    }
                                } catch (Exception ex) {

                                } finally {

                                }
                            }

                            @Override
                            public void onLAlertCancel(LAlert alert) {

                            }
                        });
                    }
                } else {
                    // Nothing is missing, so listeners are told at once.
                    finish();
                }
            }
        }catch(Exception ex) {

        }finally {

        }
    }

    public interface IPermissionListener {
        void onPermissionFinish();
    }

    private static LPermissionHelper instance = null;
    /**
     * Creates the shared helper lazily. The method is synchronized, so concurrent first calls
     * cannot create two. The constructor stays public, so separately built instances keep their
     * own list and listeners.
     */
    public synchronized static LPermissionHelper getInstance() {
        if(instance == null) {
            instance = new LPermissionHelper();
        }
        return instance;
    }

}
