/*
 * Adapts an abstract flow manager to Android. It installs itself as the shared instance and runs
 * the base class's event handling, step results and error recovery on background AsyncTasks. It
 * also reports root status, camera presence and update launches using the current activity. A
 * counter guarded by a ReentrantLock tracks pending tasks: tryStartTask claims a slot only when
 * the count is zero, taskFinished never lets it go below zero, and clearTasks resets it. Clicks on
 * views that provide a command id disable the view until the background step has finished.
 */
package app.credentials;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import requests.RequestParameters;
import app.ui.views.CommandIdProvider;
import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import exceptions.ManagerException;
import security.root.CheckResult;
import security.root.RootDetector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.locks.ReentrantLock;

public class ActionController extends AbstractFlowManager implements View.OnClickListener,
        DialogInterface.OnCancelListener {

    /**
     * Guards pendingCount; each of the four counting methods locks and unlocks around its own
     * update.
     */
    protected ReentrantLock lock = new ReentrantLock();
    /**
     * Number of tasks in flight, kept at zero or above by taskFinished and reset by clearTasks.
     */
    protected int pendingCount = 0;

    /**
     * Runs the base handleStepResult off the UI thread, then runs callback in onPostExecute, which
     * is on the UI thread, once that work returns; a null callback is skipped.
     */
    private void executeWithCallback(final int eventCode, final Runnable callback) {
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                // Calls the base implementation directly, because this class's own
                // handleStepResult override would only start another task instead of doing the
                // work.
                ActionController.super.handleStepResult(params[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (callback != null) {
                    callback.run();
                }
            }
        }.execute(eventCode);
    }

    public static void install() {
        // Each call replaces the previous shared instance, so this must run before the base
        // class's instance is first used.
        AbstractFlowManager.instance = new ActionController();
    }

    @Override
    public String getFlowName() {
        return ",";
    }

    @Override
    public String getFlowLabel() {
        return ",";
    }

    @Override
    public byte computeStatus() throws ManagerException {
        BufferedReader reader = null;
        try {
            AssetManager assetManager = DPMobileApplication.getCurrentActivity().getAssets();
            reader = new BufferedReader(new InputStreamReader(assetManager.open("conf/signature")));
            StringBuilder signature = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                signature.append(line);
            }
            CheckResult rootResult = RootDetector.checkRoot(signature.toString());
            switch (rootResult.getCode()) {
                case 0:
                    return 1;
                case -4601:
                    return 2;
                default:
                    throw new ManagerException("An error occured during Root Detection, error code: " + rootResult.getCode());
            }
        } catch (ManagerException e) {
            // Rethrown unchanged so the generic catch below does not wrap the detector's own error
            // a second time.
            throw e;
        } catch (Exception e) {
            throw new ManagerException("An error occured during Root Detection", e);
        } finally {
            // An IOException on close is thrown from finally, so it replaces whatever status or
            // exception the try block produced.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    throw new ManagerException("An error occured during Root Detection", e);
                }
            }
        }
    }

    @Override
    public String getFlowTag() {
        return "dp4mob_android";
    }

    @Override
    public void taskStarted() {
        // Increments with no upper bound, unlike tryStartTask, which claims a slot only when none is
        // pending.
        lock.lock();
        pendingCount++;
        lock.unlock();
    }

    @Override
    public boolean tryStartTask() {
        lock.lock();
        // Example: with pendingCount 0 this returns true and leaves 1; a second call then returns
        // false and leaves 1 until taskFinished or clearTasks runs.
        boolean active = false;
        if (pendingCount == 0) {
            active = true;
            pendingCount++;
        }
        lock.unlock();
        return active;
    }

    @Override
    public boolean hasCamera() {
        return DPMobileApplication.getCurrentActivity().getPackageManager().hasSystemFeature("android.hardware.camera");
    }

    @Override
    public void taskFinished() {
        lock.lock();
        // The check keeps the count at zero when taskFinished is called more often than tasks were
        // started.
        if (pendingCount > 0) {
            pendingCount--;
        }
        lock.unlock();
    }

    @Override
    public void launchUpdate(RequestParameters parameters) throws ManagerException {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(parameters.getUrl()));
            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(268435456);
            DPMobileApplication.getCurrentActivity().startActivity(intent);
            // Runs right after the viewer is started, without waiting for it; an exception from
            // parsing, starting or resuming becomes a ManagerException that names the URL.
            resumeFlow();
        } catch (Exception e) {
            throw new ManagerException("Unable to process the URL request. " + parameters.getUrl(), e);
        }
    }

    @Override
    public void recoverFromError() {
        // Returns at once while base recovery runs on a background thread; onCancel relies on this
        // so that dismissing a dialog recovers the flow.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ActionController.super.recoverFromError();
                return null;
            }
        }.execute();
    }

    @Override
    public void clearTasks() {
        lock.lock();
        pendingCount = 0;
        lock.unlock();
    }

    @Override
    public void handleEvent(int eventCode) {
        // Like recoverFromError, this hands the base handler to a background task and does not
        // report back when it ends.
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                ActionController.super.handleEvent(params[0]);
                return null;
            }
        }.execute(eventCode);
    }

    @Override
    public void handleStepResult(int eventCode) {
        executeWithCallback(eventCode, null);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        recoverFromError();
    }

    @Override
    public void onClick(final View view) {
        // Views that do not provide a command id are ignored.
        if (view instanceof CommandIdProvider) {
            // Disabling the view blocks repeated clicks while the step runs; the callback enables
            // it again after the background task ends.
            view.setClickable(false);
            executeWithCallback(((CommandIdProvider) view).getCommandId(), new Runnable() {
                @Override
                public void run() {
                    view.setClickable(true);
                }
            });
        }
    }
}
