/*
 * Shows the update screen's loading state: four ring images spin at different speeds while a check
 * runs, then stop, and the center switches to a done image and the system version once
 * MainActivity calls updateState(int). Below it, a label shows the automatic check interval read
 * from the SUSpHelper key system_update_check_mode. Tapping the label or its neighbour opens a
 * popup list of day, week and month. Picking an entry rewrites the label and stores 0, 1 or 2
 * under that key, the same values MainActivity.checkTime reads. onCreateView builds the view and
 * fills menuList before initPopWindow hands that list to the adapter.
 */
package com.melsavio.update;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoadingFragment extends Fragment implements View.OnClickListener {

    /**
     * Display modes for updateState(). The fragment starts in MODE_CHECKING, and only
     * updateState(int) moves it to MODE_TO_UPDATE.
     */
    private static final int MODE_CHECKING = 0;
    private static final int MODE_TO_UPDATE = 1;


    /**
     * One animation per ring, each with its own duration, so the rings turn at different speeds.
     */
    private RotateAnimation mAnimation;
    private RotateAnimation mAnimation2;
    private RotateAnimation mAnimation3;
    private RotateAnimation mAnimation4;
    private ImageView mRing1;
    private ImageView mRing2;
    private ImageView mRing3;
    private ImageView mRing4;
    private View mVersion;
    private TextView mVersionText;
    private TextView mCenterText;
    private ImageView mCenterImage;
    private TextView mUpdateText;
    private int mMode;
    private PopupWindow mMenu = null;
    private MenuAdapter mMenuAdapter;
    /**
     * Menu labels in day, week, month order, filled in onCreateView.
     */
    private List<String> menuList = new ArrayList<String>();
    private SystemUpdateHelper mHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each new view starts in checking mode, even if this fragment instance reached
        // MODE_TO_UPDATE earlier.
        mMode = MODE_CHECKING;
        View rootView = inflater.inflate(R.layout.fragment_main, container,
                false);
        // Durations are in ms: ring 1 turns once every 3 s and ring 4 once every 6 s.
        mAnimation = initAnimation(3000);
        mAnimation2 = initAnimation(4000);
        mAnimation3 = initAnimation(5000);
        mAnimation4 = initAnimation(6000);
        mRing1 = (ImageView) rootView.findViewById(R.id.ci_1);
        mRing2 = (ImageView) rootView.findViewById(R.id.ci_2);
        mRing3 = (ImageView) rootView.findViewById(R.id.ci_3);
        mRing4 = (ImageView) rootView.findViewById(R.id.ci_4);
        mCenterImage = (ImageView) rootView.findViewById(R.id.ci_img);
        mCenterImage.setImageResource(R.drawable.ic_launcher);
        mVersion = rootView.findViewById(R.id.version_name);
        mVersion.setVisibility(View.GONE);
        mVersionText = (TextView) rootView.findViewById(R.id.version);
        mCenterText = (TextView) rootView.findViewById(R.id.center_text);
        mUpdateText = (TextView) rootView.findViewById(R.id.updata_time);
        mUpdateText.setOnClickListener(this);
        rootView.findViewById(R.id.updata_time_left).setOnClickListener(this);

        // Cleared first because the field lives as long as the fragment instance; without this, a
        // second onCreateView would add the three labels again and the menu would show six.
        menuList.clear();
        String[] list = { getString(R.string.check_by_day), getString(R.string.check_by_week), getString(R.string.check_by_month)};
        Collections.addAll(menuList, list);

        // Must come after mUpdateText is looked up, because the popup is built with it and
        // anchored on it.
        initPopWindow();
        updateState();
        return rootView;
    }

    /**
     * MainActivity calls this when a check finishes with result code 0. It sets MODE_TO_UPDATE
     * whatever value is passed, then redraws.
     */
    public void updateState(int mode) {
        mMode = MODE_TO_UPDATE;
        updateState();
    }

    private void updateState() {
        switch (mMode) {
            case MODE_CHECKING: {
                mCenterImage.setImageResource(R.drawable.ic_launcher);
                mVersion.setVisibility(View.INVISIBLE);
                mCenterText.setText(R.string.progress_dlg_msg);
                startLoading();
                break;
            }
            case MODE_TO_UPDATE: {
                mCenterImage.setImageResource(R.drawable.done);
                mVersion.setVisibility(View.VISIBLE);
                mVersionText.setText(SystemProperties.get("ro.phoenix.version.codename", ""));
                mCenterText.setText(R.string.check_last_res);
                stopLoading();
                break;

            }

            default:
                break;
        }
        // Picks the label for the stored interval: 0 day, 1 week, 2 month. A missing key reads as
        // 0 (day), and any other number keeps the month label set before the switch.
        int mode = SUSpHelper.getInstance(getActivity()).getInt("system_update_check_mode", 0);

        int resid = R.string.check_by_month;
        switch (mode) {
            case 0:
                resid = R.string.check_by_day;
                break;
            case 1:
                resid = R.string.check_by_week;
                break;
            case 2:
                resid = R.string.check_by_month;
                break;
            default:
                break;
        }
        mUpdateText.setText(resid);
    }

    @Override
    public void onResume() {
        super.onResume();
        mHelper = SystemUpdateHelper.getInstance(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * A full 360-degree turn about the view's center at linear speed, repeated forever, with
     * fill-after keeping the last frame. It never ends on its own, so stopLoading must clear it.
     */
    private RotateAnimation initAnimation(int duration) {
        RotateAnimation ani = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        ani.setFillEnabled(true);
        ani.setFillAfter(true);
        ani.setInterpolator(new LinearInterpolator());
        ani.setDuration(duration);
        ani.setRepeatCount(RotateAnimation.INFINITE);
        return ani;
    }

    private void startLoading() {
        if (mRing1 != null)
            mRing1.startAnimation(mAnimation);
        if (mRing2 != null)
            mRing2.startAnimation(mAnimation2);
        if (mRing3 != null)
            mRing3.startAnimation(mAnimation3);
        if (mRing4 != null)
            mRing4.startAnimation(mAnimation4);

    }

    /**
     * clearAnimation removes each ring's rotation, so the rings stop where they are drawn
     * unrotated.
     */
    private void stopLoading() {
        if (mRing1 != null)
            mRing1.clearAnimation();
        if (mRing2 != null)
            mRing2.clearAnimation();
        if (mRing3 != null)
            mRing3.clearAnimation();
        if (mRing4 != null)
            mRing4.clearAnimation();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismissing here keeps an open popup from staying on screen after the fragment leaves its
        // activity.
        if (mMenu != null)
            mMenu.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.updata_time_left:
            case R.id.updata_time: {
                // Places the popup's top-left corner 5 px left of the label and two label heights
                // above it. For example, a label at window position (100, 400) that is 30 px tall
                // puts the menu at (95, 340).
                int[] location = new int[2];
                mUpdateText.getLocationInWindow(location);
                int x = location[0] - 5;
                int y = location[1] - 2 * mUpdateText.getMeasuredHeight();
                mMenu.showAtLocation(mUpdateText, Gravity.NO_GRAVITY, x, y);
                break;
            }

            default:
                break;
        }
    }

    private void initPopWindow() {
        mMenuAdapter = new MenuAdapter(getActivity(), menuList);
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.menu_view, null);
        // menu_view replaces the content set here on the next line. Width and height must be set,
        // because a PopupWindow built from a content view alone has zero size.
        mMenu = new PopupWindow(mUpdateText);
        mMenu.setContentView(contentView);
        mMenu.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        mMenu.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        ListView listView = (ListView) contentView.findViewById(R.id.list);
        listView.setAdapter(mMenuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMenuClick(mMenuAdapter.getItem(position));
            }
        });
        // Focusable lets the list take touches and the back key. Outside-touchable together with a
        // non-null background makes a tap outside the popup dismiss it.
        mMenu.setFocusable(true);
        mMenu.setOutsideTouchable(true);
        mMenu.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Ignores the pick if the fragment is detached, since getString and getActivity need an
     * attached activity; the popup is still closed.
     */
    private void onMenuClick(String s) {
        if (!isAdded() || mMenu == null) {
            if (mMenu != null)
                mMenu.dismiss();
            return;
        }
        mUpdateText.setText(s);
        // The stored number is chosen by matching the label text against the current locale's
        // strings. A label that matches none changes the text but stores nothing.
        if (getString(R.string.check_by_day).equals(s)) {
            SUSpHelper.getInstance(getActivity()).putInt("system_update_check_mode", 0);
        } else if (getString(R.string.check_by_week).equals(s)) {
            SUSpHelper.getInstance(getActivity()).putInt("system_update_check_mode", 1);
        } else if (getString(R.string.check_by_month).equals(s)) {
            SUSpHelper.getInstance(getActivity()).putInt("system_update_check_mode", 2);
        }
        mMenu.dismiss();
    }


    /**
     * Holds the same list object passed in, so it always reflects menuList.
     */
    private class MenuAdapter extends BaseAdapter {
        private List<String> mList;
        private Context mContext;

        public MenuAdapter(Context context, List<String> objects) {
            this.mList = objects;
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public String getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row and its ViewHolder when given one, so findViewById and the 12 sp
         * text size run only for newly inflated rows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            if (convertView != null) {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            } else {
                view = View.inflate(mContext, R.layout.encoding_list_item, null);
                holder = new ViewHolder();
                holder.text = (TextView) view.findViewById(R.id.textView1);
                holder.text.setTextSize(12.0f);
                view.setTag(holder);
            }
            holder.text.setText(getItem(position));
            return view;
        }

        private class ViewHolder {
            public TextView text;
        }
    }

}
