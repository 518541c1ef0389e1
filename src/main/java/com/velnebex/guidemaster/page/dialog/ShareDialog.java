/*
 * Drives the social SDK share panel instead of drawing its own dialog. The constructor registers
 * platform handlers and the platform list once on the shared service: Sina SSO, QQ, QZone, WeChat
 * friends, WeChat moments, SMS and email. show() builds WeChat, moments and QQ content from the
 * same image, text, title and target URL, and then opens the SDK panel on the activity. The
 * context passed in must be an Activity, because it is cast for the handlers and for openShare.
 */
package com.velnebex.guidemaster.page.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.util.BitmapUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.EmailHandler;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public final class ShareDialog extends Dialog {
    Context context;
    UMSocialService socialService;
    Activity activity;
    int shareType;
    String shareTag;
    SocializeListeners.SnsPostListener postListener;
    String shareText;

    private String shareTitle;
    private String targetUrl;

    final String wxAppId = "YOUR_WX_APP_ID";
    final String wxAppKey = "YOUR_WX_APP_SECRET";

    public ShareDialog(Context context, UMSocialService socialService, String shareTitle, String subTitle, String targetUrl) {
        super(context, R.style.mine_dialog);
        this.context = context;
        this.shareTitle = shareTitle;
        this.targetUrl = targetUrl;
        // Throws ClassCastException if the dialog is built with a non-Activity context.
        this.activity = (Activity) this.context;
        this.socialService = socialService;
        this.socialService.getConfig().setSsoHandler(new SinaSsoHandler());
        this.socialService.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.SINA,
                SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL);
        // Body text is the subtitle and the target URL joined by one space; for example "Try it"
        // and url u give "Try it u".
        this.shareText = subTitle + " " + targetUrl;

        // QQ and QZone register with the same app id and key string resources.
        UMQQSsoHandler qqShare = new UMQQSsoHandler(activity, this.context.getString(R.string.app_id),
                this.context.getString(R.string.app_key));
        qqShare.addToSocialSDK();
        QZoneSsoHandler qZoneShare = new QZoneSsoHandler(activity, this.context.getString(R.string.app_id),
                this.context.getString(R.string.app_key));
        qZoneShare.addToSocialSDK();
        UMWXHandler wxHandler = new UMWXHandler(activity, wxAppId, wxAppKey);
        wxHandler.addToSocialSDK();
        // A second WeChat handler with the same credentials; setToCircle(true) makes it the
        // moments target instead of a friend chat.
        UMWXHandler wxCircleHandler = new UMWXHandler(activity, wxAppId, wxAppKey);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
        // 添加短信
        SmsHandler smHandler = new SmsHandler();
        smHandler.addToSocialSDK();
        // 添加e-mail
        EmailHandler emailHandler = new EmailHandler();
        emailHandler.addToSocialSDK();
    }

    public final void setShareTarget(int shareType, String shareTag) {
        this.shareType = shareType;
        this.shareTag = shareTag;
    }

    public final void setPostListener(SocializeListeners.SnsPostListener postListener) {
        this.postListener = postListener;
    }

    /**
     * show() reads the title, so a change takes effect on the next show() call.
     */
    public final void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    /**
     * super.show() is never called, so this Dialog's own window stays hidden and only the SDK
     * share panel appears.
     */
    @Override
    public final void show() {
        // The share picture is converted to a bitmap again on every show().
        Bitmap bitmap = BitmapUtil.drawableToBitmap(context.getResources().getDrawable(R.drawable.share_pic));
        UMImage uMImage = new UMImage(this.context, bitmap);
        WeiXinShareContent weixinContent = new WeiXinShareContent(uMImage);
        weixinContent.setShareContent(shareText);
        weixinContent.setTitle(shareTitle);
        weixinContent.setTargetUrl(targetUrl);
        socialService.setShareMedia(weixinContent); // 设置微信好友分享内容
        CircleShareContent circleMedia = new CircleShareContent(uMImage);
        circleMedia.setTitle(shareTitle);
        circleMedia.setShareContent(shareText);
        circleMedia.setTargetUrl(targetUrl);
        socialService.setShareMedia(circleMedia); // 设置微信朋友圈分享内容

        QQShareContent qqShareContent = new QQShareContent();
        qqShareContent.setShareContent(shareText);
        qqShareContent.setTitle(shareTitle);
        qqShareContent.setShareImage(uMImage);
        qqShareContent.setTargetUrl(targetUrl);
        socialService.setShareMedia(qqShareContent);
        // Text and image are also set directly on the service, alongside the per-platform media
        // objects above.
        socialService.setShareContent(shareText);
        socialService.setShareMedia(uMImage);
        // With a listener, a wrapper forwards onStart and onComplete to it; without one, the panel
        // opens through the other openShare overload with false.
        if (postListener != null) {
            socialService.openShare(activity, new SocializeListeners.SnsPostListener() {
                @Override
                public void onComplete(SHARE_MEDIA SHARE_MEDIA, int i, SocializeEntity socializeEntity) {
                    postListener.onComplete(SHARE_MEDIA, i, socializeEntity);
                }

                @Override
                public void onStart() {
                    postListener.onStart();
                }
            });
        } else {
            socialService.openShare(activity, false);
        }
    }
}
