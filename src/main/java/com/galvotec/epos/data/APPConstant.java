/*
 * Central string and int constants shared across the app: intent extra names, SharedPreferences
 * file names and keys, broadcast action strings, list and page sizes, permission names and the
 * default server address. PreferencesUtil uses several of them both as preference file names and
 * as keys inside those files. It also reads VALUE_SERVER_URL as the fallback for
 * ServerURL.bgServerUrl. Stored values are looked up by these strings, so changing one that has
 * already been written makes the old entry unreadable, and reads then return their defaults.
 */
package com.galvotec.epos.data;

/***
 * 这是一些常量，含有IntentExtra、SharedPreferences的键等
 */
public interface APPConstant {

	/**
	 * Interface fields are implicitly public static final, and boolean or String constants like
	 * this are inlined into each class that reads them, so changing a value needs those classes
	 * recompiled as well.
	 */
	boolean IS_DEBUG = true;
	String PREFERENCES_FILE = "com.example.preferencesfile";

	/***
	 * <br/>
	 * 常用的IntentExtra:KEY->value,<br/>
	 * 用以SharedPreferences
	 */

	String KEY_IS_SALE = "is_sale";
	String KEY_CHART_INDEX = "chart_index";
	String KEY_VIEW_PAGER_CURRENT_ITEM = "view_pager_current_item";
	String KEY_APP_ID = "appId";
	String KEY_APP_VERSION = "appVersion";
	String KEY_VERSION_NAME = "version_name";
	String KEY_SYSTEM_VERSION = "systemVersion";
	String KEY_PHONE_MODEL = "phoneModal";
	String KEY_PLATFORM = "platform";
	String KEY_SEND_NO = "sendNo";
	

	String KEY_FILE_NAME = "filename";
	String KEY_CODE_TYPE = "codeType";
	String KEY_IMAGE = "image";
	String KEY_IMAGE_NAMES = "imageNames";
	String KEY_CURRENT_TAB = "current_tab";
	String KEY_SCAN_STR = "scanstr";
	String KEY_STYLE = "style";

	String KEY_SELECTED_ACATER_URI = "selected_avater_uri";
	String KEY_SELECTED_AVATER = "selected_avater";
	String KEY_SELECTED_CATEGORY = "selected_category";
	String KEY_SELECTED_IMAGE = "selected_image";
	String KEY_SELECTED_SIZE_LIST = "selected_size_list";
	String KEY_SELECTED_COLOR_LIST = "selected_color_list";
	String KEY_CLASS_ID = "classID";
	String KEY_SIZE_ID = "sizeID";
	String KEY_COLOR_ID = "colorID";
	String KEY_STOCK_AMOUNT = "stockAmount";
	String KEY_CODEBAR = "codebar";
	String KEY_SHOPPING_CART_LIST = "shopping_cart_list";
	String KEY_FIRST_USE = "first_use";
	/**
	 * Used by PreferencesUtil as a preference file name; under KEY_USE_FLAG_FOR_USER it holds the
	 * set of node ids that have already been marked.
	 */
	String KEY_FIRST_USE_FOR_USER = "first_use_for_user";
	String KEY_USE_FLAG = "use_flag";
	String KEY_USE_FLAG_FOR_USER = "use_flag_for_user";
	/**
	 * setNotFirstUse stores this under KEY_USE_FLAG, but isFirstUse only checks whether the stored
	 * flag is empty, so any non-empty text here would behave the same.
	 */
	String VALUE_FIRST_USE = "is_first";

	String KEY_TOKEN = "token";
	String KEY_WEI_XIN = "weixin";
	String KEY_REQUEST_ID = "requstid";
	/**
	 * Latitude and longitude are stored as strings in the preference file named KEY_LOCATION.
	 */
	String KEY_LONGITUDE = "longitude";
	String KEY_LATITUDE = "latitude";
	/**
	 * PreferencesUtil uses this as the name of the preference file for UserInfo; KEY_NODE_NAME,
	 * KEY_MEMO and KEY_USERSTATUS are keys inside that file.
	 */
	String KEY_USER_INFO = "user_info";
	String KEY_COOKIE = "cookie";
	String KEY_MEMBER_ID = "memberId";
	String KEY_MEMO = "memo";
	String KEY_HEAD_IMG = "headImg";
	String KEY_NODE_NAME = "nodeName";
	String KEY_NAME = "name";
	String KEY_MOBILE = "mobile";
	String KEY_BIRTH_DATE = "birthDate";
	String KEY_SEX = "sex";
	String KEY_SYS_NODE_ID = "sysNodeId";

	/** 有关颜色和尺码 **/

	String KEY_DATA_CLASS_CODE = "dataClassCode";
	String KEY_DATA_CODE = "dataCode";
	String KEY_DATA_NAME = "dataName";
	String KEY_PARENT_DATA_CODE = "parentDataCode";
	String KEY_TYPE = "type";

	String KEY_USERSTATUS = "userstatus";
	String KEY_PAGE_SIZE = "pageSize";
	String KEY_PAGE_NUM = "pageNum";
	String KEY_TOTAL = "total";
	String KEY_CURRENT_POSITION = "current_position";

	String KEY_SIZE_NAME = "sizeName";
	String KEY_COLOR_NAME = "colorName";
	String KEY_DICTIONARY = "dictionary";
	String KEY_COLOR_DICTIONARY = "color_dictionary";
	String KEY_SIZE_DICTIONARY = "size_dictionary";
	String KEY_SELECTED_DICTIONARY = "selected_dictionary";
	String KEY_INVOICE_DTLS = "invoiceDtls";
	String KEY_DATA_DIC_DTLS = "dataDicDtls";
	String KEY_DATA_CUBE = "data_cube";
	
