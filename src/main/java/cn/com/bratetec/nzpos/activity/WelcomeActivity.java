/*
 * Runs the launch screen: a guide banner of images from the guide_arr array resource runs beside a
 * 16-second countdown. The countdown finishing, the skip text or the button on the last page each
 * call init(). init() hides the guide and starts an APK update check. Hardware start-up waits for
 * the update manager's init-hardware callback. On a device with a second display, and whose
 * AppConfig.MODEL is neither of the two listed values, a presentation is also shown on that
 * display. Location updates run between onStart and onStop.
 */
package cn.com.bratetec.nzpos.activity;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.bratetec.nzpos.R;
import cn.com.bratetec.nzpos.common.BDLocationManager;
import cn.com.bratetec.nzpos.common.UpdateManager;
import cn.com.bratetec.nzpos.config.AppConfig;
import cn.com.bratetec.nzpos.exotic.Assist;
import cn.com.bratetec.nzpos.hardware.HardwareWaiter;
import cn.com.bratetec.nzpos.tool.Ui;

import com.zentatro.baselibrary.banner.BannerView;
import com.zentatro.baselibrary.banner.BannerViewHolder;
import com.zentatro.baselibrary.base.BaseActivity;
import com.zentatro.baselibrary.utils.ResourcesUtils;

import java.util.List;

public class WelcomeActivity extends BaseActivity {

	private RelativeLayout mRlGuide;
	private BannerView mBvGuide;
	private TextView mTvSkip;
	private UpdateManager mUpdateManager;
	private HardwareWaiter mHardwareWaiter;

	/**
	 * The timer ticks every mCountDownInterval (1000 ms), and onTick divides by 1000 with integer
	 * division, so 15999 ms left shows as 15 in the skip label.
	 */
	private final long mTotalMillis = 16000; // 8 * 2
	private final long mCountDownInterval = 1000;

	/**
	 * Stays null unless initData finds at least two displays, which is why onDestroy checks it
	 * before cancelling.
	 */
	private DifferentDislay mPresentation;
	private BDLocationManager mBdLocationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called ahead of super.onCreate, so it runs before any set-up in the base class.
		Ui.Compat.handleHideNavigationBar(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initData(Bundle extras) {
		Assist.applyDeviceInfo();

		// For the two listed models the secondary display is never looked at.
		if (!AppConfig.MODEL.equals("rk3288") && !AppConfig.MODEL.equals("232.COM")) {
			// 多显示器输出
			final DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
			if (displayManager != null) {
				final Display[] displays = displayManager.getDisplays();
				// Only the display at index 1 gets the presentation, and any further displays are
				// left alone.
				if (displays.length >= 2) {
					mPresentation = new DifferentDislay(mActivity, displays[1], 1);
					Window dispWindow = mPresentation.getWindow();
					// Newer Android (taken here as 11 on) builds the presentation on a window context of its own type, which refuses another.
					if (dispWindow != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
						// TYPE_SYSTEM_ALERT lets the window show apart from the activity's own
						// window, and it needs the system-alert-window permission.
						dispWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					}
					mPresentation.show();
				}
			}
		}
	}

	@Override
	public void initView(Bundle savedInstanceState, View view) {
		mRlGuide = findViewById(R.id.rl_guide);
		mBvGuide = findViewById(R.id.bv_guide);
		mTvSkip = findViewById(R.id.tv_skip);
		mTvSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The timer is cancelled before init() so its onFinish cannot run init() a second
				// time.
				cancelTimer();
				init();
			}
		});

	}

	@Override
	public void doBusiness() {
		// Each entry of the array becomes one page, and the same list goes to the holder so it can
		// tell which position is last.
		List<Integer> guideIds = ResourcesUtils.getListIdFromArrayRes(R.array.guide_arr);
		mBvGuide.setPages(guideIds, () -> new ViewPagerHolder(guideIds));
		// At 8000 ms per page, the 16000 ms countdown covers two page turns before onFinish fires.
		mBvGuide.setDelayedTime(8 * 1000);
		mBvGuide.start();

		mCountDownTimer.start();
	}

	private void init() {

		// The banner is paused as well as hidden, so it stops turning pages behind the hardware
		// start-up.
		mBvGuide.pause();
		mRlGuide.setVisibility(View.GONE);

		// 检查apk更新 （检车更新 > 初始化硬件）
		mUpdateManager = new UpdateManager(mActivity);
		// The listener below is the only place hardware is started, so hardware start-up always
		// follows the update manager rather than this call.
		mUpdateManager.checkApkUpdate(5 * 1000);

		mUpdateManager.setOnInitHardwareListener(() -> {
			mHardwareWaiter = new HardwareWaiter(mContext);
			mHardwareWaiter.startUp();
		});
	}

	/**
	 * Builds the view for one page, keeps its image and button, and binds each image id into that
	 * view.
	 */
	final class ViewPagerHolder implements BannerViewHolder<Integer> {

		private ImageView mIvGuideItem;
		private Button mBtnGuideExperienceImmediately;
		private List<Integer> mDatas;

		ViewPagerHolder(List<Integer> datas) {
			mDatas = datas;
		}

		@Override
		public View createView(Context context) {
			View render = LayoutInflater.from(context).inflate(R.layout.item_vp_guide, null);
			mIvGuideItem = render.findViewById(R.id.iv_guide_item);
			mBtnGuideExperienceImmediately = render.findViewById(R.id.btn_guide_experience_immediately);
			return render;
		}

		@Override
		public void onBind(Context context, int position, Integer imageId) {
			mIvGuideItem.setImageResource(imageId);
			// With three images, position 2 shows the button and positions 0 and 1 hide it.
			int visibility = (mDatas.size() - 1 == position) ? View.VISIBLE : View.GONE;
			mBtnGuideExperienceImmediately.setVisibility(visibility);
			// The last page's button takes the same path as the skip text: cancel the timer, then
			// init().
			mBtnGuideExperienceImmediately.setOnClickListener((v) -> {
				cancelTimer();
				init();
			});
		}

	}

	@Override
	protected void onDestroy() {
		// Cancelling first stops onFinish from calling init() on an activity that is being
		// destroyed.
		cancelTimer();

		if (mPresentation != null) {
			mPresentation.cancel();
		}

		// Each helper is released and its field set to null, so a repeated destroy pass finds
		// nothing left to release.
		if (mUpdateManager != null) {
			mUpdateManager.onDestory();
			mUpdateManager = null;
		}

		if (mHardwareWaiter != null) {
			mHardwareWaiter.destroyData();
			mHardwareWaiter = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// A new location manager is made on every onStart, and onStop stops the current one.
		mBdLocationManager = new BDLocationManager();
		mBdLocationManager.startLocation();
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (mBdLocationManager != null) {
			mBdLocationManager.stopLocation();
		}
		super.onStop();
	}

	@Override
	public int setLayoutId() {
		return R.layout.activity_welcome;
	}

	/**
	 * Started in doBusiness. cancelTimer sets this field to null, so it runs at most once per
	 * activity.
	 */
	private CountDownTimer mCountDownTimer = new CountDownTimer(mTotalMillis, mCountDownInterval) {

		@Override
		public void onTick(long millisUntilFinished) {
			mTvSkip.setText("跳过" + millisUntilFinished / 1000 + "s");
		}

		@Override
		public void onFinish() {
			init();
		}
	};

	/**
	 * After the first call the field is null, so later calls from skip, the last page's button or
	 * onDestroy do nothing.
	 */
	private void cancelTimer() {
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
	}

}
