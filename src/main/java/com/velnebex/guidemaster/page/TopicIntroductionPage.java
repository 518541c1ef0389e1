/*
 * Shows a chat group's settings page: title, notice, introduction, category, logo, related game
 * and the first page of members. Edit controls are wired only when the isOwner extra is true.
 * onCreate reads groupInfo, groupId and isOwner from the launching intent, fills the views, builds
 * the category popup and calls loadMembers, and every network callback posts its UI work through
 * the inherited handler. Field edits all end in updateGroupField, which updates the matching view
 * and sends a local broadcast; logo edits first pass through cropImage, onActivityResult and a
 * file upload. Member rows are matched to the members list by child index, and removing or muting
 * a member also sends a command message through the chat SDK.
 */
package com.velnebex.guidemaster.page;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.entity.GuideItem;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.FileRef;
import com.velnebex.guidemaster.io.remote.promise.pojo.GroupInfo;
import com.velnebex.guidemaster.io.remote.promise.pojo.GroupLogoPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.GroupMember;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.AddGroupBlackListRequest;
import com.velnebex.guidemaster.io.remote.promise.request.DeleteGroupRequest;
import com.velnebex.guidemaster.io.remote.promise.request.GetDeleteResultRequest;
import com.velnebex.guidemaster.io.remote.promise.request.GroupMembersRequest;
import com.velnebex.guidemaster.io.remote.promise.request.SetShutUpRequest;
import com.velnebex.guidemaster.io.remote.promise.request.UpdateGroupRequest;
import com.velnebex.guidemaster.io.remote.promise.request.UploadFileRequest;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.ConfirmDialog;
import com.velnebex.guidemaster.page.dialog.PicMethodDialog;
import com.velnebex.guidemaster.page.dialog.UpdateGroupMsgDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.widget.RoundedImgView;
import com.velnebex.guidemaster.ui.widget.ScaleRadioButton;
import com.velnebex.guidemaster.util.AppPackages;
import com.velnebex.guidemaster.util.BitmapUtil;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.util.KeyboardUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * The handler, the progress dialog helpers (showDownloadProgress, hideProgressDialog),
 * showPageWithLayoutId, registerUiReceiver and handleBroadcast are not declared here, so they come
 * from BaseActivity. All view updates from request callbacks go through handler.post, so these
 * fields are only touched from the thread that runs that handler.
 */
public class TopicIntroductionPage extends BaseActivity {

    /**
     * These radios belong to the inflated popup layout, not to the page layout. selectCategory
     * checks one of them to mirror the current category, and onClick handles their taps through
     * the shared click listener.
     */
    private ScaleRadioButton showPicRadio, discussRadio, chatRadio, gameRadio, societyRadio;

    /**
     * Category ids are sent as the string value of the categoryId field and read back from
     * groupInfo.categoryId. selectCategory maps each id to a radio and an icon; the switch has no
     * default, so an id outside 1 to 5 leaves the radio and the icon unchanged.
     */
    public final int showPicType = 1;
    public final int discussType = 2;
    public final int societyType = 5;
    public final int chatType = 4;
    public final int gameType = 3;

    /**
     * picDialog offers the image sources for a new logo. onActivityResult reads its getPhotoUri
     * for request 1337, and onDestroy dismisses it and sets it to null.
     */
    private PicMethodDialog picDialog;
    /**
     * cropUri is set by cropImage just before the crop activity starts and is read when the crop
     * result returns. It names the uploaded file and, for request 12, is the file that gets
     * deleted. It stays null until a crop has been launched.
     */
    private Uri cropUri;
    /**
     * Plain view tag that marks the mute icon inside a member row, so findViewWithTag can find it
     * later from the row view. The row position is stored under the keyed R.id.tag_pos tag
     * instead, so the two tags do not overwrite each other.
     */
    private final String muteImageTag = "mute_image_tag";
    private View picEditTip;
    private PopupWindow typePopup;
    private View popupView;
    private LinearLayout introduceLinear, noticeLinear, blackListLinear, memberLinear;
    ImageView logoImage;
    TextView topicTitleText, noticeText, introduceText, memberCountText, seeAllText;
    private ImageView typeImage;
    ImageView relateGameImage;
    private View borderView;
    /**
     * Avatar edge length in pixels, 34dp converted once. A field initializer runs when the
     * activity object is built, before onCreate, so it takes its display metrics from the
     * application instance.
     */
    final int avatarSize = DisplayUtil.dpToPx(GuideMasterApp.getInstance(), 34);
    /**
     * Copy of the last crop result. updateGroupField shows it in logoImage once a logoId update
     * succeeds, and onDestroy recycles it.
     */
    Bitmap croppedBitmap;
    /**
     * Copied from the isOwner intent extra in onCreate. It decides which click listeners are
     * wired, whether category icons use the selected or faded variant, and whether member rows get
     * remove and mute controls.
     */
    boolean isOwner;
    String groupId;
    /**
     * Parcelable taken from the launching intent and dereferenced with no null check, so the
     * intent must carry it. curMember and notice are changed in place as the page updates them.
     */
    GroupInfo groupInfo;



    /**
     * Checks the radio that matches categoryId and sets typeImage to that category's icon. Owners
     * see the selected variant and other viewers see the faded one. It is called from onCreate,
     * after a successful categoryId update, and after a failed one to restore the stored value. It
     * needs the radios and typeImage to be assigned first.
     */
    private void selectCategory(int categoryId) {

        switch (categoryId) {
            case showPicType:
                showPicRadio.setChecked(true);
                if (isOwner) {
                    typeImage.setImageResource(R.drawable.show_pic_icon_selected);
                } else {
                    typeImage.setImageResource(R.drawable.show_pic_icon_fade);
                }
                break;

            case discussType:
                discussRadio.setChecked(true);
                if (isOwner) {
                    typeImage.setImageResource(R.drawable.discuss_icon_selected);
                } else {
                    typeImage.setImageResource(R.drawable.discuss_icon_fade);
                }
                break;

            case chatType:
                chatRadio.setChecked(true);
                if (isOwner) {
                    typeImage.setImageResource(R.drawable.chat_icon_selected);
                } else {
                    typeImage.setImageResource(R.drawable.chat_icon_fade);
                }
                break;

            case gameType:
                gameRadio.setChecked(true);
                if (isOwner) {
                    typeImage.setImageResource(R.drawable.game_icon_selected);
                } else {
                    typeImage.setImageResource(R.drawable.game_icon_fade);
                }
                break;



            case societyType:
                societyRadio.setChecked(true);
                if (isOwner) {
                    typeImage.setImageResource(R.drawable.society_icon_selected);
                } else {
                    typeImage.setImageResource(R.drawable.society_icon_fade);
                }
                break;
        }

    }