	/** 程序内部使用 **/

	String KEY_URL = "url";
	String KEY_TITLE = "title";
	String KEY_KEYWORD = "keyword";
	String KEY_LOCATION = "location";
	/**
	 * KEY_SERVER_PATH and KEY_SERVER_NEW_PATH are keys inside the preference file named
	 * KEY_SERVER_URL, holding ServerURL.bgServerUrl and ServerURL.serverNewHost.
	 */
	String KEY_SERVER_PATH = "server_path";
	String KEY_SERVER_NEW_PATH = "server_new_path";
	String KEY_SERVER_URL = "server_url";
	String PAGE = "page";
	String PAGE_CUSTOMER_FRAGMENT = "customer_fragment";
	String PAGE_PRODUCT_FRAGMENT = "product_fragment";
	String PAGE_SELECT_PRODUCT = "select_product";
	String REQUEST_CODE = "request_code";
	String KEY_USERNAME = "username";
	String KEY_PASSWORD = "password";
	String KEY_LATEST_REGISTER = "latest_register";
	/**
	 * Name of the preference file that holds KEY_USERNAME and KEY_TOKEN for saveLoginMsg,
	 * getLoginMsg and clearLoginMsg.
	 */
	String KEY_LOGIN_MSG = "login_msg";
	String KEY_IMAGE_PATH = "imagepath";
	String KEY_NODE_ID = "nodeId";

	String KEY_AMOUNT = "amount";
	String KEY_CODE = "code";
	String KEY_MESSAGE = "message";
	String KEY_RESULT = "result";
	String KEY_PRODUCT = "product";
	String KEY_STYLES = "styles";
	String KEY_STYLE_ID = "styleId";
	String KEY_STYLE_NAME = "styleName";
	String KEY_STYLE_DETAIL_LIST = "styleDetailList";
	String KEY_PRICE = "price";
	String KEY_ICON = "icon";

	String KEY_FROM_TPASSS_ID = "fromTpassId";
	String KEY_LOG_TYPE = "logType";

	/** 数据有关 **/
	String KEY_PRODUCTS = "products";
	String KEY_SHOPPING_CART_ITEM = "shopping_cart_item";
	String KEY_SHOP = "shop";
	String KEY_CUSTOMER = "customer";
	String KEY_CUSTOMER_LIST = "customer_list";

	/** 广播接受者IntentAction **/
	String ACTION_UPDATE_PRODUCT_FINISHED = "com.galvotec.epos.ACTION_UPDATE_PRODUCT_FINISHED";
	String ACTION_UPDATE_CUSTOMER_FINISHED = "com.galvotec.epos.ACTION_UPDATE_CUSTOMER_FINISHED";
	
	String ACTION_UPDATE_DOWNLOAD_PROGRESS = "com.galvotec.epos.ACTION_UPDATE_DOWNLOAD_PROGRESS";
	String ACTION_DOWNLOAD_FINISHED = "com.galvotec.epos.ACTION_DOWNLOAD_FINISHED";
	String KEY_DOWNLOAD_PROGRESS = "download_progress";

	/** 获取列表的类型 */
	// 获取所有成员
	int VALUE_TYPE_ALL = 1;
	/**
	 * The two list-type groups overlap in value: VALUE_TYPE_ALL and VALUE_TYPE_PRODUCT are both 1,
	 * and VALUE_TYPE_UPDATE and VALUE_TYPE_SHOP are both 2, so a number only has meaning when it
	 * is known which group it came from.
	 */
	int VALUE_TYPE_UPDATE = 2;
	int VALUE_TYPE_PRODUCT = 1;
	int VALUE_TYPE_SHOP = 2;
	int VALUE_TYPE_MEMBER = 3;

	int VALUE_PAGE_SIZE = 10;

	int REQUEST_TIME_OUT = 20000;

	// ServerURL
	String VALUE_SERVER_URL = "http://203.0.113.6/EposServer";

	// 登录过期标记
	String FLAG_SESSION_TIME_OUT = "<session_time_out>";
	String KEY_COOKIE_MARK = "<cookies>";

	/** 自定义权限名称 **/
	String RIGHT_STYLEBB_QUERY = "StyleBB_query";
	String RIGHT_STYLEBB_ADD = "StyleBB_add";
	String RIGHT_STYLEBB_EDIT = "StyleBB_edit";
	String RIGHT_STYLEBB_DELETE = "StyleBB_delete";

	String RIGHT_NODEBB_ADD = "NodeBB_add";
	String RIGHT_NODEBB_EDIT = "NodeBB_edit";

	String RIGHT_DATADICBB_ADD = "dataDicBB_add";
	String RIGHT_DATADICBB_EDIT = "dataDicBB_edit";
	String RIGHT_DATADICBB_DELETE = "dataDicBB_delete";

	String RIGHT_NEWADDSALEINVOICEBB_DELETE = "newAddSaleInvoiceBB_delete";
	
	String RIGHT_MEMBERBB_ADD = "MemberBB_add";
	String RIGHT_MEMBERBB_DELETE = "MemberBB_delete";

	String RIGHT_PRINT_INVOICE_CUSTOMBB_EDIT = "printInvoiceCustomBB_edit";

	String VALUE_DATA_CLASS_CODE_COLOR = "1_COLOR";
	String VALUE_DATA_CLASS_CODE_SIZE = "1_SIZE";
	String VALUE_DATA_CLASS_CODE_CLASS = "1_CLASS";
}
