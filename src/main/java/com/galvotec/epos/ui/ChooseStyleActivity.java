/*
 * Shows one product style with its picture, price and stock, lets the user pick a colour, a size
 * and a quantity, and then either adds the matching product to the app-wide shopping cart or opens
 * the cart screen with it for immediate purchase. initialWidgets reads the style, image names and
 * product variants from the starting Intent, wires the buttons, and builds one radio button per
 * distinct colour and size. Each colour or size change calls refreshStock, which resolves
 * currentProduct. Both action buttons need a resolved product, then fetch the sale price from the
 * server before the item is stored or passed on.
 */
package com.galvotec.epos.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.makeramen.RoundedImageView;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.Dictionary;
import com.galvotec.epos.model.Product;
import com.galvotec.epos.model.ShoppingCartItem;
import com.galvotec.epos.model.StylesHasImagePath;
import com.galvotec.epos.util.DisplayUtil;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.util.TextUtil;
import com.galvotec.epos.util.ToastUtil;
import com.galvotec.epos.widget.ToggleButtonGroupTableLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements HttpUtil.IAutoLogin so that it can be passed as the callback when a price request
 * finds the session expired and a fresh login is started.
 */
public class ChooseStyleActivity extends ExitFragmentActivity implements HttpUtil.IAutoLogin {
    
