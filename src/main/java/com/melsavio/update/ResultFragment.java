/*
 * Renders the stored update found by the last check and drives the download or install through
 * SystemUpdateHelper's singleton. updateState reads SUSpHelper and the helper's state each time it
 * runs, so it can be called whenever either one changes; onDownloadProgressUpdate touches only the
 * progress views. Both return early until onCreateView has set the views.
 */
package com.melsavio.update;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows the update that the last check found, its changelog and the download progress. The one
 * button follows SystemUpdateHelper's state: 2 or 5 download, 3 downloading, 4 install, 6 installing.
 */
public class ResultFragment extends Fragment implements View.OnClickListener {

    private TextView mVersion;
    private TextView mSize;
    private WebView mChangelog;
    private ProgressBar mProgress;
    private TextView mPercent;
    private TextView mSpeed;
    private Button mAction;
    /**
     * The URL last given to the WebView, kept so that a repeated updateState does not reload the
     * same changelog.
     */
    private String mChangelogUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_result, container, false);
        mVersion = (TextView) rootView.findViewById(R.id.new_version);
        mSize = (TextView) rootView.findViewById(R.id.size);
        mChangelog = (WebView) rootView.findViewById(R.id.changelog);
        mProgress = (ProgressBar) rootView.findViewById(R.id.progress);
        mPercent = (TextView) rootView.findViewById(R.id.percent);
        mSpeed = (TextView) rootView.findViewById(R.id.speed);
        mAction = (Button) rootView.findViewById(R.id.action);
        mAction.setOnClickListener(this);
        // A new view has an empty WebView, so the remembered URL is cleared and updateState loads
        // the changelog again.
        mChangelogUrl = null;
        updateState();
        return rootView;
    }

    /**
     * May come before the view exists; onCreateView then shows the state.
     */
    public void updateState() {
        if (mAction == null || getActivity() == null) {
            return;
        }
        SUSpHelper sp = SUSpHelper.getInstance(getActivity());
        mVersion.setText(sp.getString("newVersion", ""));
        String size = sp.getString("size", "");
        // isDigitsOnly("") is true, so the isEmpty check keeps parseLong away from the empty
        // string; "1024" is shown as a formatted size, while a non-numeric value is shown as
        // stored.
        mSize.setText(TextUtils.isDigitsOnly(size) && !size.isEmpty()
                ? Formatter.formatFileSize(getActivity(), Long.parseLong(size)) : size);
        String url = sp.getString("changelogs_url", "");
        if (!TextUtils.isEmpty(url) && !url.equals(mChangelogUrl)) {
            mChangelogUrl = url;
            mChangelog.loadUrl(url);
        }
        int state = SystemUpdateHelper.getInstance(getActivity()).getState();
        mAction.setText(state == 4 || state == 6 ? R.string.install : R.string.download);
        // States 3 and 6 leave the button disabled; in state 6 it still reads install, in state 3
        // download.
        mAction.setEnabled(state == 2 || state == 4 || state == 5);
    }

    public void onDownloadProgressUpdate(int percent, long speed) {
        if (mAction == null || getActivity() == null) {
            return;
        }
        mProgress.setProgress(percent);
        mPercent.setText(percent + "%");
        // speed goes through the same byte-size formatting as the package size, with "/s"
        // appended.
        mSpeed.setText(Formatter.formatFileSize(getActivity(), speed) + "/s");
    }

    @Override
    public void onClick(View v) {
        SystemUpdateHelper helper = SystemUpdateHelper.getInstance(getActivity());
        // Other states, such as 3 or 6, do nothing here; the view is refreshed either way, so the
        // button reflects whatever the helper did.
        int state = helper.getState();
        if (state == 2 || state == 5) {
            helper.startDownLoad();
        } else if (state == 4) {
            helper.installUpdate();
        }
        updateState();
    }
}
