/*
 * Reacts to the foreground app changing by hiding, removing or showing the floating guide button
 * and its dialog. For a package in the app's game list whose guide has steps and progress, it
 * shows the button at once, stamps the guide's title with the current time and saves it, and
 * meanwhile fetches app details in the background. When that fetch succeeds, work hops to the main
 * thread to show the button and dialog and fill their badges, tabs and grid from the result; a
 * failure is only logged.
 */
package com.velnebex.guidemaster.business;

import android.content.Context;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.io.db.entity.GuideItem;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.request.GetAppDetailInfoRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.util.AppInfo;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.util.ThreadUtil;
import com.velnebex.guidemaster.window.CenterDialog;
import com.velnebex.guidemaster.window.CircleButton;
import com.velnebex.guidemaster.window.FloatWindowManager;

import java.util.List;

public final class FloatBallController {
	private GuideMasterApp app;
	private Context context;
	private final String selfPackage;
	
	public FloatBallController(Context context) {
		selfPackage = AppInfo.getPackageName();
		app = GuideMasterApp.getInstance();
		this.context = context;
	}
	
	public final void onAppSwitched(String pkgName){
		List<String> pkgs = app.getGamePkgNames();
		// getGamePkgInfos is indexed with this position, so the two lists must keep the same
		// order; indexOf gives -1 when the package is absent.
		int index = pkgs.indexOf(pkgName);
		// The app's own package only hides the button, while any other package outside the game
		// list removes both the button and the dialog.
		if(pkgName.equals(selfPackage)){
			FloatWindowManager.hideCircleButton();
		}else if(index < 0){ // hide float window
			FloatWindowManager.removeCircleButton();
			FloatWindowManager.removeDialog();
		}else {
			final GuideItem guideItem = app.getGamePkgInfos().get(index);
			// A guide with zero steps or zero progress gets no button and no fetch.
			if(guideItem != null && guideItem.getStepCount() != 0 && guideItem.getProgress() != 0){
				//asynch get badge message
				ThreadUtil.runInHeavyBackground(new Runnable() {
					@Override
					public final void run() {
						GetAppDetailInfoRequest request = new GetAppDetailInfoRequest();
						request.getRequestParam().setAppId(guideItem.getGuideId());
						request.getRequestParam().setFillBasic(1);
						request.getRequestParam().setTabVisible(0);
						request.getRequestParam().setTypeVisible(0);
						request.send(new Callback() {
							
							@Override
							public final void onSuccess(BasePojo obj) {
								final AppPojo pojo = (AppPojo) obj;
								// The request callback is not assumed to run on the main thread,
								// so view updates are posted there.
								ThreadUtil.runOnMain(new Runnable() {
									@Override
									public final void run() {
										CircleButton button = FloatWindowManager.showCircleButton(guideItem);
										button.updateBadges(pojo);
										CenterDialog dialog = FloatWindowManager.showCenterDialog(button, guideItem);
										dialog.updateTabButtons(pojo);
										dialog.refreshGridItems(pojo);
									}
								});
							}
							
							@Override
							public final void onError(Exception e) {
								CrashLogger.logError("get app detail info server fail:" + e.getMessage());
							}
						});
					}
				});
				
				//时间戳 更新列表顺序
				guideItem.setTitle(DisplayUtil.getCurrentDateTime());
				app.getDbManager().getGamePkgDao().updateGamePkg(guideItem);
				
				CircleButton btn = FloatWindowManager.showCircleButton(guideItem);
				// The button is not shown while the screenshot button is visible.
				if(!FloatWindowManager.isScreenshotButtonVisible()){
					btn.show();
				}
			}
		}
	}
}
