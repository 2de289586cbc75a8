/*
 * Runs a network install of a project's app. onCreate starts the install request with this
 * fragment as listener and registers a receiver for package removals, while a progress dialog
 * waits. When onFetch reports the package, an installed app leads to an uninstall prompt and a
 * missing one to an install prompt. Confirming the uninstall opens the system uninstaller and arms
 * the receiver, which raises the install prompt once that package is removed. Confirming the
 * install calls download, and onDownloaded starts the system installer for the file; mIsCanceled
 * makes later callbacks return early.
 */
package mobi.evvanix.plugins.debugger.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.api.APIError;
import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.api.cloud.protocol.NetworkInstallProtocol;
import mobi.evvanix.plugins.debugger.api.cloud.protocol.NetworkInstallProtocol.NetworkInstallInterface;
import mobi.evvanix.plugins.debugger.listener.OnNetworkInstallListener;
import mobi.evvanix.plugins.debugger.util.DateUtil;

public class NetworkInstallDialogFragment extends BaseDialogFragment implements OnNetworkInstallListener {

  /**
   * Argument key for the project id; when it is absent onCreate dismisses at once and starts
   * nothing.
   */
  public static final String KEY_PROJECT_ID = "key_projectId";

  /**
   * Registered from onCreate but ignores broadcasts until the uninstall confirmation sets all
   * three fields; -1 marks a build time that has not been set.
   */
  private class AppUninstalledReceiver extends BroadcastReceiver {

    private int mBuildTime = -1;
    private String mPackageName;
    private NetworkInstallInterface mInstallInterface;

    public void setBuildTime(int buildTime) {
      mBuildTime = buildTime;
    }

    public void setPackageName(String packageName) {
      mPackageName = packageName;
    }

    public void setInstallInterface(NetworkInstallInterface installInterface) {
      mInstallInterface = installInterface;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if (mIsCanceled) {
        return;
      }
      // Package removal broadcasts carry a package: URI whose scheme-specific part is the package
      // name, so only removal of the app being replaced continues the flow.
      if (mPackageName != null
              && mInstallInterface != null
              && mBuildTime != -1
              && intent.getData().getSchemeSpecificPart().equals(mPackageName)) {
        showInstallConfirmationDialog(mInstallInterface, mPackageName, mBuildTime);
        // One matching removal is enough; unregistering also clears mUninstallReceiver, so
        // onDestroy skips it.
        unregisterUninstallReceiver();
      }
    }
  }

  /**
   * Set by dismiss and onCancel; the asynchronous callbacks check it so that a closed dialog does
   * not go on to prompt or install.
   */
  private boolean mIsCanceled;
  private AppUninstalledReceiver mUninstallReceiver;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    String projectId = args.getString(KEY_PROJECT_ID);
    mIsCanceled = false;

    if (projectId == null) {
      dismiss();
      return;
    }

    CloudWebService cloudWebService = CloudWebService.getInstance(getApplicationContext());
    cloudWebService.startNetworkInstall(projectId, this);

