/*
 * Captures app and device identity once, in the constructor, from AppInfo and DeviceUtil, and
 * renders it as one header string. The fields are final, so a new instance is needed to pick up
 * changed values.
 */
package com.velnebex.guidemaster.io.remote.promise.param;

import com.velnebex.guidemaster.util.AppInfo;
import com.velnebex.guidemaster.util.DeviceUtil;

public final class CommonParams {
    final String caller;
    final String os;
    final int osSdk;
    final int vc;
    final String vn;
    final String ch;
    final String imei;
    final String uuid;
    final long build;

    public CommonParams() {
        vc = AppInfo.getVersionCode();
        vn = AppInfo.getVersionName();
        // A fixed number, not read from the device or package.
        build = 1427177342580L;
        uuid = DeviceUtil.getUuid();
        imei = DeviceUtil.getImei();
        os = "android";
        osSdk = DeviceUtil.getSdkVersion();
        ch = AppInfo.getMetaDataString("UMENG_CHANNEL");
        caller = AppInfo.getPackageName();
    }

    public final String toMujiHeader() {
        StringBuilder builder = new StringBuilder();
        // Pairs are name/value joined by single spaces in this fixed order, e.g. "caller/x vn/y
        // vc/3 ..."; a null String is appended as "null".
        builder.append("caller/").append(caller).append(" vn/").append(vn).append(" vc/").append(vc).append(" ch/").append(ch).append(" imei/")
                .append(imei).append(" os/").append(os).append(" uuid/").append(uuid).append(" build/").append(build).append(" osSdk/").append(osSdk);
        return builder.toString();
    }

}
