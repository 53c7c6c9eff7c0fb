/*
 * Hosts the update screen and drives it from SystemUpdateHelper's state and callbacks. Helper
 * callbacks become mHandler messages, so fragment and toast work runs on the main thread that
 * created the activity. updateUI reads the helper state: 0 starts a check once battery and wifi
 * allow it, 1 shows LoadingFragment, and any other state swaps in ResultFragment after a
 * one-second delay. mHasChecked stops a check from repeating until forceCheckUpdate or an install
 * error clears it. checkTime tells the alarm receiver whether the chosen interval has passed since
 * the last stored check time.
 */
package com.melsavio.update;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import java.util.Locale;

public class MainActivity extends Activity implements SystemUpdateCallBack {


    /**
     * Created once in onCreate; the handler and updateUI reuse these instances when switching
     * fragments.
     */
    private LoadingFragment mLoading;
    private ResultFragment mResult;
    private FragmentManager mFragmentManager;
    private SystemUpdateHelper mHelper;
    private Locale mInitLocale;
    /**
     * True only between onCreate and the first onResume, which then forces a fresh check.
     */
    private boolean mIsCreate;


    // Message codes: 0 refresh UI, 1 check finished, 2 download begin, 3 download progress,
    // 4 download finished, 5 download error, 6 install started, 7 install error, 8 switch fragment
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    updateUI();
                    break;
                case 1: {
                    // Only result code 0 moves the loading view to its done state. Any code still
                    // records the check time and refreshes the UI.
                    switch (msg.arg1) {
                        case 0:
                            mLoading.updateState(1);
                            break;
                        default:
                            break;
                    }
                    // checkTime measures the check interval from this timestamp.
                    SUSpHelper.getInstance(MainActivity.this).putLong("system_update_last_check_time", System.currentTimeMillis());
                    updateUI();
                    break;
                }
                case 2: {
                    updateUI();
                    mResult.updateState();
                    break;
                }
                case 3: {
                    int percent = msg.arg1;
                    long speed = 0;
                    try {
                        // msg.obj holds the Long boxed in onDownloadProgressUpdate. If it is null
                        // or of another type, the unboxing or cast throws and speed stays 0.
                        speed = (Long) msg.obj;
                    } catch (Exception e) {
                    }
                    mResult.onDownloadProgressUpdate(percent, speed);
                    mResult.updateState();
                    break;
                }
                case 4: {
                    // Queued rather than run inline, so the refresh happens after this message has
                    // been handled.
                    sendEmptyMessage(0);
                    mResult.updateState();
                    break;
                }
                case 5: {
                    Toast.makeText(MainActivity.this, getString(R.string.down_error), Toast.LENGTH_SHORT).show();
                    sendEmptyMessage(0);
                    mResult.updateState();
                    break;
                }
                case 7: {
                    Toast.makeText(MainActivity.this, getString(R.string.install_error), Toast.LENGTH_SHORT).show();
                    // Clearing the flag lets the next updateUI in state 0 start a new check.
                    mHasChecked = false;
                    updateUI();
                    mResult.updateState();
                    break;
                }
                case 8: {
                    // The message can arrive after the activity has begun finishing, so each
                    // reference is checked. A commit after state is saved throws
                    // IllegalStateException, which the catch absorbs.
                    if (!isFinishing() && mFragmentManager != null && mLoading != null && mResult != null) {
                        try {
                            if (!mResult.isAdded()) {
                                mFragmentManager.beginTransaction().replace(R.id.container, mResult, "result").commit();
                            }
                            mResult.updateState();
                        } catch (Exception e) {
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    private CommonDlg mCloseDlg = null;

    private boolean mHasChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setStatusBarColor(getResources().getColor(R.color.cz_status_bar));
            } catch (Exception e) {
            }
        }
        setContentView(R.layout.activity_main);
        mHelper = SystemUpdateHelper.getInstance(this);
        mHelper.setCallBack(this);
        mFragmentManager = getFragmentManager();
        mLoading = new LoadingFragment();
        mResult = new ResultFragment();
        if (mFragmentManager != null) {
            try {
                // After a recreation the old fragment is still registered under this tag, so it is
                // replaced rather than a second one added.
                if (mFragmentManager.findFragmentByTag("loading") != null) {
                    mFragmentManager.beginTransaction().replace(R.id.container, mLoading, "loading").commit();
                } else {
                    mFragmentManager.beginTransaction().add(R.id.container, mLoading, "loading").commit();
                }
            } catch (Exception e) {

            }
        }
        // Code 1 shows the battery_low message and code 2 the not_wifi message; both close the
        // activity. Any other code continues.
        int code = SystemUpdateUtil.couldDoSystemUpdate(this);
        if (code == 1) {
            Toast.makeText(this, getString(R.string.battery_low), Toast.LENGTH_SHORT).show();
            finish();
        } else if (code == 2) {
            Toast.makeText(this, getString(R.string.not_wifi), Toast.LENGTH_SHORT).show();
            finish();
        }
        // Saved so onConfigurationChanged can tell a language change from other configuration
        // changes.
        mInitLocale = getResources().getConfiguration().locale;
        mIsCreate = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig == null) {
            return;
        }
        Locale locale = newConfig.locale;
        if (mInitLocale == null || locale == null) {
            return;
        }
        // Only a real locale change while the helper is in state 2 triggers a recheck. In other
        // states mInitLocale is left alone, so a later change in state 2 is still compared with
        // the first locale.
        if (mInitLocale.equals(locale)) {
            return;
        }
        if (mHelper.getState() == 2) {
            mInitLocale = locale;
            forceCheckUpdate();
        }

    }

    /**
     * State 0 with mHasChecked false makes updateUI call checkUpdate, discarding any earlier
     * result.
     */
    private void forceCheckUpdate() {
        mHelper.setState(0);
        mHasChecked = false;
        updateUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        int code = SystemUpdateUtil.couldDoSystemUpdate(this);
        if (code == 1) {
            Toast.makeText(this, getString(R.string.battery_low), Toast.LENGTH_SHORT).show();
        } else if (code == 2) {
            Toast.makeText(this, getString(R.string.not_wifi), Toast.LENGTH_SHORT).show();
        }
        // Re-registers as the callback each time, since onStop removes it. While the activity is
        // visible, the helper is told not to show its notice and hides any notice already shown;
        // onPause and onStop turn the notice back on.
        mHelper = SystemUpdateHelper.getInstance(this);
        mHelper.setShowNoticeValue(false);
        mHelper.setCallBack(this);
        mHelper.hideNotice();

        // The first resume after onCreate always rechecks; later resumes only redraw from the
        // current state.
        if (mIsCreate) {
            mIsCreate = false;
            forceCheckUpdate();
        } else {
            updateUI();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mHelper != null) {
            mHelper.setShowNoticeValue(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHelper.removeCallBack(this);
        if (mHelper != null) {
            mHelper.setShowNoticeValue(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeMessages(8);
        mHelper.removeCallBack(this);
    }

    private void updateUI() {
        switch (mHelper.getState()) {
            case 0:
                // This path can close the activity wherever updateUI runs, for example after
                // forceCheckUpdate if wifi has dropped.
                final int code = SystemUpdateUtil.couldDoSystemUpdate(this);
                if (code == 1) {
                    Toast.makeText(this, getString(R.string.battery_low), Toast.LENGTH_SHORT).show();
                    finish();
                } else if (code == 2) {
                    Toast.makeText(this, getString(R.string.not_wifi), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // mHasChecked stops a second checkUpdate while the state is still 0 after a
                    // check has finished.
                    if (!mHasChecked) {
                        mHelper.checkUpdate();
                    }
                }
                break;
            case 1:
                if (mFragmentManager != null) {
                    try {
                        mFragmentManager.beginTransaction().replace(R.id.container, mLoading, "loading").commit();
                    } catch (Exception e) {
                    }
                }
                break;
            default:
                switchFragment();
                break;
        }
    }

    private void switchFragment() {
        // Removing pending switches first merges repeated calls within a second into one switch,
        // run 1000 ms after the last call.
        mHandler.removeMessages(8);
        mHandler.sendEmptyMessageDelayed(8, 1000);
    }

    @Override
    public void onCheckingFinished(int resCode) {
        // Posted to mHandler so the UI work runs on the main thread. mHasChecked is set here,
        // before that message is handled.
        Message msg = new Message();
        msg.arg1 = resCode;
        msg.what = 1;
        mHandler.sendMessage(msg);
        mHasChecked = true;
    }

    @Override
    public void onDownloadBegin() {
        mHandler.sendEmptyMessage(2);
    }

    @Override
    public void onDownloadProgressUpdate(int percent, long speed) {
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = percent;
        // The long is autoboxed to a Long, which the handler unboxes.
        msg.obj = speed;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onDownloadFinished() {
        mHandler.sendEmptyMessage(4);
    }

    @Override
    public void onDownloadError(int errorCode) {
        mHandler.sendEmptyMessage(5);
    }

    @Override
    public void onInstallStarted() {
        mHandler.sendEmptyMessage(6);
    }

    @Override
    public void onInstallError(int errorCode) {
        mHandler.sendEmptyMessage(7);
    }


    /**
     * Returns true when a check is due, and a missing time (stored default -1) or a non-positive
     * one always counts as due. Example: in mode 1 (week), with the last check 3 days ago, delt is
     * 259,200,000 ms, below 604,800,000, so the result is false. An unknown mode returns false.
     */
    public static boolean checkTime(Context context) {
        int mode = SUSpHelper.getInstance(context).getInt("system_update_check_mode", 0);
        long lastCheckTime = SUSpHelper.getInstance(context).getLong("system_update_last_check_time", -1);
        if (lastCheckTime <= 0) {
            return true;
        }
        long current = System.currentTimeMillis();
        long delt = current - lastCheckTime;

        switch (mode) {
            case 0:
                if (delt >= 1L * 24 * 60 * 60 * 1000) {
                    return true;
                }
                break;
            case 1:
                if (delt >= 7L * 24 * 60 * 60 * 1000) {
                    return true;
                }
                break;
            case 2:
                // The long literal matters: 30*24*60*60*1000 is 2,592,000,000, past the int
                // maximum of 2,147,483,647, so int arithmetic would overflow to a negative limit.
                if (delt >= 30L * 24 * 60 * 60 * 1000) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

}
