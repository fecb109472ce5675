/*
 * Checks and requests Android runtime permissions. requestPermissions first shows a dialog with
 * one reason line per permission. Only its positive button leads to the system request, made
 * through the Activity that GlinkSdk.getActivity returns; with no Activity, nothing is asked.
 */
package com.naver.plug.cafe.ui.write;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.ui.AlertDialogFragmentView;
import com.naver.plug.cafe.ui.PermissionDialogFragmentView;

/**
 * Runtime permissions: tells the user why they are needed, then asks the system through the host
 * Activity. The answer reaches the host Activity's onRequestPermissionsResult.
 */
public class PermissionHelper {

    /**
     * True only when every permission is granted; an empty array gives true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Context context, final int requestCode, final String[] permissions) {
        // Reasons line up with permissions by index, and both storage permissions map to the same
        // text, so asking for read and write shows that text twice.
        String[] reasons = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            reasons[i] = reasonOf(context, permissions[i]);
        }

        PermissionDialogFragmentView.builder(context, reasons)
                .setTitle(context.getString(R.string.permission_title))
                .setListener(new AlertDialogFragmentView.AlertDialogListener() {
                    @Override
                    public void onPositive(DialogInterface dialog, int which) {
                        Activity activity = GlinkSdk.getActivity();
                        if (activity != null) {
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        }
                    }
                })
                .show();
    }

    private static String reasonOf(Context context, String permission) {
        switch (permission) {
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return context.getString(R.string.permission_storage_reason);
            default:
                // A permission without a reason string shows its own name, e.g.
                // android.permission.CAMERA.
                return permission;
        }
    }
}