    /**
     * Every colour and size variant of the style, filled once from the "products" Intent extra;
     * the colour and size buttons and the product lookup in refreshStock all read from it.
     */
    private List<Product> mProductList = new ArrayList<Product>();
    /**
     * Table layouts that receive the colour and size radio buttons, five per row.
     */
    private ToggleButtonGroupTableLayout containerColor, containerSize;
    /**
     * Ids of the currently chosen colour and size, compared against each product in refreshStock;
     * both stay 0 until a button reports a change. mStock holds the stock of the last matched
     * product.
     */
    private int selectedColorId, selectedSizeId, mStock;
    private String selectedColorName, selectedSizeName;
    private TextView tvStock;
    /**
     * The variant matching both chosen ids, or null while none matches; the two action buttons
     * refuse to proceed while it is null, and getSalePrice reads its id.
     */
    private Product currentProduct;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_style);
        
        // All views are looked up and wired here, so the layout must be set first.
        initialWidgets();
    }

    private void initialWidgets() {
        View headerView = findViewById(R.id.container_header);
        ImageButton btnBack = (ImageButton) headerView.findViewById(R.id.btn_back);
        TextView tvTitle = (TextView) headerView.findViewById(R.id.tv_title);
        tvTitle.setText("选择样式");
        btnBack.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // The starting Intent must carry "style", "imageNames" and "products"; a missing image
        // list fails at its size() call, and a missing product list fails inside addAll.
        final StylesHasImagePath style = (StylesHasImagePath) getIntent().getSerializableExtra("style");
        final List<String> imageList = getIntent().getStringArrayListExtra("imageNames");
        mProductList.addAll(getIntent().<Product>getParcelableArrayListExtra("products"));
        
        RoundedImageView ivProduct = (RoundedImageView) findViewById(R.id.iv_product);
        ivProduct.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Tapping the picture opens the full image list, built from the style's image path
                // prefix and each image name.
                showImageList(style.imagepath, imageList);
            }
        });
        // Only the first image is loaded into the thumbnail, by appending its name to the style's
        // path prefix; the drawable passed last is the fallback. With no image names the view
        // keeps its layout default.
        if(imageList.size() > 0) {
            HttpUtil.getImageByUrl(this, style.imagepath + imageList.get(0), 
                    ivProduct, R.drawable.morenbaobei);
        }
        
        TextView tvStyleName = (TextView) findViewById(R.id.tv_style_name);
        // The shown name is "code-name" when a style code exists and just the name otherwise; for
        // code "A12" and name "Shirt" it reads "A12-Shirt". The cart item built below uses the
        // same rule.
        tvStyleName.setText(TextUtil.isEmptyString(style.styleCode) ? style.styleName : style.styleCode + "-" + style.styleName);
        TextView tvTotalPrice = (TextView) findViewById(R.id.tv_total_price);
        // The "#.00" pattern always prints two decimals but no leading zero, so 12.5 shows as
        // "12.50" and 0.5 as ".50".
        tvTotalPrice.setText("￥ " + new DecimalFormat("#.00").format(style.price));
        tvStock = (TextView) findViewById(R.id.tv_stock);
        // Starts with the stock of the whole style; refreshStock replaces it with a single
        // variant's stock once a colour and size resolve to one product.
        tvStock.setText("库存：" + style.stockAmount +"件");
        
        containerColor = (ToggleButtonGroupTableLayout) findViewById(R.id.container_color);
        containerSize = (ToggleButtonGroupTableLayout) findViewById(R.id.container_size);
        final EditText etAmount = (EditText) findViewById(R.id.et_amount);
        // Places the cursor after any text the layout already put in the field.
        etAmount.setSelection(etAmount.length());
        final ImageButton btnReduce = (ImageButton) findViewById(R.id.btn_reduce);
        ImageButton btnAdd = (ImageButton) findViewById(R.id.btn_add);
        
        btnReduce.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The quantity is read from the text field on each click, so typed values are
                // checked here just as in the other three handlers.
                String amountStr = etAmount.getText().toString();
                if(TextUtil.isEmptyString(amountStr)){
                    Toast.makeText(ChooseStyleActivity.this, "数量不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!TextUtil.isNumber(amountStr)){
                    Toast.makeText(ChooseStyleActivity.this, "数量只能为数字", Toast.LENGTH_SHORT).show();
                    return;
                }
                int amount = Integer.parseInt(amountStr);
                // Amounts of 1 or less are left unchanged, so the quantity never goes below 1
                // through this button; going from 2 to 1 also disables the button.
                if(amount > 1){
                    amount--;
                }
                if(amount == 1) {
                    btnReduce.setEnabled(false);
                }
                etAmount.setText(amount + "");
            }
        });
        // The reduce button starts disabled; the add handler enables it as soon as the amount
        // rises above 1.
        btnReduce.setEnabled(false);
        
        btnAdd.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String amountStr = etAmount.getText().toString();
                if(TextUtil.isEmptyString(amountStr)){
                    Toast.makeText(ChooseStyleActivity.this, "数量不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!TextUtil.isNumber(amountStr)){
                    Toast.makeText(ChooseStyleActivity.this, "数量只能为数字", Toast.LENGTH_SHORT).show();
                    return;
                }
                int amount = Integer.parseInt(amountStr);
                // No upper bound is checked here against stock; an amount of 1 becomes 2 and
                // re-enables the reduce button.
                amount++;
                etAmount.setText(amount + "");
                if(amount > 1) {
                    btnReduce.setEnabled(true);
                }
            }
        });
        
        Button btnBuyNow = (Button) findViewById(R.id.btn_buy_now);
        Button btnAddToShoppingCart = (Button) findViewById(R.id.btn_add_to_shoppingcart);
        btnBuyNow.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String amountStr = etAmount.getText().toString();
                if(TextUtil.isEmptyString(amountStr)){
                    Toast.makeText(ChooseStyleActivity.this, "数量不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!TextUtil.isNumber(amountStr)){
                    Toast.makeText(ChooseStyleActivity.this, "数量只能为数字", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A colour and a size must resolve to a product before a price can be requested,
                // since getSalePrice builds its URL from currentProduct.
                if(currentProduct == null){
                    Toast.makeText(ChooseStyleActivity.this, "请选择具体的颜色和规格！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The item is prefilled with the list price total, for example 3 × 50.0 = 150.0;
                // the server's sale price replaces the totals when the response arrives.
                int amount = Integer.parseInt(amountStr);
                ShoppingCartItem item = new ShoppingCartItem();
                item.amount = amount;
                item.imagePath = style.imagepath;
                // Items created on this screen are marked not editable.
                item.isEditable = false;
                item.product = currentProduct;
                item.styleName = TextUtil.isEmptyString(style.styleCode) ? style.styleName : style.styleCode + "-" + style.styleName;
                item.totalStock = style.stockAmount;
                item.titalPrice = amount * currentProduct.price;
                
                // true routes the priced item to the cart screen as an immediate purchase instead
                // of into the stored cart.
                getSalePrice(item, true);
            }
        });
        
        btnAddToShoppingCart.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String amountStr = etAmount.getText().toString();
                if(TextUtil.isEmptyString(amountStr)){
                    Toast.makeText(ChooseStyleActivity.this, "数量不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!TextUtil.isNumber(amountStr)){
                    Toast.makeText(ChooseStyleActivity.this, "数量只能为数字", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(currentProduct == null){
                    Toast.makeText(ChooseStyleActivity.this, "请选择具体的颜色和规格！", Toast.LENGTH_SHORT).show();
                    return;
                }
                int amount = Integer.parseInt(amountStr);
                ShoppingCartItem item = new ShoppingCartItem();
                item.amount = amount;
                item.imagePath = style.imagepath;
                item.isEditable = false;
                item.product = currentProduct;
                item.styleName = TextUtil.isEmptyString(style.styleCode) ? style.styleName : style.styleCode + "-" + style.styleName;
                item.totalStock = style.stockAmount;
                item.titalPrice = amount * currentProduct.price;
                
                // false sends the priced item into the application's shopping cart list, merging
                // it with an existing entry when one is found.
                getSalePrice(item, false);
            }
        });
        
        // Runs last because building a single colour or size button checks it at once, which calls
        // refreshStock and writes to tvStock, so that view must already be assigned.
        initialColorAndSize();
    }
    
    /**
     * Opens the image viewer as a fragment over the whole content area, passing the path prefix
     * and the image names.
     */
    private void showImageList(String imagePath, List<String> imageList) {
        FragmentManager fm = getSupportFragmentManager();
        
        Bundle args = new Bundle();
        args.putString("imagepath", imagePath);
        // The cast holds because the list came from getStringArrayListExtra, which returns an
        // ArrayList.
        args.putStringArrayList("imageNames", (ArrayList<String>)imageList);

        ShowImageFragment frgmt = new ShowImageFragment();
        frgmt.setArguments(args);

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Adding to the back stack lets the Back key remove the viewer and return to this screen.
        transaction.add(android.R.id.content, frgmt).addToBackStack(null).commit();
    }
    
    /**
     * Collects the distinct colours and sizes of all variants in first-seen order, each as a
     * Dictionary pairing the id with its display name.
     */
    private void initialColorAndSize() {
        List<Dictionary> colorList = new ArrayList<Dictionary>();
        List<Dictionary> sizeList = new ArrayList<Dictionary>();
        for(Product product : mProductList) {
            Dictionary color = new Dictionary();
            Dictionary size = new Dictionary();
            color.dataCode = product.colorID;
            color.dataName = product.colorName;
            size.dataCode = product.sizeID;
            size.dataName = product.sizeName;
            // Duplicates are dropped by List.contains, so this depends on how Dictionary defines
            // equals; the same colour shared by several sizes should appear once.
            if(!colorList.contains(color)) {
                colorList.add(color);
            }
            if(!sizeList.contains(size)) {
                sizeList.add(size);
            }
        }
        initialColorContainer(colorList);
        initialSizeContainer(sizeList);
    }

    private void initialSizeContainer(List<Dictionary> sizeList) {
        int count = sizeList.size();
        // Rounds up to whole rows of five: 7 sizes give (7 + 4) / 5 = 2 rows, holding 5 and 2
        // buttons. With no sizes, the row count is 0 and nothing is added.
        int row = (count + 4) / 5;
        int position = 0;
        // A lone size gets its own branch so it can be preselected; with several sizes nothing is
        // checked until the user picks one.
        if(count == 1) {
            TableRow tr = new TableRow(this);
            final Dictionary size = sizeList.get(position);
            RadioButton rbSize = new RadioButton(this);
            LayoutParams lp = new TableRow.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The button's text colour follows its checked state through this colour state list,
            // while the null button drawable hides the usual radio circle.
            ColorStateList colors = getResources().getColorStateList(R.color.radiobutton_text);
            rbSize.setTextColor(colors);
            rbSize.setTextSize(15);
            rbSize.setLayoutParams(lp);
            int padding = DisplayUtil.dip2Px(this, 8);
            rbSize.setPadding(padding, padding, padding, padding);
            rbSize.setGravity(Gravity.CENTER);
            rbSize.setButtonDrawable(R.drawable.selector_null);
            rbSize.setBackgroundResource(R.drawable.selector_rb_color_bg);
            // An empty name is shown as a fixed label, but the tag still carries the original
            // empty name.
            if(!TextUtil.isEmptyString(size.dataName)){
                rbSize.setText(size.dataName);
            } else {
                rbSize.setText("默认");
            }
            rbSize.setTag(size);
            // The listener is attached before setChecked below, so checking this single button
            // already fires it and records the size.
            rbSize.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The selection is taken from the Dictionary stored in the tag of the button
                    // whose state changed, and the product lookup is rerun.
                    Dictionary size = (Dictionary) buttonView.getTag();
                    selectedSizeId = size.dataCode;
                    selectedSizeName = size.dataName;
                    refreshStock();
                }
            });
            rbSize.setChecked(true);
            tr.addView(rbSize);
            containerSize.addView(tr);
        } else {
            for(int i = 0; i < row; i++) {
                TableRow tr = new TableRow(this);
                // The label lets the inner loop stop mid-row at the last size, so the final row
                // can hold fewer than five buttons.
                OUT: for(int j = 0; j < 5; j++) {
                    final Dictionary size = sizeList.get(position);
                    RadioButton rbSize = new RadioButton(this);
                    LayoutParams lp = new TableRow.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    // Only buttons in multi-item rows get a right margin to separate neighbours.
                    lp.rightMargin = DisplayUtil.dip2Px(this, 8);
                    rbSize.setLayoutParams(lp);
                    int padding = DisplayUtil.dip2Px(this, 8);
                    rbSize.setPadding(padding, padding, padding, padding);
                    rbSize.setGravity(Gravity.CENTER);
                    rbSize.setButtonDrawable(R.drawable.selector_null);
                    rbSize.setBackgroundResource(R.drawable.selector_rb_color_bg);
                    ColorStateList colors = getResources().getColorStateList(R.color.radiobutton_text);
                    rbSize.setTextColor(colors);
                    rbSize.setTextSize(15);
                    if(!TextUtil.isEmptyString(size.dataName)){
                        rbSize.setText(size.dataName);
                    } else {
                        rbSize.setText("默认");
                    }
                    rbSize.setTag(size);
                    rbSize.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Dictionary size = (Dictionary) buttonView.getTag();
                            selectedSizeId = size.dataCode;
                            selectedSizeName = size.dataName;
                            refreshStock();
                        }
                    });
                    tr.addView(rbSize);
                    // position walks the whole list across rows; it is advanced only when another
                    // item follows, so it never runs past count - 1.
                    if(position == count - 1) {
                        break OUT;
                    } else {
                        position++;
                    }
                }
                // Each row is added to the table once its inner loop ends, whether full or cut
                // short.
                containerSize.addView(tr);
            }
        }
    }

    /**
     * Builds the colour buttons with the same five-per-row layout and single-item preselection as
     * the size buttons; only the padding, margin and the field being set differ.
     */
    private void initialColorContainer(List<Dictionary> colorList) {
        int size = colorList.size();
        // Same rounding as for sizes: 11 colours give (11 + 4) / 5 = 3 rows of 5, 5 and 1.
        int row = (size + 4) / 5;
        int position = 0;
        if(size == 1) {
            TableRow tr = new TableRow(this);
            Dictionary color = colorList.get(0);
            RadioButton rbColor = new RadioButton(this);
            LayoutParams lp = new TableRow.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rbColor.setLayoutParams(lp);
            rbColor.setButtonDrawable(R.drawable.selector_null);
            rbColor.setGravity(Gravity.CENTER);
            ColorStateList colors = getResources().getColorStateList(R.color.radiobutton_text);
            rbColor.setTextColor(colors);
            rbColor.setTextSize(15);
            rbColor.setBackgroundResource(R.drawable.selector_rb_color_bg);
            if(!TextUtil.isEmptyString(color.dataName)){
                rbColor.setText(color.dataName);
            } else {
                rbColor.setText("默认");
            }
            rbColor.setTag(color);
            // As with sizes, the listener is attached before the single button is checked, so the
            // lone colour is recorded and the stock refreshed at once.
            rbColor.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Dictionary color = (Dictionary) buttonView.getTag();
                    selectedColorId = color.dataCode;
                    selectedColorName = color.dataName;
                    refreshStock();
                }
            });
            rbColor.setChecked(true);
            tr.addView(rbColor);
            containerColor.addView(tr);
        } else {
            for(int i = 0; i < row; i++) {
                TableRow tr = new TableRow(this);
                OUT: for(int j = 0; j < 5; j++) {
                    Dictionary color = colorList.get(position);
                    RadioButton rbColor = new RadioButton(this);
                    LayoutParams lp = new TableRow.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    lp.rightMargin = DisplayUtil.dip2Px(this, 8);
                    rbColor.setLayoutParams(lp);
                    rbColor.setButtonDrawable(R.drawable.selector_null);
                    rbColor.setGravity(Gravity.CENTER);
                    rbColor.setBackgroundResource(R.drawable.selector_rb_color_bg);
                    ColorStateList colors = getResources().getColorStateList(R.color.radiobutton_text);
                    rbColor.setTextColor(colors);
                    rbColor.setTextSize(15);
                    if(!TextUtil.isEmptyString(color.dataName)){
                        rbColor.setText(color.dataName);
                    } else {
                        rbColor.setText("默认");
                    }
                    rbColor.setTag(color);
                    rbColor.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Dictionary color = (Dictionary) buttonView.getTag();
                            selectedColorId = color.dataCode;
                            selectedColorName = color.dataName;
                            refreshStock();
                        }
                    });
                    tr.addView(rbColor);
                    // Stops the row at the last colour; otherwise moves on to the next one.
                    if(position == size - 1) {
                        break OUT;
                    } else {
                        position++;
                    }
                }
                containerColor.addView(tr);
            }
        }        
    }
    
    /**
     * This picks the product whose colour id and size id both equal the current selection. Until
     * both a colour and a size are chosen, currentProduct stays null unless a product happens to
     * match the default ids of 0. If several products match, the last one in the list wins; if
     * none does, no product is selected.
     */
    private void refreshStock() {
        // Cleared first so that a selection with no matching variant leaves no product chosen; the
        // stock text then keeps whatever it last showed.
        currentProduct = null;
        for(Product pro : mProductList) {
            if(selectedColorId == pro.colorID && selectedSizeId == pro.sizeID) {
                mStock = pro.stockAmount;
                currentProduct = pro;
                tvStock.setText("库存："+mStock+"件");
            }
        }
    }
    
    /**
     * 请求销售价格
     */
    private void getSalePrice(final ShoppingCartItem item,final boolean isBuyNow){
        // The application object holds both the shopping cart list and the session cookie sent
        // with the request.
        final MyApplication app = (MyApplication) getApplication();
        // Requests the sale price of the selected variant by its id; currentProduct must be
        // non-null, which both callers check before calling.
        String url = ServerURL.bgServerUrl
                + "/api/product/getSalesPrice?productID=" + currentProduct.id;
        DataRequestNotReturnCookie request = new DataRequestNotReturnCookie(Method.GET, url, new Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The server answers with this marker when the session has expired; a new login is
                // then started with the stored user name and password, and the price is not
                // applied in this case.
                if ("<session_time_out>".equals(response)) {
                    String[] loginMsg = PreferencesUtil.getLoginMsg(ChooseStyleActivity.this);
                    new HttpUtil().loginBefore(ChooseStyleActivity.this, loginMsg[0], loginMsg[1], ChooseStyleActivity.this);
                } else {
                    responseSuccessForGetSalePrice(response, item, app, isBuyNow);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The error handler does nothing further; the user sees only the error's message
                // as a toast.
                responseErrorForGetSalePrice(error);
                ToastUtil.showToast(ChooseStyleActivity.this, error.getMessage());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The session cookie stored on the application under "cookie" is sent only when
                // present and non-empty; otherwise the request carries no headers.
                String srcCookie = (String) app.getArg("cookie");
                if (srcCookie != null && !"".equals(srcCookie)) {
                    headers.put("Cookie", srcCookie);
                }
                return headers;
            }

        };
        // The request runs asynchronously; the item is priced and stored or passed on only when
        // the response callback runs later.
        RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * 获取销售价格成功
     */
    private void responseSuccessForGetSalePrice(String response,ShoppingCartItem item,MyApplication app,boolean isBuyNow) {
        // The price is read from the "salesPrice" key of the JSON response; if that value does not
        // parse as a number, parseDouble throws and nothing below runs.
        double salePrice = Double.parseDouble(JsonUtil.getJsonValueByKey(response, "salesPrice"));
        // A price of zero or below changes nothing: the item is neither stored nor passed on and
        // no message is shown.
        if(salePrice>0){
            if(!isBuyNow){
                item.salePrice = salePrice;
                item.discountPrice = salePrice;
                item.titalPrice = item.amount * salePrice;
                item.totalPriceAfterDiscount = item.amount * item.discountPrice;
                // The discount is the sale price over the list price; a list price of 100.0 with a
                // sale price of 80.0 gives 0.8, and for 3 pieces both totals are 240.0.
                item.discount = salePrice/item.product.price;
                //设置购物车
                int index = app.indexOf(item);
                if (index != -1) {
                    ShoppingCartItem srcItem = app.get(index);
                    // For example, a stored entry of 2 at a sale price of 80.0 plus 3 more becomes
                    // 5, with a total of 400.0.
                    srcItem.amount += item.amount;
                    // The stored item's totals are recomputed from its own prices and amount.
                    srcItem.titalPrice = srcItem.salePrice * srcItem.amount;
                    srcItem.totalPriceAfterDiscount = srcItem.discountPrice * srcItem.amount;
                    item.discount = salePrice/item.product.price;
                    finish();
                } else {
                    // Closes the screen only when the application accepts the new item; otherwise
                    // a failure toast is shown and the user stays here.
                    boolean succ = app.addToShoppingCartList(item);
                    if (succ) {
                        finish();
                    } else {
                        Toast.makeText(ChooseStyleActivity.this, "加入购物车失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }else{//设置立即购买
                item.salePrice = salePrice;
                item.discountPrice = salePrice;
                item.titalPrice = item.amount * salePrice;
                item.totalPriceAfterDiscount = item.amount * item.discountPrice;
                item.discount = salePrice/item.product.price;
                
                // Buy-now never touches the stored cart: the priced item travels in the Intent to
                // the cart screen, and this screen stays open beneath it.
                Intent intent = new Intent(ChooseStyleActivity.this, ShoppingCartActivity.class);
                intent.putExtra("shopping_cart_item", item);
                startActivity(intent);
            }
        }
    }

    /**
     * 获取销售价格失败
     */
    private void responseErrorForGetSalePrice(VolleyError error) {

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.choose_style, menu);
        // Returning true makes the inflated menu display.
        return true;
    }

    @Override
    public void responseSuccessForAutoLogin(String response) {

    }

}
