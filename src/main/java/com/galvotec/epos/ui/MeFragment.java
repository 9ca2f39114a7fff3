/*
 * Builds the merchant's "Me" tab: a header with the shop avatar, name and memo, then a menu whose
 * rows open the data, settings, message, tutorial and about screens, and a last row that offers
 * logout or closing the app. Shop details are read from stored user info. When the stored shop
 * name is empty, when the header-launched shop editor returns success, or after an automatic
 * re-login, getShopInfo fetches the details, saves them back to preferences and refreshes the
 * header. Server calls go through the shared Volley queue with the session cookie kept on the
 * application object. Logout ends the server session, removes push tags, clears local login, cart
 * and rights data, and restarts at the login screen.
 */
package com.galvotec.epos.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.android.pushservice.PushManager;
import com.makeramen.RoundedImageView;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.MeItem;
import com.galvotec.epos.model.UserInfo;
import com.galvotec.epos.util.DialogUtil;
import com.galvotec.epos.util.DisplayUtil;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.util.TextUtil;
import com.galvotec.epos.util.ToastUtil;
import com.galvotec.epos.util.Utils;
import com.galvotec.epos.view.QustomDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements HttpUtil.IAutoLogin so it can act as the callback for re-login after a session
 * timeout; its implementation simply requests the shop info again.
 */
public class MeFragment extends Fragment implements HttpUtil.IAutoLogin{

    /**商家头像**/
    private RoundedImageView ivShopAvater;
    /**商家名称**/
    private TextView tvShopName;
    /**商家简介**/
    private TextView tvMemo;

    /**更新商家信息的请求**/
    private static final int REQUEST_CODE_UPDATE_SHOP = 0;