    /**
     * Starts an external crop activity for the image at uri and returns the 200 by 200 result
     * through onActivityResult. A null uri does nothing. Request 1337 leads to result code 12, and
     * every other request code leads to 11.
     */
    private void cropImage(int requestCode, Uri uri) {

        if (uri != null) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setType("image/*");

            // Only activities that answer the crop action for image types are considered. An empty
            // list means no app on the device can crop.
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
            // When no crop app exists, the user gets a toast and the flow ends there. For request
            // 1337 the file at uri is also deleted, which is the same cleanup that result code 12
            // gets after a crop.
            if (list.size() == 0) {
                Toast.makeText(this, GuideMasterApp.getInstance().getResources().getString(R.string.pic_none_crop_app), Toast.LENGTH_SHORT).show();
                if (requestCode == 1337) {
                    FileStore.deleteFilePath(uri.getPath());
                }
                return;
            } else {
                // cropUri must be set before launching, because onActivityResult builds the upload
                // filename from it and deletes it for code 12.
                cropUri = uri;
                intent.setData(uri);

                // These extras ask for a square 200 by 200 JPEG with return-data true. With
                // return-data set, the cropped bitmap comes back inside the result extras under
                // "data", and that is the key onActivityResult reads.
                intent.putExtra("outputX", 200);
                intent.putExtra("outputY", 200);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("scale_enlarge", true);
                intent.putExtra("return-data", true);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                intent.putExtra("noFaceDetection", true);

                // The first matching activity is set as an explicit component, so it is launched
                // directly. When several crop apps exist, the choice depends on the order that
                // queryIntentActivities returns.
                ResolveInfo res = list.get(0);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                // The result code records where the image came from: only 12 makes
                // onActivityResult delete cropUri after the upload has been started.
                if (requestCode == 1337) {
                    startActivityForResult(intent, 12);
                } else {
                    startActivityForResult(intent, 11);
                }

            }
        }
    }

    /**
     * Parallel to the member rows in memberLinear: members.get(i) belongs to the row at child
     * index i + 2. Any change to the list or to the rows has to keep that offset, because the
     * remove, mute and shut-up broadcast handlers all depend on it.
     */
    ArrayList<GroupMember> members = new ArrayList<>();

    /**
     * Fetches page 1 (ten members) for groupInfo.topicId and rebuilds the member rows. With
     * isUpdatingMembers set, the old rows and list entries are dropped first and a failure is
     * silent. Otherwise the rows are appended and a failure shows a toast. Both paths hide the
     * progress dialog, so callers show it beforehand.
     */
    private void loadMembers(final boolean isUpdatingMembers) {

        final GroupMembersRequest groupMembersRequest = new GroupMembersRequest();
        groupMembersRequest.getTypedParam().setTopicId(groupInfo.topicId);
        // Only the first ten members are shown on this page. The total count from the response
        // decides whether the see-all link appears.
        groupMembersRequest.getPage().setIndex(1);
        groupMembersRequest.getPage().setCount(10);

        groupMembersRequest.send(new Callback() {
            @Override
            public void onSuccess(BasePojo basePojo) {
                final PagedResult<GroupMember> groupMembers = (PagedResult<GroupMember>) basePojo;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        // Removes exactly members.size() rows at index 2, one at a time. Each
                        // removal shifts the next row into index 2, so this clears the old member
                        // rows and leaves the fixed children before and after them.
                        if (isUpdatingMembers) {
                            // member views start at child index 2
                            for (int i = 0; i < members.size(); i++) {
                                memberLinear.removeViewAt(2);
                            }
                            members.clear();
                        }
                        // The list is filled before the rows are built. A row's position tag then
                        // points at an entry that already exists when its controls are tapped.
                        members.addAll(groupMembers.list);
                        // Example: totalCount 25 shows ten rows and the see-all link; totalCount
                        // 10 hides the link, because all members fit on this page.
                        if (groupMembers.page.totalCount > 10) {
                            seeAllText.setVisibility(View.VISIBLE);
                        } else {
                            seeAllText.setVisibility(View.GONE);
                        }

                        for (int i = 0; i < groupMembers.list.size(); i++) {
                            final GroupMember member = groupMembers.list.get(i);
                            // Each row goes in just before the last child, and its position tag is
                            // that same insertion index. Starting from a child count of 3, the
                            // first member lands at index 2 with tag 2 (members index 0), and the
                            // next lands at index 3 with tag 3 (members index 1).
                            memberLinear.addView(createMemberView(memberLinear, member, memberLinear.getChildCount() - 1), memberLinear.getChildCount() - 1);
                        }
                        // The server total replaces the local count. This also overwrites the
                        // decremented count that a member removal showed a moment earlier.
                        groupInfo.curMember = groupMembers.page.totalCount;
                        memberCountText.setText(Html.fromHtml(String.format(getString(R.string.topic_member_list), groupMembers.page.totalCount)));

                    }
                });
            }

            @Override
            public void onError(Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();

                        // 修改黑名单后，重新获取成员出错不做处理
                        if (isUpdatingMembers) {
                            return;
                        }

                        // Picks the message from the device's connectivity: with a network the
                        // request itself failed, and without one the no-network text is shown.
                        if (DeviceUtil.isNetworkAvailable()) {
                            Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_get_member_list_fail), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Inflates one member row without attaching it; the caller inserts it. pos is the child index
     * the row will occupy and is stored on both controls. Group owners' rows get a name suffix and
     * no controls. Other rows get remove and mute handlers only when the viewer owns the group.
     */
    private View createMemberView(View parent, final GroupMember member, final int pos) {

        final View view = getLayoutInflater().inflate(R.layout.item_group_member, (ViewGroup) parent, false);
        RoundedImgView headImage = (RoundedImgView) view.findViewById(R.id.head_image);
        TextView nickNameText = (TextView) view.findViewById(R.id.nickname_text);
        final ImageView deleteImage = (ImageView) view.findViewById(R.id.remove_image);
        final ImageView muteImage = (ImageView) view.findViewById(R.id.mute_image);

        // The mute icon carries both tags: the plain tag lets updates find it from the row, and
        // the keyed tag gives the position back to its click handler.
        muteImage.setTag(muteImageTag);
        deleteImage.setTag(R.id.tag_pos, pos);
        muteImage.setTag(R.id.tag_pos, pos);
        // Tapping a row opens that user's home page, built from only the uid and nickName taken
        // from the member.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserPojo userPojo = new UserPojo();
                userPojo.uid = member.uid;
                userPojo.nickName = member.nickName;

                PageNavigator.openUserHome(TopicIntroductionPage.this, userPojo);
            }
        });

        // The default avatar is used both while the image loads and when it fails, scaled to
        // avatarSize on each side.
        ImageLoader.getInstance().displayWithFallback(member.headIcon, headImage, avatarSize, avatarSize, R.drawable.user_default_pic, R.drawable.user_default_pic);

        // isOwner on GroupMember is an Integer and is unboxed here, so it must not be null. 1
        // marks the group owner, whose row cannot be removed or muted.
        if (member.isOwner.intValue() == 1) {
            nickNameText.setText(member.nickName + GuideMasterApp.getInstance().getResources().getString(R.string.topic_owner));
            deleteImage.setVisibility(View.GONE);
            muteImage.setVisibility(View.GONE);
        } else {
            nickNameText.setText(member.nickName);
            if (isOwner) {
                deleteImage.setVisibility(View.VISIBLE);
                muteImage.setVisibility(View.VISIBLE);
                deleteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        new ConfirmDialog(TopicIntroductionPage.this).
                                setTitleText(GuideMasterApp.getInstance().getResources().getString(R.string.dialog_title_system_msg)).
                                setContentText(GuideMasterApp.getInstance().getResources().getString(R.string.state_confirm_remove)).
                                setConfirmListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        // Progress is shown once the user confirms. The row
                                        // position is read from the clicked icon's keyed tag and
                                        // is used later to find the removed member's uid.
                                        showDownloadProgress(false);
                                        final int tag = (int) v.getTag(R.id.tag_pos);

                                        AddGroupBlackListRequest addGroupBlackListRequest = new AddGroupBlackListRequest();
                                        addGroupBlackListRequest.getRequestParam().setOuid(member.uid);
                                        addGroupBlackListRequest.getRequestParam().setGroupId(groupId);
                                        addGroupBlackListRequest.send(new Callback() {
                                            @Override
                                            public void onSuccess(BasePojo basePojo) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideProgressDialog();
                                                        Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_remove_user_success), 0).show();

                                                        try {
                                                            // The uid is looked up by tag - 2 when the success
                                                            // arrives, not when the button was tapped. This
                                                            // relies on the list not having been rebuilt in
                                                            // between.
                                                            final int beRemovedUid = members.get(tag - 2).uid;
                                                            // Two commands are sent. The first goes to the group
                                                            // and carries isRemove and the removed uid. The
                                                            // second goes straight to the removed user, with
                                                            // their uid as the receipt, and carries the groupId.
                                                            EMMessage cmdMessage = EMMessage.createSendMessage(EMMessage.Type.CMD);
                                                            cmdMessage.setChatType(EMMessage.ChatType.GroupChat);
                                                            CmdMessageBody cmdMessageBody = new CmdMessageBody("remove");
                                                            cmdMessage.setReceipt(groupId);
                                                            cmdMessage.setAttribute("isRemove", true);
                                                            cmdMessage.setAttribute("uid", beRemovedUid);
                                                            cmdMessage.addBody(cmdMessageBody);
                                                            EMChatManager.getInstance().sendMessage(cmdMessage);

                                                            cmdMessage = EMMessage.createSendMessage(EMMessage.Type.CMD);
                                                            cmdMessageBody = new CmdMessageBody("syncGroupId");
                                                            cmdMessage.setReceipt(String.valueOf(beRemovedUid));
                                                            cmdMessage.setAttribute("groupId", groupId);
                                                            cmdMessage.addBody(cmdMessageBody);
                                                            EMChatManager.getInstance().sendMessage(cmdMessage);
                                                        } catch (EaseMobException e) {
                                                            CrashLogger.logError("send remove cmd message error:" + e.getMessage());
                                                        }
                                                        // The reload runs with isUpdatingMembers set, so it
                                                        // rebuilds the rows. The count drops by one at once
                                                        // (12 becomes 11) and is later replaced by the
                                                        // server total if the reload succeeds.
                                                        loadMembers(true);

                                                        memberCountText.setText(Html.fromHtml(String.format(getString(R.string.topic_member_list), --groupInfo.curMember)));
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(final Exception e) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Status 5000100 shows the state_user_is_quited
                                                        // message and reloads the list. Any other status,
                                                        // and any other exception, shows the server-down or
                                                        // no-network text chosen by DeviceUtil.
                                                        if (e instanceof StatusException) {
                                                            hideProgressDialog();
                                                            if (((StatusException) e).getStatusCode() == 5000100) {
                                                                Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_user_is_quited), Toast.LENGTH_SHORT).show();
                                                                loadMembers(true);

                                                            } else {
                                                                if (DeviceUtil.isNetworkAvailable()) {
                                                                    Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                                                                } else {
                                                                    Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        } else {
                                                            hideProgressDialog();
                                                            if (DeviceUtil.isNetworkAvailable()) {
                                                                Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                                                            }
                                                        }

                                                    }
                                                });
                                            }
                                        });

                                        // The analytics event is logged as soon as the user
                                        // confirms, before the request answers, so it counts
                                        // attempts rather than successful removals.
                                        MobclickAgent.onEvent(TopicIntroductionPage.this, "topicset_move", String.valueOf(member.uid));
                                    }
                                }).show();
                    }
                });

                // Unlike remove, mute has no confirmation step: one tap sends the toggle at once.
                muteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        showDownloadProgress(false);

                        final int tag = (int) v.getTag(R.id.tag_pos);
                        // The target is the opposite of the stored state: 0 becomes 1, and any
                        // other value becomes 0. It is read from the members list, so it reflects
                        // changes made by the shut-up broadcast too.
                        final int targetShutUp = members.get(tag - 2).isShutUp.intValue() == 0 ? 1 : 0;

                        SetShutUpRequest setShutUpRequest = new SetShutUpRequest();
                        setShutUpRequest.getRequestParam().setOuid(member.uid);
                        setShutUpRequest.getRequestParam().setTopicId(groupInfo.topicId);
                        setShutUpRequest.getRequestParam().setIsShutUp(targetShutUp);
                        setShutUpRequest.send(new Callback() {
                            @Override
                            public void onSuccess(BasePojo basePojo) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        // The list entry is updated first. The row at child index
                                        // tag is then found, and its mute icon is located through
                                        // the plain tag and switched to the blue or the normal
                                        // selector.
                                        members.get(tag - 2).isShutUp = targetShutUp;
                                        if (targetShutUp == 1) {
                                            ((ImageView) memberLinear.getChildAt(tag).findViewWithTag(muteImageTag)).setImageResource(R.drawable.mute_icon_blue_selector);
                                            Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_shut_up_success), Toast.LENGTH_SHORT).show();
                                            try {
                                                int uid = members.get(tag - 2).uid;
                                                // A group "mute" command announces the change with
                                                // type 1, groupMute 1 and the member uid. The unmute
                                                // branch below sends the same command with groupMute
                                                // 0.
                                                EMMessage cmdMessage = EMMessage.createSendMessage(EMMessage.Type.CMD);
                                                cmdMessage.setChatType(EMMessage.ChatType.GroupChat);
                                                CmdMessageBody cmdMessageBody = new CmdMessageBody("mute");
                                                cmdMessage.setReceipt(groupId);
                                                cmdMessage.setAttribute("type", 1);
                                                cmdMessage.setAttribute("groupMute", 1);
                                                cmdMessage.setAttribute("uid", uid);
                                                cmdMessage.addBody(cmdMessageBody);
                                                EMChatManager.getInstance().sendMessage(cmdMessage);
                                            } catch (EaseMobException e) {
                                                CrashLogger.logError("send cmd message error:" + e.getMessage());
                                            }

                                        } else {
                                            ((ImageView) memberLinear.getChildAt(tag).findViewWithTag(muteImageTag)).setImageResource(R.drawable.mute_icon_selector);
                                            Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_clean_shut_up_success), Toast.LENGTH_SHORT).show();
                                            try {
                                                int uid = members.get(tag - 2).uid;
                                                EMMessage cmdMessage = EMMessage.createSendMessage(EMMessage.Type.CMD);
                                                cmdMessage.setChatType(EMMessage.ChatType.GroupChat);
                                                CmdMessageBody cmdMessageBody = new CmdMessageBody("mute");
                                                cmdMessage.setReceipt(groupId);
                                                cmdMessage.setAttribute("type", 1);
                                                cmdMessage.setAttribute("groupMute", 0);
                                                cmdMessage.setAttribute("uid", uid);
                                                cmdMessage.addBody(cmdMessageBody);
                                                EMChatManager.getInstance().sendMessage(cmdMessage);
                                            } catch (EaseMobException e) {
                                                CrashLogger.logError("send cmd message error:" + e.getMessage());
                                            }

                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(final Exception e) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (e instanceof StatusException) {
                                            hideProgressDialog();
                                            // Same error handling as removal: 5000100 reloads the
                                            // list, and anything else shows a server or network
                                            // message.
                                            if (((StatusException) e).getStatusCode() == 5000100) {
                                                Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_user_is_quited), Toast.LENGTH_SHORT).show();
                                                loadMembers(true);
                                            } else {
                                                if (DeviceUtil.isNetworkAvailable()) {
                                                    Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        } else {
                                            hideProgressDialog();
                                            if (DeviceUtil.isNetworkAvailable()) {
                                                Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });

                            }
                        });

                        // Logged on tap, before the request answers, and whether it is muting or
                        // unmuting.
                        MobclickAgent.onEvent(TopicIntroductionPage.this, "topicset_stop", String.valueOf(member.uid));
                    }
                });
            }

        }

        // Runs for every viewer. A shut-up member shows the blue icon even when the viewer is not
        // an owner; in that case the icon has no click handler and only serves as an indicator.
        if (member.isShutUp.intValue() == 1) {
            muteImage.setVisibility(View.VISIBLE);
            muteImage.setImageResource(R.drawable.mute_icon_blue_selector);
        }
        return view;
    }

    /**
     * Sends one field update for the topic and, on success, updates the matching view and
     * broadcasts local.GROUP_INFO_CHANGE_ACTION with the value and field. Callers show progress
     * first, and both outcomes hide it. field must not be null, because the first check calls
     * equals on it.
     */
    private void updateGroupField(Integer topicId, final String value, final String field) {
        UpdateGroupRequest updateGroupRequest = new UpdateGroupRequest();
        updateGroupRequest.getRequestParam().setTopicId(topicId);
        updateGroupRequest.getRequestParam().setValue(value);
        updateGroupRequest.getRequestParam().setField(field);
        updateGroupRequest.send(new Callback() {
            @Override
            public void onSuccess(BasePojo basePojo) {
                // The response is cast to GroupLogoPojo for every field, though only the logoId
                // branch reads its groupLogo.
                final GroupLogoPojo groupLogoPojo = (GroupLogoPojo) basePojo;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        // The broadcast goes out for every field. The value and field extras are
                        // always added, and groupLogo only for a logo change.
                        Intent intent = new Intent("local.GROUP_INFO_CHANGE_ACTION");
                        if (field.equals("title")) {
                            Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_update_group_title_success), Toast.LENGTH_SHORT).show();
                            topicTitleText.setText(value);

                        } else if ("introduction".equals(field)) {
                            Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_update_group_introduction_success), Toast.LENGTH_SHORT).show();
                            introduceText.setText(value);

                        } else if ("categoryId".equals(field)) {
                            Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_update_group_type_success), Toast.LENGTH_SHORT).show();
                            // value holds one of the category constants as text, so parsing yields
                            // 1 to 5 and selectCategory updates the radio and icon.
                            int categoryId = Integer.valueOf(value);
                            selectCategory(categoryId);

                        } else if ("gameId".equals(field)) {
                            Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_update_group_relate_game_success), Toast.LENGTH_SHORT).show();
                            List<GuideItem> gameGuides = GuideMasterApp.getInstance().getGamePkgInfos();
                            // Without a break every matching guide sets the icon, so the last
                            // match wins. With no match, for example value "-1", the image stays
                            // unchanged.
                            for (GuideItem item : gameGuides) {
                                if (item.getGuideId() == Integer.valueOf(value).intValue()) {
                                    relateGameImage.setImageDrawable(AppPackages.getAppIcon(item.getDescription(), TopicIntroductionPage.this));
                                }
                            }
                        } else if ("notice".equals(field)) {
                            // Of the fields handled here, only notice is written back into
                            // groupInfo as well as into its view.
                            groupInfo.notice = value;
                            Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_update_group_notice_success), Toast.LENGTH_SHORT).show();
                            noticeText.setText(value);
                        } else if ("logoId".equals(field)) {
                            // Shows the bitmap kept from the crop result rather than reloading the
                            // uploaded image.
                            logoImage.setImageBitmap(croppedBitmap);
                            Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_update_group_logo_success), Toast.LENGTH_SHORT).show();
                            intent.putExtra("groupLogo", groupLogoPojo.groupLogo);
                        }
                        intent.putExtra("value", value);
                        intent.putExtra("field", field);
                        LocalBroadcastManager.getInstance(TopicIntroductionPage.this).sendBroadcast(intent);
                    }
                });

            }

            @Override
            public void onError(final Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        // On a failed category change, the radio and icon are reset from
                        // groupInfo.categoryId, so the popup shows the stored category again.
                        if ("categoryId".equals(field)) {
                            selectCategory(groupInfo.categoryId);
                        }
                        if (DeviceUtil.isNetworkAvailable()) {
                            Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });
    }

    /**
     * Opens an edit dialog filled with initValue and forwards its confirm click to listener; a
     * null listener makes confirm do nothing. The callers cast the DialogInterface they receive to
     * UpdateGroupMsgDialog and call hide on it themselves, so the dialog closes only when they
     * accept the input.
     */
    private void showConfirmDialog(String title, String initValue, final DialogInterface.OnClickListener listener) {

        final UpdateGroupMsgDialog updateGroupMsgDialog = new UpdateGroupMsgDialog(this);
        DialogInterface.OnClickListener updateAction = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }

        };
        updateGroupMsgDialog.setTitleText(title).setContentText(initValue).setConfirmListener(updateAction);
        updateGroupMsgDialog.show();
    }

    /**
     * Opens the category popup under typeImage, or closes it if it is open. The category handlers
     * in onClick call this to close the popup after a tap.
     */
    private void toggleTypePopup() {
        if (typePopup.isShowing()) {
            typePopup.dismiss();
        } else {
            // The popup is drawn 296dp to the left of the anchor's left edge and 4dp below it.
            // With its width of 332dp it sits mostly to the left of typeImage.
            typePopup.showAsDropDown(typeImage, DisplayUtil.dpToPx(this, -296), DisplayUtil.dpToPx(this, 4));
        }
    }

    /**
     * Asks the server whether the group deletion has finished. Success closes the page and clears
     * the local conversation. Status 5003033 schedules another check in three seconds, with no
     * limit, for as long as that status comes back. Status 5003034 leaves and deletes the group
     * through the chat SDK. Anything else hides progress and shows an error.
     */
    private void checkDeleteResult() {
        GetDeleteResultRequest getDeleteResultRequest = new GetDeleteResultRequest();
        getDeleteResultRequest.getRequestParam().setTopicId(groupInfo.topicId);
        getDeleteResultRequest.send(new Callback() {
            @Override
            public void onSuccess(BasePojo basePojo) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LocalBroadcastManager.getInstance(TopicIntroductionPage.this).sendBroadcast(new Intent("local.UPDATE_TOPIC_LIST_ACTION"));
                        Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_dismiss_group_success), Toast.LENGTH_SHORT).show();
                        // finish only marks the activity to close, so the conversation delete
                        // after it still runs.
                        finish();
                        EMChatManager.getInstance().deleteConversation(groupId);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                if (e instanceof StatusException) {
                    if (((StatusException) e).getStatusCode() == 5003033) {
                        // The retry is posted on the handler, so the next check also starts from
                        // that thread. The progress dialog stays up while polling continues.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkDeleteResult();
                            }
                        }, 3000);
                    } else if (((StatusException) e).getStatusCode() == 5003034) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // exitAndDeleteGroup can throw EaseMobException. When it does,
                                    // the success steps are skipped: the page stays open, progress
                                    // is hidden and an error is shown.
                                    EMGroupManager.getInstance().exitAndDeleteGroup(groupId);
                                    Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_dismiss_group_success), Toast.LENGTH_SHORT).show();
                                    LocalBroadcastManager.getInstance(TopicIntroductionPage.this).sendBroadcast(new Intent("local.UPDATE_TOPIC_LIST_ACTION"));
                                    finish();
                                    KeyboardUtil.hideKeyboard(TopicIntroductionPage.this);
                                    EMChatManager.getInstance().deleteConversation(groupId);
                                } catch (EaseMobException e) {
                                    CrashLogger.logError("exit and delete group error:" + e.getMessage());
                                    hideProgressDialog();
                                    if (DeviceUtil.isNetworkAvailable()) {
                                        Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });


                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                if (DeviceUtil.isNetworkAvailable()) {
                                    Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            if (DeviceUtil.isNetworkAvailable()) {
                                Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Handles the three actions that onCreate registers. It is final, so subclasses cannot replace
     * this handling.
     */
    @Override
    protected final void handleBroadcast(Context context, Intent intent) {
        super.handleBroadcast(context, intent);
        String action = intent.getAction();
        // A blacklist deletion reloads the rows quietly, replacing them rather than adding to
        // them.
        if ("local.GROUP_BLACKLIST_DELETE_ACTION".equals(action)) {
            loadMembers(true);
        }

        if ("local.SHUT_UP_CHANGE_ACTION".equals(action)) {

            // pos is an index into members, not a child index; the row sits at pos + 2. Example:
            // pos 0 with isShutUp 1 updates members.get(0) and turns the icon in child 2 blue. A
            // missing extra gives -1, and either -1 or an out-of-range pos skips the update.
            int isShutUp = intent.getIntExtra("isShutUp", -1);
            int pos = intent.getIntExtra("pos", -1);
            if (isShutUp != -1 && pos != -1 && members.size() > pos) {
                members.get(pos).isShutUp = isShutUp;
                if (isShutUp == 0) {
                    ((ImageView) memberLinear.getChildAt(pos + 2).findViewWithTag(muteImageTag)).setImageResource(R.drawable.mute_icon_selector);
                } else {
                    ((ImageView) memberLinear.getChildAt(pos + 2).findViewWithTag(muteImageTag)).setImageResource(R.drawable.mute_icon_blue_selector);
                }
            }
        }

        // The keyboard is hidden before finish, while the window still has focus.
        if ("local.BE_REMOVED_ACTION".equals(action)) {
            KeyboardUtil.hideKeyboard(TopicIntroductionPage.this);
            finish();
        }

    }

    /**
     * Routes image and related-game results. Request 7 and request 1337 start a crop; results 11
     * and 12 carry the cropped bitmap, which is uploaded and then saved as logoId. Request 300
     * with result code 200 saves the chosen game as gameId.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only these four request codes, and only with RESULT_OK, take part in the image flow. A
        // cancelled pick or crop falls through silently.
        if ((requestCode == 7
                || requestCode == 1337
                || requestCode == 11
                || requestCode == 12)
                && resultCode == RESULT_OK) {

            switch (requestCode) {
                // For request 7 the picked image's URI comes from the result data itself.
                case 7:
                    cropImage(requestCode, data.getData());
                    break;
                case 11:
                case 12:
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap image = extras.getParcelable("data");
                        if (image != null) {
                            // A copy is kept because the "data" bitmap belongs to the result
                            // extras. The copy is what appears in logoImage once the logoId update
                            // succeeds.
                            croppedBitmap = Bitmap.createBitmap(image);
                        }
                        // Progress is shown before the null check, so the null branch has to hide
                        // it again.
                        showDownloadProgress(false);
                        if (image == null) {
                            Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.pic_select_none), Toast.LENGTH_SHORT).show();
                            hideProgressDialog();
                        } else {
                            UserPojo currentUser = GuideMasterApp.getInstance().getCurrentUser();
                            // The upload name is the hash of cropUri's path plus ".jpeg". The hash
                            // can be negative, which gives a name such as "-1234.jpeg".
                            UploadFileRequest uploadFileRequest = new UploadFileRequest(currentUser.uid, currentUser.sid, cropUri.getPath().hashCode() + ".jpeg");
                            uploadFileRequest.upload(BitmapUtil.bitmapToInputStream(image), new Callback() {
                                @Override
                                public void onSuccess(BasePojo basePojo) {
                                    FileRef fileRef = (FileRef) basePojo;

                                    // Called straight from the upload callback. updateGroupField
                                    // only sends a request, and it posts its own UI work,
                                    // including hiding the progress that was shown above.
                                    updateGroupField(groupInfo.topicId, "" + fileRef.fileId, "logoId");
                                }

                                @Override
                                public void onError(Exception e) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgressDialog();
                                            Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.error_pic_upload_fail), Toast.LENGTH_SHORT).show();
                                            if (DeviceUtil.isNetworkAvailable()) {
                                                Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        // For result 12 the source file is deleted right after the upload starts.
                        // The upload reads from the bitmap's stream, not from this file.
                        if (cropUri != null
                                && requestCode == 12) {
                            FileStore.deleteFilePath(cropUri.getPath());
                        }


                    }
                    break;
                // For request 1337 the result carries no URI, so the image location comes from
                // picDialog.
                case 1337:
                    cropImage(requestCode, picDialog.getPhotoUri());
                    break;
                default:
                    break;
            }

        }

        // Example: a returned gameId of 5 sends "5". If the extra is missing, "-1" is sent, and on
        // success the icon lookup finds no match.
        if (requestCode == 300 && resultCode == 200) {
            int relatedGameId = data.getIntExtra("gameId", -1);
            showDownloadProgress(false);
            updateGroupField(groupInfo.topicId, String.valueOf(relatedGameId), "gameId");
        }
    }

    /**
     * Shared click handler for the title-bar entries, the owner-only rows, the see-all link and
     * the category radios in the popup.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.first_mixed_btn:
                // Close the page, then hide the keyboard.
                finish();
                KeyboardUtil.hideKeyboard(TopicIntroductionPage.this);
                break;

            case R.id.second_mixed_btn:
                // This entry only exists for owners, since onCreate adds the dismiss control to
                // the title bar only when isOwner is true. Confirming sends the delete request,
                // and on success starts polling checkDeleteResult.
                new ConfirmDialog(TopicIntroductionPage.this).
                        setTitleText(GuideMasterApp.getInstance().getResources().getString(R.string.dialog_title_system_msg)).
                        setContentText(GuideMasterApp.getInstance().getResources().getString(R.string.state_confirm_delete_group)).
                        setConfirmListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showDownloadProgress(false);
                                DeleteGroupRequest deleteGroupRequest = new DeleteGroupRequest();
                                deleteGroupRequest.getRequestParam().setTopicId(groupInfo.topicId);
                                deleteGroupRequest.send(new Callback() {
                                    @Override
                                    public void onSuccess(BasePojo basePojo) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Progress stays visible from here until
                                                // checkDeleteResult reaches a final state.
                                                checkDeleteResult();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideProgressDialog();
                                                if (DeviceUtil.isNetworkAvailable()) {
                                                    Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }).show();

                break;

            case R.id.logo_image:
                // Only owners get this listener, from onCreate. The chosen image returns through
                // onActivityResult.
                picDialog.show();
                break;
            case R.id.type_image:
            case R.id.type_linear:
                toggleTypePopup();
                break;
            case R.id.relate_game_image:
            case R.id.relate_game_linear:
                // Request 300 is the code that onActivityResult checks, together with result code
                // 200, to read the picked gameId.
                startActivityForResult(new Intent(TopicIntroductionPage.this, GetRelateGamePage.class), 300);
                break;
            case R.id.black_list_linear:
                // Locals declared in one case share the scope of the whole switch. The see-all
                // case below assigns groupId, topicId and intent again instead of declaring them.
                String groupId = this.groupId;
                int topicId = groupInfo.topicId;
                Intent intent = new Intent(TopicIntroductionPage.this, GroupBlacklistPage.class);
                intent.putExtra("groupId", groupId);
                intent.putExtra("topicId", topicId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                break;
            case R.id.introduce_linear:
                // Edits the introduction. Input longer than 60 characters gets a toast and the
                // dialog stays open; accepted input is sent as typed and then the dialog is
                // hidden.
                showConfirmDialog(GuideMasterApp.getInstance().getResources().getString(R.string.topic_introduction), introduceText.getText().toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        boolean canUpdata = true;
                        if (((UpdateGroupMsgDialog) dialogInterface).getInputText().length() > 60) {
                            Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.error_introduction_too_long), Toast.LENGTH_SHORT).show();
                            canUpdata = false;
                        }
                        if (canUpdata) {
                            showDownloadProgress(false);
                            updateGroupField(groupInfo.topicId, ((UpdateGroupMsgDialog) dialogInterface).getInputText(), "introduction");
                            ((UpdateGroupMsgDialog) dialogInterface).hide();
                        }
                    }
                });
                break;
            case R.id.notice_linear:
                // Edits the notice. Input longer than 140 characters is rejected, and so is input
                // whose trimmed text equals the current notice.
                showConfirmDialog(GuideMasterApp.getInstance().getResources().getString(R.string.topic_intro_notice), noticeText.getText().toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        boolean canUpdata = true;
                        boolean isTooLong = false;
                        String newNotice = ((UpdateGroupMsgDialog) dialogInterface).getInputText();
                        if (newNotice.length() > 140) {
                            isTooLong = true;
                            Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.error_notice_too_long), Toast.LENGTH_SHORT).show();
                            canUpdata = false;
                        }
                        // Example: with notice "Hi", input " Hi " trims to "Hi" and is rejected as
                        // unchanged. Text that is too long and unchanged shows only the too-long
                        // toast, because the isTooLong check stops the second one.
                        if (newNotice.trim().equals(noticeText.getText().toString())) {
                            if (!isTooLong) {
                                Toast.makeText(TopicIntroductionPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.error_notice_not_change), Toast.LENGTH_SHORT).show();
                            }
                            canUpdata = false;
                        }
                        if (canUpdata) {
                            showDownloadProgress(false);
                            // The untrimmed input is what gets sent, so leading and trailing
                            // spaces around changed text reach the server.
                            updateGroupField(groupInfo.topicId, ((UpdateGroupMsgDialog) dialogInterface).getInputText(), "notice");
                            ((UpdateGroupMsgDialog) dialogInterface).hide();
                        }
                    }
                });
                break;
            case R.id.see_all_text:
                // Reuses the locals from the blacklist case. The member page also receives
                // isOwner, which decides what it allows.
                groupId = this.groupId;
                topicId = groupInfo.topicId;
                boolean isOwner = this.isOwner;
                intent = new Intent(TopicIntroductionPage.this, GroupMemberPage.class);
                intent.putExtra("groupId", groupId);
                intent.putExtra("topicId", topicId);
                intent.putExtra("isOwner", isOwner);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                break;
            // Each category tap closes the open popup, shows progress and sends the new id.
            // selectCategory applies the id only when the update succeeds.
            case R.id.show_pic:
                toggleTypePopup();
                showDownloadProgress(false);
                updateGroupField(groupInfo.topicId, String.valueOf(showPicType), "categoryId");
                break;
            case R.id.discuss:
                toggleTypePopup();
                showDownloadProgress(false);
                updateGroupField(groupInfo.topicId, String.valueOf(discussType), "categoryId");
                break;

            case R.id.society:
                toggleTypePopup();
                showDownloadProgress(false);
                updateGroupField(groupInfo.topicId, String.valueOf(societyType), "categoryId");
                break;

            case R.id.chat:
                toggleTypePopup();
                showDownloadProgress(false);
                updateGroupField(groupInfo.topicId, String.valueOf(chatType), "categoryId");
                break;

            case R.id.game:
                toggleTypePopup();
                showDownloadProgress(false);
                updateGroupField(groupInfo.topicId, String.valueOf(gameType), "categoryId");
                break;
            default:
                break;
        }

    }

    /**
     * Reads the three intent extras, lays out the page, fills it from groupInfo, builds the
     * category popup, wires owner-only controls, loads the first member page and registers the
     * local broadcasts. The order matters: views must be found before they are filled, and the
     * radios must exist before selectCategory.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        groupInfo = getIntent().getParcelableExtra("groupInfo");
        groupId = getIntent().getStringExtra("groupId");
        isOwner = getIntent().getBooleanExtra("isOwner", false);

        // Owners get a second title-bar entry, the dismiss control, which onClick handles as
        // second_mixed_btn.
        if (isOwner) {
            showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_topic_introduction), R.layout.main_topic_introduction,
                    new int[]{R.drawable.go_back_selector, R.string.control_dismiss});
        } else {
            showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_topic_introduction), R.layout.main_topic_introduction,
                    new int[]{R.drawable.go_back_selector});
        }

        picEditTip = findViewById(R.id.pic_edit_tip);
        topicTitleText = (TextView) findViewById(R.id.topic_title_text);
        noticeText = (TextView) findViewById(R.id.notice_text);
        logoImage = (ImageView) findViewById(R.id.logo_image);
        introduceText = (TextView) findViewById(R.id.introduce_text);
        introduceLinear = (LinearLayout) findViewById(R.id.introduce_linear);
        noticeLinear = (LinearLayout) findViewById(R.id.notice_linear);
        typeImage = (ImageView) findViewById(R.id.type_image);
        relateGameImage = (ImageView) findViewById(R.id.relate_game_image);
        blackListLinear = (LinearLayout) findViewById(R.id.black_list_linear);
        borderView = findViewById(R.id.border);
        memberCountText = (TextView) findViewById(R.id.member_text);
        memberLinear = (LinearLayout) findViewById(R.id.member_linear);
        seeAllText = (TextView) findViewById(R.id.see_all_text);

        // picDialog is configured without the screenshot option and the in-app picker.
        picDialog = new PicMethodDialog(this);
        picDialog.setShowScreenshot(false);
        picDialog.disableInAppPicker();

        seeAllText.setOnClickListener(this);

        noticeText.setText(groupInfo.notice);
        topicTitleText.setText(groupInfo.title);
        introduceText.setText(groupInfo.introduction);

        // The popup content is inflated separately, and its radios report taps to this activity's
        // onClick.
        popupView = getLayoutInflater().inflate(R.layout.popupwindow_select_type, null, true);

        showPicRadio = (ScaleRadioButton) popupView.findViewById(R.id.show_pic);
        discussRadio = (ScaleRadioButton) popupView.findViewById(R.id.discuss);
        societyRadio = (ScaleRadioButton) popupView.findViewById(R.id.society);
        chatRadio = (ScaleRadioButton) popupView.findViewById(R.id.chat);
        gameRadio = (ScaleRadioButton) popupView.findViewById(R.id.game);



        showPicRadio.setOnClickListener(this);
        discussRadio.setOnClickListener(this);
        societyRadio.setOnClickListener(this);
        chatRadio.setOnClickListener(this);
        gameRadio.setOnClickListener(this);

        // The popup is 332 by 61dp and focusable. Setting a background drawable together with
        // outside-touchable lets a touch outside the popup close it.
        typePopup = new PopupWindow(popupView, DisplayUtil.dpToPx(this, 332), DisplayUtil.dpToPx(this, 61), true);
        typePopup.setBackgroundDrawable(new BitmapDrawable());
        typePopup.setOutsideTouchable(true);
        typePopup.setAnimationStyle(R.style.PopupAnimationRight);

        selectCategory(groupInfo.categoryId);
        // A group with a logo shows it at 52dp and reveals the edit tip. A group without one shows
        // the default icon to other viewers, while owners keep the layout's own image.
        if (!TextUtils.isEmpty(groupInfo.groupLogo)) {
            ImageLoader.getInstance().setDefaultGroupIcon().setErrorGroupIcon().display(groupInfo.groupLogo, logoImage, DisplayUtil.dpToPx(this, 52), DisplayUtil.dpToPx(this, 52));
            picEditTip.setVisibility(View.VISIBLE);
        } else if (!isOwner) {
            logoImage.setImageDrawable(getResources().getDrawable(R.drawable.group_default_icon));
        }

        // groupInfo.gameId is unboxed, so it must not be null. The first installed guide whose id
        // matches supplies the icon.
        List<GuideItem> gameGuides = GuideMasterApp.getInstance().getGamePkgInfos();
        boolean isHaveRelateGame = false;
        for (GuideItem item : gameGuides) {
            if (item.getGuideId() == groupInfo.gameId.intValue()) {
                isHaveRelateGame = true;
                relateGameImage.setImageDrawable(AppPackages.getAppIcon(item.getDescription(), this));
                break;
            }
        }

        // Other viewers see no related-game row when nothing matches. Owners keep the row so that
        // they can pick a game.
        if (!isHaveRelateGame && !isOwner) {
            findViewById(R.id.relate_game_linear).setVisibility(View.GONE);
        }


        memberCountText.setText(Html.fromHtml(String.format(getString(R.string.topic_member_list), groupInfo.curMember)));

        // Only owners get edit listeners. Other viewers also lose the blacklist row and the border
        // view.
        if (isOwner) {
            logoImage.setOnClickListener(this);
            introduceLinear.setOnClickListener(this);
            noticeLinear.setOnClickListener(this);
            typeImage.setOnClickListener(this);
            relateGameImage.setOnClickListener(this);
            blackListLinear.setOnClickListener(this);
            findViewById(R.id.type_linear).setOnClickListener(this);
            findViewById(R.id.relate_game_linear).setOnClickListener(this);

        } else {
            blackListLinear.setVisibility(View.GONE);
            borderView.setVisibility(View.GONE);
        }

        // loadMembers hides the progress on both success and failure, so this dialog always
        // closes.
        showDownloadProgress(false);
        loadMembers(false);

        // These three actions are the only ones that handleBroadcast acts on.
        registerUiReceiver("local.GROUP_BLACKLIST_DELETE_ACTION");
        registerUiReceiver("local.SHUT_UP_CHANGE_ACTION");
        registerUiReceiver("local.BE_REMOVED_ACTION");

    }

    /**
     * Recycles the kept crop bitmap unless it is already recycled, then dismisses the image-source
     * dialog and drops the reference to it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
            croppedBitmap.recycle();
        }
        if (picDialog != null) {
            picDialog.dismiss();
            picDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
