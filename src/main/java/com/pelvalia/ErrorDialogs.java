/*
 * Turns server error codes and device states into user feedback: toasts, maintenance,
 * no-connection and GPS dialogs, and optionally finishing the activity. handleResponseError is the
 * entry point; it reports whether it handled the code, so the caller can fall back for the rest.
 * Toasts and the no-connection runnable are posted through runOnUiThread, so those paths work from
 * a background thread. The listener classes in this package back the dialog buttons.
 */
package com.pelvalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.widget.Toast;

import com.pelvalia.data.message.MessageBus;
import com.pelvalia.player.R;
import com.pelvalia.request.BaseResponse;
import com.pelvalia.ui.MessageDialogBuilder;
import com.pelvalia.util.LogTags;

public class ErrorDialogs {

    private static final String TAG = LogTags.tagFor(ErrorDialogs.class);

    public static void showMaintenanceError(Context context) {
        // The no-op listener means OK only closes the dialog.
        showMaintenanceDialog(context, new NoOpClickListener());
    }

    public static void showMaintenanceDialog(Context context, DialogInterface.OnClickListener listener) {
        new MessageDialogBuilder(context, R.string.error_maintenance, false)
                .setTitle(R.string.error_maintenance_title)
                .setPositiveButton(R.string.ok, listener)
                .create()
                .show();
    }

    // Returns true when the response's error code was handled here
    public static boolean handleResponseError(final Activity activity, BaseResponse response, boolean finishOnDone, int maintenanceReset, boolean sensitive) {
        boolean handled = false;
        switch (response.getErrorCode()) {
            case 4:
                // Code 4 defers to MessageBus and returns its answer instead of the handled flag.
                return MessageBus.getInstance().showMessage(finishOnDone, response.getMessage());
            case 911:
                handled = true;
                showMaintenanceError(activity);
                break;
            // These codes count as handled but show nothing.
            case 30:
            case 42:
            case 45:
            case 46:
                handled = true;
                break;
            case -2:
            case -1:
                handled = true;
                // Both -1 and -2 give the same toast; with finishOnDone the activity then
                // finishes.
                showToastAndFinish(activity, R.string.unable_to_connect, finishOnDone);
                break;
            case -3:
                handled = true;
                showToastAndFinish(activity, R.string.status_something_went_wrong, finishOnDone);
                break;
            case -10:
                handled = true;
                // For -10, NoConnectionRunnable chooses between a dialog and a toast depending on
                // finishOnDone.
                activity.runOnUiThread(new NoConnectionRunnable(finishOnDone, activity));
                break;
            case -4:
                handled = true;

                // Unlike the toast cases, this check runs directly rather than through
                // runOnUiThread.
                ErrorDialogs.checkLocationProviders(activity);
                break;
            case 57:
                handled = true;
                showToastAndFinish(activity, R.string.error_player_expired, finishOnDone);
                break;
            case 55:
                handled = true;
                showToastAndFinish(activity, R.string.error_oauth_timestamp_invalid, finishOnDone);
                break;
            case 56:
                handled = true;
                showToastAndFinish(activity, R.string.error_oauth_verification_failed, finishOnDone);
                break;
            default:
                // Unknown codes leave handled false, so the caller can deal with them.
                break;
        }
        return handled;
    }

    private static void showToastAndFinish(Activity activity, int textId, boolean finish) {
        activity.runOnUiThread(new ErrorToastRunnable(activity, textId, finish));
    }

    public static void showGpsDisabledDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.openGPSSettingPrompt)
                .setTitle(R.string.toast_gps_disabled)
                .setPositiveButton(R.string.yes, new OpenLocationSettingsListener(context))
                .setNegativeButton(R.string.no, new DismissClickListener())
                .create().show();
    }

    public static void showNoConnectionDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.no_connection_message);

        builder.setTitle(R.string.error_no_connection)
                .setPositiveButton(R.string.no_connection_settings,
                        new OpenWirelessSettingsListener(context))
                .setNegativeButton(R.string.ok, new DismissClickListener())
                .show();
    }

    public static void checkLocationProviders(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // If either GPS or network location is enabled, the user is told to wait; with both off,
        // the GPS settings dialog is offered.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Toast.makeText(context.getApplicationContext(), R.string.status_waiting_location,
                    Toast.LENGTH_SHORT).show();
        } else {
            showGpsDisabledDialog(context);
        }
    }
}
