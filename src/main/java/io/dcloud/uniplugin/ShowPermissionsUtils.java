/*
 * Runs a two-step permission flow for camera and storage. When access is missing, a
 * PermissionTipDialog explains why, and the system request through XXPermissions starts only when
 * the user taps its go button; when access is already granted, the request starts directly. The
 * result is reported through PermissionCallBack, with success only when every requested permission
 * was granted. If access ends up denied for good, a toast points the user to the app's permission
 * settings and that settings page opens. Both flows share one lazily built instance, whose dialog
 * fields let the result handlers close any tip that is still showing.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import io.dcloud.uniplugin.utils.ToastUtil;

import java.util.List;

public class ShowPermissionsUtils {
    /**
     * Holds the last camera tip that was shown; each call with missing access replaces it, and the
     * result handlers close it if it is still up.
     */
    private PermissionTipDialog tipPopUpViewCamera;//相机权限
    /**
     * Plays the same role as the camera field, for the storage flow.
     */
    private PermissionTipDialog tipPopUpViewStorage;//存储权限

    public static final String[] CAMERA_PERMISSION = new String[]{Manifest.permission.CAMERA};
    /**
     * Storage asks for write and read together, so a grant counts as success only when both are
     * given.
     */
    public static final String[] STORAGE_PERMISSION = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * onPermissionFailed is used both for a refusal and for a grant that covers only some of the
     * requested permissions.
     */
    public interface PermissionCallBack {
        void onPermissionSuccess();
        void onPermissionFailed();
    }
    private static ShowPermissionsUtils utils;

    /**
     * Built on the first call and then kept in a static field, so the dialog fields below are
     * shared by every caller.
     */
    public static ShowPermissionsUtils getInstance() {
        if (utils == null) {
            utils = new ShowPermissionsUtils();
        }
        return utils;
    }

    /**
     * If camera access is missing, nothing is requested until the user taps the dialog's go
     * button. Cancel only closes the dialog and calls neither callback method. If access is
     * already granted, the request runs at once. appName fills the %s, so a null name shows as
     * "null".
     */
    public void showCameraPermission(Context context, String appName, PermissionCallBack callBack) {
        if (!XXPermissions.isGranted(context, CAMERA_PERMISSION)) {
            String desc = String.format("%s需要您的相机权限，用于拍照、录像功能，以正常使用相关服务。", appName);
            tipPopUpViewCamera = new PermissionTipDialog(context, "相机权限使用说明", desc, new PermissionTipDialog.OnAuthClickListener() {
                @Override
                public void onAuthClick() {
                    permissionCamera(context, callBack);
                }
            });
            tipPopUpViewCamera.show();
        } else {
            permissionCamera(context, callBack);
        }
    }

    /**
     * Asks the system for camera access and turns the XXPermissions result into a call on the
     * PermissionCallBack.
     */
    private void permissionCamera(Context context, PermissionCallBack callBack) {
        XXPermissions.with(context)
                .permission(CAMERA_PERMISSION)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // Closes a tip that is still showing and leaves a tip that was dismissed
                        // or never created alone.
                        if (tipPopUpViewCamera != null && tipPopUpViewCamera.isShowing()) {
                            tipPopUpViewCamera.dismiss();
                        }
                        if (all) {
                            if (callBack != null) {
                                callBack.onPermissionSuccess();
                            }
                        } else {
                            if (callBack != null) {
                                callBack.onPermissionFailed();
                            }
                            // This cast needs the context to be an Activity whenever access is not
                            // fully granted.
                            if (XXPermissions.isPermanentDenied((Activity) context, CAMERA_PERMISSION)) {
                                ToastUtil.showCenter(context, "请前往“设置-应用信息-权限管理,开启APP的相关权限");
                                // Opens the app's permission settings because the access has been
                                // denied for good.
                                XXPermissions.startPermissionActivity(context, CAMERA_PERMISSION);
                            }
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        if (tipPopUpViewCamera != null && tipPopUpViewCamera.isShowing()) {
                            tipPopUpViewCamera.dismiss();
                        }
                        if (callBack != null) {
                            callBack.onPermissionFailed();
                        }
                        if (XXPermissions.isPermanentDenied((Activity) context, CAMERA_PERMISSION)) {
                            ToastUtil.showCenter(context, "请前往“设置-应用信息-权限管理,开启APP的相关权限");
                            XXPermissions.startPermissionActivity(context, CAMERA_PERMISSION);
                        }
                    }
                });
    }

    /**
     * Follows the same steps as showCameraPermission, using the storage dialog text and both
     * storage permissions; appName fills the %s in the description.
     */
    public void showStoragePermission(Context context, String appName, PermissionCallBack callBack) {
        if (!XXPermissions.isGranted(context, STORAGE_PERMISSION)) {
            String desc = String.format("%s需要您的存储权限，用于保存图片、视频、文件，或读取相册内容，以正常使用相关服务。", appName);
            tipPopUpViewStorage = new PermissionTipDialog(context, "存储权限使用说明", desc, new PermissionTipDialog.OnAuthClickListener() {
                @Override
                public void onAuthClick() {
                    permissionStorage(context, callBack);
                }
            });
            tipPopUpViewStorage.show();
        } else {
            permissionStorage(context, callBack);
        }
    }

    private void permissionStorage(Context context, PermissionCallBack callBack) {
        XXPermissions.with(context)
                .permission(STORAGE_PERMISSION)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (tipPopUpViewStorage != null && tipPopUpViewStorage.isShowing()) {
                            tipPopUpViewStorage.dismiss();
                        }
                        // For example, if the user allows reading but refuses writing, all is
                        // false, so this branch calls onPermissionFailed even though one
                        // permission was granted.
                        if (all) {
                            if (callBack != null) {
                                callBack.onPermissionSuccess();
                            }
                        } else {
                            if (callBack != null) {
                                callBack.onPermissionFailed();
                            }
                            // Checks both storage permissions, and the toast and settings jump
                            // follow only when the library reports them as denied for good.
                            if (XXPermissions.isPermanentDenied((Activity) context, STORAGE_PERMISSION)) {
                                ToastUtil.showCenter(context, "请前往“设置-应用信息-权限管理,开启APP的相关权限");
                                XXPermissions.startPermissionActivity(context, STORAGE_PERMISSION);
                            }
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        if (tipPopUpViewStorage != null && tipPopUpViewStorage.isShowing()) {
                            tipPopUpViewStorage.dismiss();
                        }
                        if (callBack != null) {
                            callBack.onPermissionFailed();
                        }
                        // The cast here also requires the context to be an Activity.
                        if (XXPermissions.isPermanentDenied((Activity) context, STORAGE_PERMISSION)) {
                            ToastUtil.showCenter(context, "请前往“设置-应用信息-权限管理,开启APP的相关权限");
                            XXPermissions.startPermissionActivity(context, STORAGE_PERMISSION);
                        }
                    }
                });
    }
}
