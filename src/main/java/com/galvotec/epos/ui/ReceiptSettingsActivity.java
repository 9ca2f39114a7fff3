/*
 * Lets a user turn receipt fields on or off and edit the address, phone, website and footer text,
 * then load these settings from the server, save them back, or print a sample receipt on the
 * connected printer. The checkbox listeners write each choice into the shared mReceiptDisplay
 * object. getReceiptFormat fills that object and the widgets from the server, and
 * saveReceiptFormat sends it back with the current text fields. When a reply reports a timed-out
 * session, both requests log in again and use pendingAction to choose which request to repeat.
 * Print results come back from WorkService through MHandler as toasts.
 */
package com.galvotec.epos.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lvrenyang.utils.DataUtils;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataJsonRequestNotReturnCookie;
import com.galvotec.epos.http.DataRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.ReceiptDisplay;
import com.galvotec.epos.printer.Global;
import com.galvotec.epos.printer.WorkService;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.util.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose widgets mirror a ReceiptDisplay; it implements HttpUtil.IAutoLogin so that a
 * re-login started from here can call back into responseSuccessForAutoLogin.
 */
public class ReceiptSettingsActivity extends ExitActivity implements HttpUtil.IAutoLogin {
	/**
	 * Holds the display flags that are saved. It starts default-constructed and is replaced whole
	 * when the server's format arrives; the checkbox listeners read this field at the time they
	 * fire, so they always write into the current object.
	 */
	private ReceiptDisplay mReceiptDisplay = new ReceiptDisplay();
	/**
	 * Created in onCreate and registered with WorkService; the same instance must be passed to
	 * delHandler in onDestroy.
	 */
	private Handler mHandler = null;
	private String TAG = ReceiptSettingsActivity.class.getSimpleName();
	private CheckBox cbShopName;
	private CheckBox cbCashier;
	private CheckBox cbOrderNo;
	private CheckBox cbMemberNo;
	private CheckBox cbTotalAmount;
	private CheckBox cbProductNo;
	private CheckBox cbAmount;
	private CheckBox cbUnitPrice;
	private CheckBox cbDiscount;
	private CheckBox cbMoney;
	private CheckBox cbReceivable;
	private CheckBox cbAccountCustomerPay;
	private CheckBox cbAccountChange;
	private CheckBox cbAddress;
	private CheckBox cbTelephone;
	private CheckBox cbWebsite;
	private CheckBox cbRemark;
	private EditText etRemark;
	private EditText etAddress;
	private EditText etTelephone;
	private EditText etWebsite;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receipt_settings);
		initialWidgets();
		// The handler is registered with WorkService so that print results sent back by the work
		// thread reach this screen until it is destroyed.
		mHandler = new MHandler(this);
		WorkService.addHandler(mHandler);
	}

	@Override
	protected void onDestroy() {
		WorkService.delHandler(mHandler);
		super.onDestroy();
	}

	/**
	 * Looks up every widget and attaches its listener. It then starts loading the saved format as
	 * its last step, so the listeners already exist when the reply sets the checkboxes.
	 */
	private void initialWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// The right is checked once, when the screen is built; the result decides both how the
		// save button looks and whether a click saves or only shows a toast.
		boolean savePrintRight = ((MyApplication) getApplication()).containRight("printInvoiceCustomBB_edit");
		Button btnSave = (Button) findViewById(R.id.btn_save);
		// Without the edit right the button stays clickable but is drawn greyed out. A click then
		// shows a toast saying that only administrators may change receipt settings.
		if(!savePrintRight){
			btnSave.setBackgroundResource(R.drawable.jiarugoucheche);
			btnSave.setTextColor(Color.GRAY);
		}
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(savePrintRight){
					saveReceiptFormat();
				}else{
					ToastUtil.showToast(ReceiptSettingsActivity.this, "非管理员用户不能更改小票设置！");
				}
			}
		});
		
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("小票设置");
		
		// Each checkbox below copies its state straight into one flag of mReceiptDisplay; the
		// checkbox and flag pairing here must match the one in responseSuccessForGetReceiptFormat.
		cbShopName = (CheckBox) findViewById(R.id.cb_shop_name);
		cbShopName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mReceiptDisplay.nodeNameDisplayed = isChecked;
			}
		});
		
		cbCashier = (CheckBox) findViewById(R.id.cb_cashier);
		cbCashier.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mReceiptDisplay.salerDisplayed = isChecked;
			}
		});
		
		cbOrderNo = (CheckBox) findViewById(R.id.cb_order_no);
		cbOrderNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mReceiptDisplay.invoiceNoDisplayed = isChecked;
			}
		});
		
		cbMemberNo = (CheckBox) findViewById(R.id.cb_memeber_no);
		cbMemberNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mReceiptDisplay.memberDisplayed = isChecked;
			}
		});
		
		cbTotalAmount = (CheckBox) findViewById(R.id.cb_total_amount);
		cbTotalAmount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mReceiptDisplay.totalAmountDisplayed = isChecked;
			}
		});
		
		cbProductNo = (CheckBox) findViewById(R.id.cb_product_no);
		cbProductNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mReceiptDisplay.codebarDisplayed = isChecked;
			}
		});
		
		cbAmount = (CheckBox) findViewById(R.id.cb_amount);
		cbAmount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mReceiptDisplay.amountDisplayed = isChecked;
			}
		});
		
		cbUnitPrice = (CheckBox) findViewById(R.id.cb_unit_price);
		cbUnitPrice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mReceiptDisplay.priceDisplayed = isChecked;
			}
		});
		
		cbDiscount = (CheckBox) findViewById(R.id.cb_discount);
		cbDiscount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mReceiptDisplay.discountDisplayed = isChecked;
			}
		});
		
		cbMoney = (CheckBox) findViewById(R.id.cb_money);
		cbMoney.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mReceiptDisplay.moneyDisplayed = isChecked;
			}
		});
		
		cbReceivable = (CheckBox) findViewById(R.id.cb_receivable);
		cbReceivable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mReceiptDisplay.totalMoneyDisplayed = isChecked;
			}
		});
		
	
		cbAccountCustomerPay = (CheckBox) findViewById(R.id.cb_account_customer_pay);
		cbAccountCustomerPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mReceiptDisplay.payMoneyDisplayed = isChecked;
			}
		});
		
		cbAccountChange = (CheckBox) findViewById(R.id.cb_account_change);
		cbAccountChange.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mReceiptDisplay.returnMoneyDisplayed = isChecked;
			}
		});
		
		cbAddress = (CheckBox) findViewById(R.id.cb_address);
		cbAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mReceiptDisplay.addressDisplayed = isChecked;
			}
		});
		
		// The four text fields (address, telephone, website, remark) each swap their container's
		// background between focused and unfocused drawables as focus moves.
		final View containerAddress = findViewById(R.id.container_address);
		etAddress = (EditText) findViewById(R.id.et_address);
		etAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					containerAddress.setBackgroundResource(R.drawable.input_focused);
				}else{
					containerAddress.setBackgroundResource(R.drawable.input_unfocused);
				}
			}
		});
		
		cbTelephone = (CheckBox) findViewById(R.id.cb_telephone);
		cbTelephone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mReceiptDisplay.telDisplayed = isChecked;
			}
		});
		
		final View containerTelephone = findViewById(R.id.container_telephone);
		etTelephone = (EditText) findViewById(R.id.et_telephone);
		etTelephone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					containerTelephone.setBackgroundResource(R.drawable.input_focused);
				}else{
					containerTelephone.setBackgroundResource(R.drawable.input_unfocused);
				}
				
			}
		});
		
		cbWebsite = (CheckBox) findViewById(R.id.cb_website);
		cbWebsite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mReceiptDisplay.websiteDisplayed = isChecked;
			}
		});
		
		final View containerWebsite = findViewById(R.id.container_website);
		etWebsite = (EditText) findViewById(R.id.et_website);
		etWebsite.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					containerWebsite.setBackgroundResource(R.drawable.input_focused);
				}else{
					containerWebsite.setBackgroundResource(R.drawable.input_unfocused);
				}	
			}
		});
		
		cbRemark = (CheckBox) findViewById(R.id.cb_remark);
		cbRemark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mReceiptDisplay.footerDisplayed = isChecked;
			}
		});
		
		final View containerRemark = findViewById(R.id.container_remark);
		etRemark = (EditText) findViewById(R.id.et_remark);
		etRemark.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					containerRemark.setBackgroundResource(R.drawable.input_focused);
				}else{
					containerRemark.setBackgroundResource(R.drawable.input_unfocused);
				}	
				
			}
		});
		
		// Builds a sample receipt from the current checkbox states and field texts, using fixed
		// placeholder values, and sends it to the printer. Nothing is saved to the server here.
		Button btnPrintReceipt = (Button) findViewById(R.id.btn_print_receipt);
		btnPrintReceipt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StringBuilder sb = new StringBuilder();
				sb.append(cbShopName.isChecked() ? "店铺名： 抹茶小店\r\n" : "");
				sb.append(cbCashier.isChecked() ? "收银员：\r\n" : "");
				sb.append(cbOrderNo.isChecked() ? "单号：\r\n" : "");
				sb.append(cbMemberNo.isChecked() ? "会员号：\r\n" +"本次积分：\r\n" +"总积分：\r\n" : "");
				sb.append(cbTotalAmount.isChecked() ? "总数量：\r\n" : "");
				sb.append("--------------------------------");
				
				// rows drives the loop below, which starts at 1, so 5 yields four sample product
				// lines.
				int rows = 5;//添加假数据5
				int lengthProductNo = 10;
				int lengthAmount = 4;
				int lengthUnitPrice = 4;
				int lengthDiscount = 4;
				int lengthMoney = 4;
				
				// theDisplayedNumber counts the visible product columns (0 to 5), but the layout
				// below is driven only by arrayShow and arrayWidth, which share one index per
				// column.
				int theDisplayedNumber = 0;
				boolean showProductNo = cbProductNo.isChecked();
				boolean showAmount = cbAmount.isChecked();
				boolean showUnitPrice = cbUnitPrice.isChecked();
				boolean showDiscount = cbDiscount.isChecked();
				boolean showMoney = cbMoney.isChecked();
				
				boolean [] arrayShow = {showProductNo, showAmount, showUnitPrice, showDiscount, showMoney};
				int [] arrayWidth = {lengthProductNo, lengthAmount, lengthUnitPrice, lengthDiscount, lengthMoney};
				
				if(showProductNo){
					theDisplayedNumber ++;
				}
				if(showAmount){
					theDisplayedNumber ++;
				}
				if(showUnitPrice){
					theDisplayedNumber ++;
				}
				if(showDiscount){
					theDisplayedNumber ++;
				}
				if(showMoney){
					theDisplayedNumber ++;
				}
				
				String [] productTitles = {"商品编号", "数量", "单价", "折扣", "金额"};
				
				// Prints the header row: one centred title for each shown column, in a fixed order
				// that matches productTitles.
				for(int i = 0; i < arrayShow.length; i++){
					if(arrayShow[i]){
						// Unit price and money titles are given width 4 directly; this equals
						// their entries in arrayWidth.
						if(i == 2 || i == 4){
							sb.append(printTitle(productTitles[i], 4));
						}else {
							sb.append(printTitle(productTitles[i], arrayWidth[i]));
						}
					}
				}
				
				sb.append("\r\n");
				
				// For each sample row, appends a value for each shown column, with the same column
				// indices as the title loop.
				for(int i = 1; i < rows; i++){
					for(int j = 0; j < arrayShow.length; j++){
						if(arrayShow[j]){
							switch (j) {
							case 0:
								sb.append(printStr("F123456789", arrayWidth[j]) + " ");
								break;	

							case 1:
								sb.append(printStr("1", arrayWidth[j]) + " ");
								break;	
								
							case 2:
								// The currency sign takes room, so the value gets width 4 - 2 = 2;
								// printStr then adds no padding because "10000.00" is longer than
								// that.
								sb.append("￥"+printStr("10000.00",arrayWidth[j]-2) +" ");
								break;

							case 3:
								sb.append(printStr("9.8", arrayWidth[j]) + " ");
								break;	
								
							case 4:
								sb.append("￥"+printStr("9800.00", arrayWidth[j]));
								break;	
							
							default:
								break;
							}
						}	
					}
					sb.append("\r\n");
				}
				sb.append("--------------------------------");
				
				// Receivable and customer-paid amounts share one line, and the line break is added
				// even when both are unchecked.
				sb.append((cbReceivable.isChecked() ? "应收额：39200.00" : "") + (cbAccountCustomerPay.isChecked() ? "  客付额：39200.00" : "") +"\r\n");
				
				sb.append(cbAccountChange.isChecked() ? "找零额：0\r\n" : "");
				sb.append("--------------------------------");
				sb.append(cbAddress.isChecked() ? "地址:" + etAddress.getText().toString() + "\r\n" : "");
				sb.append(cbTelephone.isChecked() ? "电话：" + etTelephone.getText().toString() + "\r\n" : "");
				sb.append(cbWebsite.isChecked() ? "网站：" + etWebsite.getText().toString() + "\r\n" : "");
				sb.append(cbRemark.isChecked() ? "备注：" + etRemark.getText().toString() : "");
				sb.append("\r\n\r\n\r\n");

				// getBytes("utf-8") names a charset that every Java platform must support. If the
				// exception were raised anyway, buff would stay null.
				byte[] buff = null;

				try {
					buff = sb.toString().getBytes("utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// Hands the encoded text to printText, which adds the printer prefix and forwards
				// it to the work thread.
				printText(buff);
			}
		});
		
		// Starts the asynchronous load; the widgets stay at their layout defaults until the reply
		// arrives.
		getReceiptFormat();
	}

	/**
	 * Centres a title in a column, counting each character as two cells. Example: "商品编号" with
	 * length 10 gives strLength 8 and leftSpace 1, so one space, the title, one more space and
	 * then the trailing separator space.
	 */
	private String printTitle(String str, int length) {
		int strLength = str.length() * 2;// 每个汉字占的宽度
		StringBuilder sb = new StringBuilder();
		// When the title is wider than length, (length - strLength) is negative, so both padding
		// loops run zero times and only the trailing space is added. "数量" with length 4 gives no
		// padding either, since 4 - 4 = 0.
		int leftSpace = (length - strLength) / 2;// 两边剩余的距离

		for (int i = 0; i < leftSpace; i++) {
			sb.append(" ");
		}

		sb.append(str);

		// Starting at leftSpace puts the remaining (length - strLength - leftSpace) spaces on the
		// right, so an odd leftover goes to the right side.
		for (int i = leftSpace; i < (length - strLength); i++) {
			sb.append(" ");
		}

		// This extra space separates columns; printStr adds none itself, so its callers append
		// their own.
		sb.append(" ");

		return sb.toString();
	}

	/**
	 * Centres str in length cells, counting one cell per character, with any odd space on the
	 * right. Example: "1" with length 4 gives initialSpace 1, then "1", then two spaces.
	 * "F123456789" with length 10 comes back unchanged.
	 */
	private String printStr(String str, int length) {
		int strLength = str.length();
		StringBuilder sb = new StringBuilder();
		int initialSpace = (length - strLength) / 2;

		for (int i = 0; i < initialSpace; i++) {
			sb.append(" ");
		}

		sb.append(str);

		for (int i = initialSpace; i < (length - strLength); i++) {
			sb.append(" ");
		}

		return sb.toString();
	}
	
	/**
	 * Receives messages that WorkService sends to the handlers registered with it; only
	 * CMD_POS_WRITERESULT is acted on, and every other message is ignored.
	 */
	class MHandler extends Handler {
		WeakReference<ReceiptSettingsActivity> mActivity;

		MHandler(ReceiptSettingsActivity activity) {
			mActivity = new WeakReference<ReceiptSettingsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ReceiptSettingsActivity theActivity = mActivity.get();
			switch (msg.what) {
			case Global.CMD_POS_WRITERESULT:
			{
				// arg1 equal to 1 shows a print-success toast; any other value shows a toast
				// asking the user to print again.
				int result = msg.arg1;
				Toast.makeText(ReceiptSettingsActivity.this, result == 1 ? "打印成功！" : "请重新打印！", Toast.LENGTH_SHORT).show();
				Log.v(TAG, "Result: "+result);
				break;
				
			}
			default:
				break;
			}
		}
	}
	
	/**
	 * Sends raw bytes to the printer only when a work thread exists and reports it is connected;
	 * otherwise it shows the not-connected toast and sends nothing.
	 */
	private void printText(byte[] buff) {
		if (WorkService.workThread != null
				&& WorkService.workThread.isConnected()) {
			// Fixed command bytes that go in front of the text in each job sent from this screen.
			byte[] left = new byte[] { 0x1b, 0x40, 0x1c, 0x26, 0x1b, 0x39, 0x01 };
			byte[] bytes = DataUtils.byteArraysToBytes(new byte[][] { left, buff });

			// The job goes out as a Bundle: the bytes, a start offset of 0 and the length of the
			// combined array, given to the work thread under CMD_POS_WRITE.
			Bundle data = new Bundle();
			data.putByteArray("bytespara1", bytes);
			data.putInt("intpara1", 0);
			data.putInt("intpara2", bytes.length);
			WorkService.workThread.handleCmd(Global.CMD_POS_WRITE, data);
		} else {
			Toast.makeText(this, Global.toast_notconnect, Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	/**
	 * Posts the current settings as JSON to the print save endpoint. Flags come from
	 * mReceiptDisplay and the four texts come from the edit fields. A timed-out session leads to a
	 * login and then this method runs again.
	 */
	private void saveReceiptFormat(){
		String address;
		// Each of the four texts falls back to an empty string under this check before going into
		// the JSON.
		if(etAddress.getText().toString() == null){
			address = "";
		}else{
			address = etAddress.getText().toString();
		}
		
		String telephone;
		if(etTelephone.getText().toString() == null){
			telephone = "";
		}else{
			telephone = etTelephone.getText().toString();
		}
		
		String website;
		if(etWebsite.getText().toString() == null){
			website = "";
		}else{
			website = etWebsite.getText().toString();
		}
		
		String footer;
		if(etRemark.getText().toString() == null){
			footer = "";
		}else{
			footer = etRemark.getText().toString();
		}
		
		// app is final so the anonymous request class can read the session cookie from it when the
		// headers are built.
		final MyApplication app = (MyApplication) getApplication();
		String url = ServerURL.bgServerUrl+"/api/print/save";
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("addressDisplayed", mReceiptDisplay.addressDisplayed);
			jsonRequest.put("amountDisplayed", mReceiptDisplay.amountDisplayed);
			jsonRequest.put("codebarDisplayed", mReceiptDisplay.codebarDisplayed);
			jsonRequest.put("discountDisplayed", mReceiptDisplay.discountDisplayed);
			jsonRequest.put("footerDisplayed", mReceiptDisplay.footerDisplayed);
			jsonRequest.put("invoiceNoDisplayed", mReceiptDisplay.invoiceNoDisplayed);
			jsonRequest.put("memberDisplayed", mReceiptDisplay.memberDisplayed);
			jsonRequest.put("moneyDisplayed", mReceiptDisplay.moneyDisplayed);
			jsonRequest.put("nodeNameDisplayed", mReceiptDisplay.nodeNameDisplayed);
			// Flags and ids with no widget on this screen (payment, product name, shop number, id,
			// pageHead, sysNodeID) are sent back as they were loaded. Key spellings must stay as
			// written, since they are the names sent to the server.
			jsonRequest.put("paymentDisplayed", mReceiptDisplay.paymentDisplayed);
			jsonRequest.put("payMoneyDisplayed", mReceiptDisplay.payMoneyDisplayed);
			jsonRequest.put("priceDisplayed", mReceiptDisplay.priceDisplayed);
			jsonRequest.put("productNameDispleayed", mReceiptDisplay.productNameDispleayed);
			jsonRequest.put("returnMoneyDisplayed", mReceiptDisplay.returnMoneyDisplayed);
			jsonRequest.put("salerDisplayed", mReceiptDisplay.salerDisplayed);
			jsonRequest.put("shopNoDisplaed", mReceiptDisplay.shopNoDisplaed);
			jsonRequest.put("telDisplayed", mReceiptDisplay.telDisplayed);
			jsonRequest.put("totalAmountDisplayed", mReceiptDisplay.totalAmountDisplayed);
			jsonRequest.put("totalMoneyDisplayed", mReceiptDisplay.totalMoneyDisplayed);
			jsonRequest.put("websiteDisplayed", mReceiptDisplay.websiteDisplayed);
			// The texts sent are the ones currently in the fields, not the values last loaded into
			// mReceiptDisplay.
			jsonRequest.put("footer", footer);
			jsonRequest.put("id", mReceiptDisplay.id);
			jsonRequest.put("pageHead", mReceiptDisplay.pageHead);
			jsonRequest.put("sysNodeID", mReceiptDisplay.sysNodeID);
			jsonRequest.put("address", address);
			jsonRequest.put("tel", telephone);
			jsonRequest.put("website", website);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The request is built and queued even if building the JSON above threw, in which case
		// only the keys put before the failure are sent.
		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(
				Method.POST, url, 
				jsonRequest,
				new Response.Listener<String>() {
					
					@Override
					public void onResponse(String response) {
						// The server replies with this literal text when the session has expired.
						// The stored credentials are then used to log in again, and this activity
						// is passed as the IAutoLogin callback.
						if("<session_time_out>".equals(response)) {
							//如果session时间过期， 自动登陆
							String [] loginMsg = PreferencesUtil.getLoginMsg(ReceiptSettingsActivity.this);
							// Set before the login starts so that responseSuccessForAutoLogin
							// repeats the save rather than the load.
							pendingAction = 1;
							new HttpUtil().loginBefore(ReceiptSettingsActivity.this, loginMsg[0], loginMsg[1], ReceiptSettingsActivity.this);
							return;
						}else{
							responseSucessForSaveReceiptFormat(response); 
						}
				
				}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Network failures only show the Volley error message; nothing is retried here.
				Toast.makeText(ReceiptSettingsActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}){
		
			// Sends the stored session cookie when there is one; a null or empty cookie means the
			// request goes without a Cookie header.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				String srcCookie = (String) app.getArg("cookie");
				if (srcCookie != null && !"".equals(srcCookie)) {
					headers.put("Cookie",srcCookie);
				}
				return headers;
			}
		};
		
		// The request runs on the shared Volley queue, and its listeners run on the main thread,
		// so they can touch widgets directly.
		RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}
	

	/**
	 * The response body is not checked; any reply other than the timeout marker counts as success.
	 */
	private void responseSucessForSaveReceiptFormat(String response) {
		ToastUtil.showToast(ReceiptSettingsActivity.this, "修改成功");
	}
	
	
	/**
	 * Fetches the saved format from the print get endpoint and applies it to the widgets. It uses
	 * the same cookie header and session-timeout handling as saveReceiptFormat, with pendingAction
	 * 2.
	 */
	private void getReceiptFormat(){
		final MyApplication app = (MyApplication) getApplication();
		String url = ServerURL.bgServerUrl+"/api/print/get";
		
		DataRequestNotReturnCookie request = new DataRequestNotReturnCookie(
				Method.GET, url, 
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						//session 过期
						if("<session_time_out>".equals(response)) {
							//如果session时间过期， 自动登陆
							String [] loginMsg = PreferencesUtil.getLoginMsg(ReceiptSettingsActivity.this);
							// Marks the load as the request to repeat after the automatic login.
							pendingAction = 2;
							new HttpUtil().loginBefore(ReceiptSettingsActivity.this, loginMsg[0], loginMsg[1], ReceiptSettingsActivity.this);
							return;
						}else{
							responseSuccessForGetReceiptFormat(response);
						}
					}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(ReceiptSettingsActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}){
	
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				String srcCookie = (String) app.getArg("cookie");
				if (srcCookie != null && !"".equals(srcCookie)) {
					headers.put("Cookie",srcCookie);
				}
				return headers;
			}
		};
		
		RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}
	
	/**
	 * Replaces the whole settings object with the parsed reply, then pushes each flag and text
	 * into its widget.
	 */
	private void responseSuccessForGetReceiptFormat(String response) {
		mReceiptDisplay = JsonUtil.toObject(response, ReceiptDisplay.class);
		// setChecked fires a checkbox listener whenever the state changes; the listener writes the
		// same value back into the new mReceiptDisplay, so the object and the widgets stay in
		// step.
		cbShopName.setChecked(mReceiptDisplay.nodeNameDisplayed);
		cbCashier.setChecked(mReceiptDisplay.salerDisplayed);
		cbOrderNo.setChecked(mReceiptDisplay.invoiceNoDisplayed);
		cbMemberNo.setChecked(mReceiptDisplay.memberDisplayed);
		cbTotalAmount.setChecked(mReceiptDisplay.totalAmountDisplayed);
		cbProductNo.setChecked(mReceiptDisplay.codebarDisplayed);
		cbAmount.setChecked(mReceiptDisplay.amountDisplayed);
		cbUnitPrice.setChecked(mReceiptDisplay.priceDisplayed);
		cbDiscount.setChecked(mReceiptDisplay.discountDisplayed);
		cbMoney.setChecked(mReceiptDisplay.moneyDisplayed);
		cbReceivable.setChecked(mReceiptDisplay.totalMoneyDisplayed);
		cbAccountCustomerPay.setChecked(mReceiptDisplay.payMoneyDisplayed);
		cbAccountChange.setChecked(mReceiptDisplay.returnMoneyDisplayed);
		cbAddress.setChecked(mReceiptDisplay.addressDisplayed);
		cbTelephone.setChecked(mReceiptDisplay.telDisplayed);
		cbWebsite.setChecked(mReceiptDisplay.websiteDisplayed);
		cbRemark.setChecked(mReceiptDisplay.footerDisplayed);
		// The four loaded texts fill the edit fields, which saveReceiptFormat later reads in place
		// of these fields.
		etRemark.setText(mReceiptDisplay.footer);
		etAddress.setText(mReceiptDisplay.address);
		etTelephone.setText(mReceiptDisplay.tel);
		etWebsite.setText(mReceiptDisplay.website);
		
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.receipt_settings, menu);
		return true;
	}

	/**
	 * Called after an automatic login; it repeats whichever request found the session expired.
	 */
	@Override
	public void responseSuccessForAutoLogin(String response) {
		// 1: retry saving after re-login, otherwise reload the format
		if(pendingAction == 1) {
			saveReceiptFormat();
		}else{
			getReceiptFormat();
		}
	}

	/**
	 * 1 means a save is waiting to be repeated. Every other value, including the default 0 and the
	 * 2 set by getReceiptFormat, leads to a reload.
	 */
	private int pendingAction;

}
