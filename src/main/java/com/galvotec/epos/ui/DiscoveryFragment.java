package com.galvotec.epos.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.Product;
import com.galvotec.epos.model.StylesHasImagePath;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscoveryFragment extends Fragment implements HttpUtil.IAutoLogin {
    /**
     * Matched in onActivityResult to recognise the return from the scan screen.
     */
    private static final int REQUEST_CODE_SCAN = 0;
    /**
     * Last scanned text, kept so the same query can be resent after an automatic re-login.
     */
    private String result;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discovery, null);
        ((TextView) view.findViewById(R.id.tv_title)).setText("发现");
        View containerShopNearby = view.findViewById(R.id.container_shop_nearby);
        View containerMemberNearby = view.findViewById(R.id.container_member_nearby);
        View containerScan = view.findViewById(R.id.container_scan);
        containerShopNearby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ShopNearbyActivity.class);
                startActivity(intent);
            }
        });
        containerMemberNearby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CustomerNearbyActivity.class);
                startActivity(intent);
            }
        });
        containerScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CaptureBarCodeForCreateProductActivity.class);
                // Started from the fragment, not the activity, so the result comes back to this
                // fragment's onActivityResult.
                startActivityForResult(intent, REQUEST_CODE_SCAN);
            }
        });
        return view;
    }

    /**
     * Queries the server with the scanned text, URL-encoded.
     */
    private void getScanReslut(final String scanStr) {
        // Captured as final so that the anonymous request's getHeaders can read the stored cookie
        // later, when Volley builds the request.
        final MyApplication app = (MyApplication) getActivity().getApplication();
        // Produces base URL + "/api/discover/scan?scanstr=" + encoded text; Uri.encode escapes
        // reserved characters, so "a b&c" becomes "a%20b%26c" and cannot break the query string.
        StringBuilder sbfUrl = new StringBuilder(String.valueOf(ServerURL.bgServerUrl)) //
                .append("/api/discover/scan?") //
                .append("scanstr").append("=").append(Uri.encode(scanStr));
        String url = sbfUrl.toString();
        DataRequestNotReturnCookie request = new DataRequestNotReturnCookie(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Callbacks arrive after the request completes; if the fragment has been
                        // detached, getActivity() is null, and returning early avoids using it.
                        if (getActivity() == null) return; // 已离开本页
                        // A body equal to this marker means the session expired. The stored login
                        // values are used to log in again, with this fragment passed as the
                        // IAutoLogin callback.
                        if ("<session_time_out>".equals(response)) {
                            String[] loginMsg = PreferencesUtil.getLoginMsg(getActivity());
                            new HttpUtil().loginBefore(getActivity(), loginMsg[0], loginMsg[1], DiscoveryFragment.this);
                        } else {
                            responseSuccessForGetScanResult(scanStr, response);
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
                String srcCookie = (String) app.getArg("cookie");
                if (srcCookie != null && !"".equals(srcCookie)) {
                    headers.put("Cookie", srcCookie);
                }
                return headers;
            }
        };
        // The request runs asynchronously on the shared queue, so this method returns before
        // either listener is called.
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);

    }

    private void responseSuccessForGetScanResult(String scanStr, String response) {
        //根据Case，判定为掉用哪一类activity
        String scanType = JsonUtil.getJsonValueByKey(response, "scantype");
        if ("1".equals(scanType)) {
            // The reply is parsed into the style object, and then its imageNames and products
            // fields are parsed again into lists.
            StylesHasImagePath styles = JsonUtil.toObject(response, StylesHasImagePath.class);
            List<String> imageNames = JsonUtil.toJsonStrList(styles.imageNames);
            List<Product> productList = JsonUtil.toObjectList(styles.products, Product.class);
            Intent intent = new Intent(getActivity(), ShowProductActivity.class);
            intent.putExtra("style", styles);
            // These casts require JsonUtil to return ArrayList instances, because the extras API
            // accepts only ArrayList.
            intent.putStringArrayListExtra("imageNames",(ArrayList<String>)imageNames);
            intent.putParcelableArrayListExtra("products",(ArrayList<Product>)productList);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), TextActivity.class);
            intent.putExtra("result", response);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code other than RESULT_OK is ignored, so cancelling the scan does nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_SCAN) {
                result = data.getStringExtra("result");
                if (result.toLowerCase().startsWith("http://")) {
                    Intent intent = new Intent(getActivity(), ScanResultOfURLActivity.class);
                    intent.putExtra("url", result);
                    startActivity(intent);
                } else {
                    getScanReslut(result);
                }
            }
        }
    }

    @Override
    public void responseSuccessForAutoLogin(String response) {
        getScanReslut(result);
    }
}