    /**
     * Builds the header and the menu rows, wires the click handling, and shows cached shop data
     * before any network call.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me, null);

        TextView tvTitle = (TextView)view.findViewById(R.id.tv_title);
        tvTitle.setText("我");

        // 应用的Application
        final MyApplication app = (MyApplication) getActivity().getApplication();
        // 用户信息
        final UserInfo user = PreferencesUtil.getUserInfo(getActivity());

        ListView lvMe = (ListView)view.findViewById(R.id.lv_me);

        // The string array must hold at least six names, because indexes 0 to 5 are read below.
        String[] names = getResources().getStringArray(R.array.list_view_me_item);
        List<MeItem> meItemList = new ArrayList<MeItem>();

        MeItem item0 = new MeItem();
        item0.imgRes = R.drawable.shujumofang_2x;
        item0.name = names[0];

        MeItem item1 = new MeItem();
        item1.imgRes = R.drawable.xiangxishezhi_2x;
        item1.name = names[1];

        MeItem item2 = new MeItem();
        item2.imgRes = R.drawable.xiaoxizhongxin_2x;
        item2.name = names[2];

        MeItem item3 = new MeItem();
        item3.imgRes = R.drawable.shiyongjiaocheng_2x;
        item3.name = names[3];

        MeItem item4 = new MeItem();
        item4.imgRes = R.drawable.guanyukaidan_2x;
        item4.name = names[4];

        MeItem item5 = new MeItem();
        // The last row's icon is never shown, because getView hides the icon at adapter position
        // 6, where this item appears.
        item5.imgRes = R.drawable.selector_null;
        item5.name = names[5];

        // The order here fixes both the adapter positions and the click positions handled in the
        // switch below.
        meItemList.add(item0);
        meItemList.add(item1);
        meItemList.add(item2);
        meItemList.add(item3);
        meItemList.add(item4);
        meItemList.add(item5);

        // 修改商家信息的权限
        final boolean editShopRight = app.containRight("NodeBB_edit");

        // The header is not a menu row: clicking it is handled by its own listener, not by the
        // item click switch.
        final View headerView = inflater.inflate(R.layout.view_me_list_header, null);
        headerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without the NodeBB_edit right, a header tap does nothing.
                if (editShopRight) {// 拥有该权限才能进入修改商家信息的界面

                    Intent intent0 = new Intent(getActivity(), ShopSettingActivity.class);
                    // Passes the latest stored user info, read at tap time rather than captured
                    // when the view was created, so edits saved by getShopInfo are included.
                    intent0.putExtra("user_info", PreferencesUtil.getUserInfo(getActivity()));
                    // Started for a result so that onActivityResult can reload the shop info when
                    // the editor returns RESULT_OK.
                    startActivityForResult(intent0, REQUEST_CODE_UPDATE_SHOP);

                }
            }
        });
        // 增加HeaderView
        lvMe.addHeaderView(headerView);
        // ListView positions count the header as position 0, so each row's position is its adapter
        // position plus one. Example: data cube is adapter 0, so list position 1. The separator is
        // adapter 5, so list position 6, which has no case and does nothing. The logout row is
        // adapter 6, so list position 7.
        lvMe.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                // Position 0 is the header slot; it opens the shop editor without a request code,
                // so no reload follows.
                case 0:
                {
                    Intent intent0 = new Intent(getActivity(), ShopSettingActivity.class);
                    startActivity(intent0);
                }
                    break;
                case 1:
                {
                    // 数据魔方
                    Intent intent1 = new Intent(getActivity(), DataCubeActivity.class);
                    startActivity(intent1);
                }
                    break;
                case 2:
                {
                    // 详细设置
                    Intent intent2 = new Intent(getActivity(), DetailSettingsActivity.class);
                    startActivity(intent2);
                }
                    break;
                case 3:
                {
                    // 消息中心
                    Intent intent3 = new Intent(getActivity(), MessageCenterActivity.class);
                    startActivity(intent3);
                }
                    break;
                case 4:
                {
                    // 使用说明
                    Intent intent4 = new Intent(getActivity(), AgreementActivity.class);
                    intent4.putExtra("title", "使用教程");
                    // The tutorial page is loaded from the newer server host, with fixed query
                    // parameters that select the article.
                    final String url = ServerURL.serverNewHost + "/apppost.php?tid=8&aid=19";
                    intent4.putExtra("url", url);
                    startActivity(intent4);
                }
                    break;
                case 5:
                {
                    // 关于开单
                    Intent intent = new Intent(getActivity(), AboutKOrderActivity.class);
                    startActivity(intent);
                }
                    break;
                // List position 7 maps to adapter position 6, the last menu item, which opens the
                // exit choices.
                case 7:
                {
                    showExitDialog();
                }
                    break;
                }
            }
        });

        ListAdapter adapter = new ListAdapter(meItemList);

        // These views live in the header, so they must be looked up on headerView rather than on
        // the fragment layout.
        ivShopAvater = (RoundedImageView)headerView.findViewById(R.id.iv_shop_avater);
        tvShopName = (TextView)headerView.findViewById(R.id.tv_shop_name);
        tvMemo = (TextView)headerView.findViewById(R.id.tv_memo);

        // 商家头像
        if (!TextUtil.isEmptyString(user.imageName)) {
            // The avatar is requested only when an image name is stored; otherwise the layout's
            // own image stays. The URL is the stored path joined directly to the name.
            HttpUtil.getImageByUrl(getActivity(), user.imagePath + user.imageName,
                    ivShopAvater, R.drawable.default_shop);
        }
        // 商家名称
        tvShopName.setText(user.nodeName + "");
        // 商家简介
        tvMemo.setText(user.memo + "");

        lvMe.setAdapter(adapter);

        // An empty stored shop name is taken to mean the shop details were never fetched, so they
        // are loaded from the server.
        if (TextUtil.isEmptyString(user.nodeName)) {
            getShopInfo();

        }

        return view;
    }

    /**
     * 显示【退出当前账号】和【关闭开单】的对话框
     */
    private void showExitDialog() {
        // Each entry holds an "icon" and a "title" key, in the form QustomDialogBuilder.setItems
        // takes; entry order decides the index passed as which.
        List<Map<String, Object>> data = new ArrayList<Map<String,Object>>();

        Map<String, Object> item0 = new HashMap<String, Object>();
        item0.put("icon", R.drawable.tuichudangqianzhanghao_96);
        item0.put("title", "退出当前帐号");
        data.add(item0);

        Map<String, Object> item1 = new HashMap<String, Object>();
        item1.put("icon", R.drawable.guanbikaidan_96);
        item1.put("title", "关闭开单");
        data.add(item1);

        new QustomDialogBuilder(getActivity()).setItems(data,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the logout entry; any other index closes the app through the
                        // host activity, which must be a MainActivity for the cast to work.
                        if (which == 0) {
                            logout();
                        } else {
                            ((MainActivity)getActivity()).securityExit();
                        }

                    }
                }, getActivity()).show();
    }

    /**
     * 删除标签信息
     */
    private void deleteTags(String tag) {

        // Splits the stored tag string into a list, which is the form the Baidu push API takes for
        // removing tags.
        List<String> tags = Utils.getTagsList(tag);
        // 调用百度云推送删除标签功能
        PushManager.delTags(getActivity().getApplicationContext(), tags);
    }

    /**
     * 向服务器端发送注销请求。点击【退出当前账号】激发
     */
    private void logout() {
        // The loading dialog blocks the screen until the logout request either succeeds or fails;
        // both callbacks dismiss it.
        final Dialog dialogLoading = DialogUtil.createLoadingDialog(getActivity(),
                "正在退出当前帐号...请稍候");
        dialogLoading.show();

        // 应用的Application
        final MyApplication app = (MyApplication) getActivity().getApplication();
        // 通知服务器端注销当前用户
        final String url = ServerURL.bgServerUrl + "/api/tuser/logout";
        DataRequestNotReturnCookie request = new DataRequestNotReturnCookie(
                Request.Method.GET, url, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Local data is cleared and the login screen started before the dialog is
                        // dismissed.
                        responseSuccessForLogout(response, app);

                        dialogLoading.dismiss();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialogLoading.dismiss();
                        // On failure the user stays logged in locally, and only the Volley error
                        // message is shown.
                        ToastUtil.showToast(getActivity(), error.getMessage());
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                // Sends the stored session cookie so the server knows which session to end; an
                // empty or missing cookie sends no Cookie header.
                String srcCookie = (String) app.getArg("cookie");
                if (srcCookie != null && !"".equals(srcCookie)) {
                    headers.put("Cookie", srcCookie);
                }

                return headers;
            };
        };
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    /**
     * 注销后，服务器端的响应。点击【退出当前账号】onResponse()的一种情况
     * @param response
     * @param app
     */
    private void responseSuccessForLogout(String response, MyApplication app) {
// 退出登录后删除标签信息
deleteTags(PreferencesUtil.getLoginMsg(getActivity())[0]);

// This runs only after deleteTags has read the stored login name, because clearing first would
// lose the tag that must be removed.
PreferencesUtil.clearLoginMsg(getActivity());// 清除登录信息
app.clearShoppingCartList();// 清除购物车
// Clears the cached rights, so checks such as NodeBB_edit must be loaded again at the next login.
app.clearRightList();

// 注销后回到登录界面
Intent intent = new Intent(getActivity(), LoginActivity.class);
// CLEAR_TASK together with NEW_TASK clears the current task, so pressing back from the login
// screen cannot return to logged-in screens.
intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
startActivity(intent);
    }

    /**
     * 从服务器端获取当前商家信息
     */
    private void getShopInfo() {
        // The application object is captured now because the callbacks may run after the fragment
        // has left its activity.
        final MyApplication app = (MyApplication) getActivity().getApplication();
        final String url = ServerURL.bgServerUrl + "/api/node/getnode";
        DataRequestNotReturnCookie request = new DataRequestNotReturnCookie(
                Request.Method.GET, url, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Callbacks can arrive after the fragment has been detached; with no
                        // activity there are no preferences or toasts to use, so the response is
                        // dropped.
                        if (getActivity() == null) return; // 已离开本页
                        // Session超时的情况
                        if ("<session_time_out>".equals(response)) {
                            String[] loginMsg = PreferencesUtil.getLoginMsg(getActivity());
                            new HttpUtil().loginBefore(getActivity(), loginMsg[0],
                                    loginMsg[1], MeFragment.this);

                        } else {
                            // Any other body is treated as shop JSON.
                            responseSuccessForGetShopInfo(response, app);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return; // 已离开本页
                        ToastUtil.showToast(getActivity(), error.getMessage());
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                // Sends the same stored session cookie as the logout request, under the same rule
                // for empty values.
                String srcCookie = (String) app.getArg("cookie");
                if (srcCookie != null && !"".equals(srcCookie)) {
                    headers.put("Cookie", srcCookie);
                }

                return headers;
            };
        };
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    /**
     * 获取商家信息后，服务器端的响应
     * @param response
     * @param app
     */
    private void responseSuccessForGetShopInfo(String response, MyApplication app) {
// 商家ID
String nodeId = JsonUtil.getJsonValueByKey(response, "nodeId");
// 备注
String memo = JsonUtil.getJsonValueByKey(response, "memo");
// 商家图片
String imageNamesStr = JsonUtil.getJsonValueByKey(response, "imageNames");
// imageNames holds a JSON list of file names; only the first is used as the avatar.
List<String> imageList = JsonUtil.toJsonStrList(imageNamesStr);
// 商家图片文件路径
String imagePath = JsonUtil.getJsonValueByKey(response, "imagepath");
// 商家名称
String nodeName = JsonUtil.getJsonValueByKey(response, "nodeName");

UserInfo user = PreferencesUtil.getUserInfo(getActivity());
// With an empty list the previously stored image name is kept, so the avatar URL joins the new
// path with the old name.
if (imageList.size() > 0) {
    user.imageName = imageList.get(0);
}
user.imagePath = imagePath;
user.nodeName = nodeName;
user.memo = memo;
user.sysNodeID = nodeId;

// Saving before updating the views keeps preferences in step, so the next onCreateView sees a
// non-empty name and skips the fetch.
PreferencesUtil.saveUserInfo(getActivity(), user);

// 显示商家名称
tvShopName.setText(nodeName);
// 显示备注
tvMemo.setText(memo);
// 显示头像
HttpUtil.getImageByUrl(getActivity(), imagePath + user.imageName,
        ivShopAvater, R.drawable.default_shop);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Shop info is reloaded only when
        // ShopSettingActivity was opened from the header and reported success.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_UPDATE_SHOP) {// 商家信息返回
            // 获取商家信息
            getShopInfo();
        }
    }

    /**
     * Called after the re-login started by a session timeout; it repeats the shop request with the
     * renewed cookie.
     */
    @Override
    public void responseSuccessForAutoLogin(String response) {
        // 获取商家信息
        getShopInfo();
    }

    /**
     * Me列表适配器
     */
    class ListAdapter extends BaseAdapter {

        // 需要特殊处理（分隔线）的viewType
        private static final int TYPE_TEXTVIEW = 0;
        // 其它的viewType
        private static final int TYPE_NORMAL = 1;

        /**
         * The constructor replaces this list with the caller's list itself, so the list is not
         * copied.
         */
        private List<MeItem> meItemList = new ArrayList<MeItem>();

        public ListAdapter(List<MeItem> meList) {
            meItemList = meList;
        }

        @Override
        public int getCount() {
            return meItemList.size() + 1;// +1是因为多了一个分隔线
        }

        @Override
        public Object getItem(int position) {
            // Positions after the separator are shifted back by one. Example with count 7:
            // position 6 is above 5, so it returns item 5. Position 5, the separator, also returns
            // item 5, but getView binds nothing to a separator.
            return position > getCount() - 2 ? meItemList.get(position - 1) :
                    meItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let the ListView recycle separators and menu rows in separate pools,
            // so a reused convertView always has the holder fields its type needs.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // 需要特殊处理（分隔线）的viewType
            if (position == getCount() - 2) {
                return TYPE_TEXTVIEW;
            } else {// 其它的viewType
                return TYPE_NORMAL;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int type = getItemViewType(position);
            ViewHolder vh;

            // A new view is built only when there is none to recycle. Menu rows inflate the item
            // layout, and the separator is a plain TextView created in code.
            if (view == null) {
                vh = new ViewHolder();

                if (type == TYPE_NORMAL) {
                    view = LayoutInflater.from(getActivity()).
                            inflate(R.layout.view_me_list_item, parent, false);
                    vh.ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
                    vh.tvName = (TextView) view.findViewById(R.id.tv_name);
                } else {
                    // 分隔线
                    TextView tv = new TextView(getActivity());
                    // The separator fills the row width and is 16 dp tall, converted to pixels for
                    // the current screen density.
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            DisplayUtil.dip2Px(getActivity(), 16));
                    tv.setLayoutParams(lp);
                    tv.setBackgroundColor(Color.rgb(0xf2, 0xf2, 0xf2));

                    view = tv;
                    vh.tvSeparate = tv;
                }

                view.setTag(vh);
            } else {
                // Works because recycled views of each type were tagged with a holder of that type
                // when they were first built.
                vh = (ViewHolder) view.getTag();
            }

            MeItem item = (MeItem)getItem(position);
            if (item != null) {
                // 不是分隔线的时候
                if (type == TYPE_NORMAL) {
                    // Adapter position 6 is the logout row: its icon is hidden and its name
                    // centred.
                    if (position == 6) {// 退出当前账号
                        vh.ivIcon.setImageResource(item.imgRes);
                        vh.ivIcon.setVisibility(View.GONE);

                        vh.tvName.setText(item.name);
                        vh.tvName.setGravity(Gravity.CENTER);
                    } else {
                        // Visibility and gravity are reset on every bind, because a recycled view
                        // may last have shown the centred logout row.
                        vh.ivIcon.setImageResource(item.imgRes);
                        vh.ivIcon.setVisibility(View.VISIBLE);

                        vh.tvName.setText(item.name);
                        vh.tvName.setGravity(Gravity.LEFT);
                    }
                }
            }

            return view;
        }

        /**
         * 利用了ViewHolder来复用View。
         * 通过convertView的tag来返回相应的ViewHolder，
         * 以便进行操作。
         */
        class ViewHolder {
            ImageView ivIcon;
            TextView tvName;

            /**
             * Filled only for separator rows; ivIcon and tvName stay null in those holders.
             */
            TextView tvSeparate;// 分隔线的TextView
        }
    }

}