    mUninstallReceiver = new AppUninstalledReceiver();
    IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
    filter.addDataScheme("package");
    // Registered on the activity, so it is unregistered on the same activity through
    // unregisterUninstallReceiver, at the latest in onDestroy.
    getActivity().registerReceiver(mUninstallReceiver, filter);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    ProgressDialog insDialog = getProgressDialog();
    insDialog.setMessage(getString(R.string.monacad_please_wait));
    return insDialog;
  }

  @Override
  public void onDestroy() {
    unregisterUninstallReceiver();
    super.onDestroy();
  }

  @Override
  public void dismiss() {
    mIsCanceled = true;
    super.dismiss();
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    mIsCanceled = true;
    super.onCancel(dialog);
  }

  @Override
  public void onError(APIError error) {
    if (mIsCanceled || isDetached()) {
      return;
    }
    // The reason is shown as a long toast only while an activity is attached, then the progress
    // dialog is closed.
    if (getActivity() != null) {
      Toast.makeText(getActivity(), error.getReason(), Toast.LENGTH_LONG).show();
    }
    dismiss();
  }

  @Override
  public void onFetch(final NetworkInstallProtocol.NetworkInstallInterface installInterface,
                      final String packageName, final int buildTime) {
    if (mIsCanceled || isDetached()) {
      return;
    }
    PackageManager packageManager = getActivity().getPackageManager();
    boolean installed = true;
    // getApplicationInfo throws NameNotFoundException for a package that is not present; that
    // exception and a NullPointerException both count as not installed.
    try {
      packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException | NullPointerException e) {
      installed = false;
    }

    if (installed) {
      showUninstallConfirmationDialog(installInterface, packageName, buildTime);
    } else {
      showInstallConfirmationDialog(installInterface, packageName, buildTime);
    }
  }

  private void showUninstallConfirmationDialog(
          final NetworkInstallInterface command, final String packageName, final int buildTime) {
    AlertDialogFragment dialog = new AlertDialogFragment();
    dialog.setTitle(getString(R.string.monacad_network_install));
    dialog.setMessage(getString(R.string.monacad_network_install_already_installed, packageName));
    // Answering no skips the uninstall and goes on to ask about installing over the existing app.
    dialog.setNegativeButton(getString(R.string.monacad_no), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        showInstallConfirmationDialog(command, packageName, buildTime);
      }
    });
    dialog.setPositiveButton(getString(R.string.monacad_yes), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The receiver is armed before the uninstaller starts, so the removal broadcast finds the
        // package name, build time and install command already in place.
        mUninstallReceiver.setBuildTime(buildTime);
        mUninstallReceiver.setPackageName(packageName);
        mUninstallReceiver.setInstallInterface(command);
        Uri packageUri = Uri.fromParts("package", packageName, null);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        startActivity(uninstallIntent);
      }
    });
    // Both prompts are non-cancelable, so the user must answer yes or no.
    dialog.setCancelable(false);
    dialog.show(getFragmentManager(), "uninstall_confirm");
  }

  private void showInstallConfirmationDialog(
          final NetworkInstallInterface command, String packageName, int buildTime) {
    AlertDialogFragment dialog = new AlertDialogFragment();
    dialog.setTitle(getString(R.string.monacad_network_install));
    dialog.setMessage(getString(R.string.monacad_network_install_confirm, packageName, getDateString(buildTime)));
    dialog.setNegativeButton(getString(R.string.monacad_no), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Declining closes this fragment, which also marks it canceled.
        dismiss();
      }
    });
    dialog.setPositiveButton(getString(R.string.monacad_yes), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        command.download();
      }
    });
    dialog.setCancelable(false);
    dialog.show(getFragmentManager(), "install_confirm");
  }

  private String getDateString(int buildTime) {
    // buildTime is in seconds and is widened to long before multiplying, since 1,500,000,000 *
    // 1000 would overflow an int's maximum of 2,147,483,647.
    Date date = new Date((long) buildTime * 1000);
    return DateUtil.format(date, "yyyy/MM/dd kk:mm");
  }

  @Override
  public void onDownloaded(final String filePath) {
    if (mIsCanceled || isDetached()) {
      return;
    }
    File file = new File(filePath);
    if (file.exists()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        installIntent.setData(getFileUri(getActivity(), file));
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivity(installIntent);
      } else {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
      }
    } else {
      onError(new APIError(APIError.CODE_INTERNAL, "failed to load local apk file"));
    }
    // The fragment closes once the installer is launched or the error has been reported.
    dismiss();
  }

  Uri getFileUri(Context context, File file) {
    // The authority must match a FileProvider declared by the host app, or getUriForFile throws
    // IllegalArgumentException.
    String authority = context.getPackageName() + ".monacad_provider";
    return FileProvider.getUriForFile(context, authority, file);
  }

  private void unregisterUninstallReceiver() {
    if (mUninstallReceiver != null) {
      getActivity().unregisterReceiver(mUninstallReceiver);
      // already unregistered; avoid a second unregister in onDestroy
      mUninstallReceiver = null;
    }
  }
}
