/*
 * Helpers for Android runtime permissions: hasPermission checks one permission, and
 * requestPermissions asks only for those still missing. Both treat devices below Android M as
 * granted, since permissions there are granted at install.
 */
package mdd.irbis.mpos.appPay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

//------------------------------------------------------------------------------
//Runtime permission helpers
//------------------------------------------------------------------------------
public class Permission
{
    /**
     * Request code passed to requestPermissions; the activity's onRequestPermissionsResult
     * receives it.
     */
    public static final int PERMISSION_REQUEST_CODE = 200;

    //------------------------------------------------------------------------------
    public static boolean hasPermission(Context context, String perm)
    {
        // Short-circuits before checkSelfPermission, which exists only from Android M on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M  ||  context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when a request was actually sent; the answer arrives asynchronously in
     * onRequestPermissionsResult. False means all were granted, no permissions were passed, or the
     * device is below Android M.
     */
    public static boolean requestPermissions(Activity activity, String ...perms)
    {
        boolean     ret = false;
        ArrayList<String> permissions = new ArrayList<String>();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            for (String perm : perms)
            {
                if (!hasPermission(activity, perm))
                   permissions.add(perm);
            }

            if (permissions.size() > 0)
            {
                activity.requestPermissions(permissions.toArray(new String[permissions.size()]), PERMISSION_REQUEST_CODE);
                ret = true;
            }
        }

        return ret;
    }


    //------------------------------------------------------------------------------
}
//------------------------------------------------------------------------------
