package com.evvonia.ijugou.ui.product.contrast_price;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ContrastPriceProductItem;
import com.evvonia.ijugou.ui.common.SwipeToCloseActivity;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.usage.Usage;
import com.evvonia.ijugou.util.usage.UsageFragment;
import com.evvonia.ijugou.util.usage.UsageHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one product's offers from several shops in a two-column grid. The offers come from the
 * "shops" extra (a JSON array) or, when that extra is absent, from "shopMap" (a JSON object keyed
 * by id).
 */
public class ContrastPriceActivity extends SwipeToCloseActivity
    implements UIInitializer, UsageFragment {
  private RecyclerView rvProducts = null;
  private GridLayoutManager gridLayoutManager;
  private ContrastPriceAdapter contrastPriceAdapter;
  private ImageView ivReturn;
  private TextView tvTitle;
  Usage usage = null;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contrast_price);
    initUI();
    initProducts();
    // The usage must exist before onStart calls startUsage, so it is created here in onCreate.
    createUsage();
  }

  @Override public void adjustSizes() {

  }

  @Override public void initUI() {
    getViews();
    bindListeners();
  }

  @Override public void getViews() {
    tvTitle = (TextView) findViewById(R.id.tvTitle);
    ivReturn = (ImageView) findViewById(R.id.ivReturn);
    rvProducts = (RecyclerView) findViewById(R.id.rvProducts);
  }

  @Override public void initHandlers() {

  }

  @Override public void initAnimations() {

  }

  @Override public void bindListeners() {
    ivReturn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        finish();
      }
    });
  }

  private void initProducts() {
    try {
      ArrayList<ContrastPriceProductItem> products = new ArrayList<>();
      Intent intent = getIntent();
      tvTitle.setText(intent.getStringExtra("title"));
      // Defaults to 1 when the extra is absent. Only items read from "shops" receive it.
      final double ratio = intent.getDoubleExtra("ratio", 1);
      final String rawData = intent.getStringExtra("shops");
      // "shopMap" is read only when "shops" is missing.
      if (rawData != null) {
        JSONArray shops = new JSONArray(rawData);
        int len = shops.length();
        for (int i = 0; i < len; i++) {
          ContrastPriceProductItem product = new ContrastPriceProductItem();
          JSONObject shop = shops.getJSONObject(i);
          // Only this path trims the price.
          product.price = shop.getString("price").trim();
          product.shoppingUrl = shop.getString("shopping_url");
          product.imgUrl = shop.getString("img_url");
          product.from = shop.getString("source");
          product.ratio = ratio;
          products.add(product);
        }
      } else {
        final String shopMap = intent.getStringExtra("shopMap");
        Log.e("iJugou", "rawData: " + shopMap);
        // Any failure while parsing either extra is caught below. The grid is then left without an
        // adapter, because the code from creating the layout manager onward never runs.
        JSONObject shops = new JSONObject(shopMap);
        Iterator<String> iterator = shops.keys();
        while (iterator.hasNext()) {
          String sid = iterator.next();
          ContrastPriceProductItem product = new ContrastPriceProductItem();
          // getString returns a nested object as its JSON text, so a value may be either an object
          // or a string holding JSON.
          JSONObject shop = new JSONObject(shops.getString(sid));
          product.from = shop.getString("source");
          product.shoppingUrl = shop.getString("shopping_url");
          // Only this path sets sid. The adapter uses it to build the shop link.
          product.sid = sid;
          // img_url takes precedence. If neither key is present, imgUrl keeps its default.
          if (shop.has("img_url")) {
            product.imgUrl = shop.getString("img_url");
          } else if (shop.has("sid")) {
            product.imgUrl = HttpHelper.getInstance().shopImgUrl(shop.getString("sid"));
          }
          product.price = shop.getString("price");
          products.add(product);
        }
      }
      // Two columns. The adapter's edge margins assume items come in pairs per row.
      gridLayoutManager = new GridLayoutManager(this, 2);
      rvProducts.setLayoutManager(gridLayoutManager);
      contrastPriceAdapter = new ContrastPriceAdapter(products, this);
      rvProducts.setAdapter(contrastPriceAdapter);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override public void createUsage() {
    usage = UsageHelper.createUsage("ContrastPrice");
  }

  @Override public void startUsage() {
    usage.startTimer();
  }

  @Override public void stopUsage() {
    usage.stopTimer();
  }

  @Override protected void onStart() {
    super.onStart();
    startUsage();
  }

  @Override protected void onStop() {
    super.onStop();
    stopUsage();
  }

  /**
   * Every finish() call, including the return button, plays this exit animation.
   */
  @Override public void finish() {
    super.finish();
    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
  }
}
