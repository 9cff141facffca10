/*
 * Share sheet that reads the content from its intent extras, builds its targets through
 * ShareFactory and shows them in a two-row horizontal grid backed by ShareAdapter. The cancel
 * text, or any touch that no child view consumes, closes the sheet. The adapter's loading dialog
 * is dismissed on pause and on finish, and each target's clear runs on destroy.
 */
package com.evvonia.ijugou.ui.helper.share.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.ui.helper.share.factory.Share;
import com.evvonia.ijugou.ui.helper.share.factory.ShareFactory;
import com.evvonia.ijugou.ui.helper.share.factory.ShareItem;
import com.evvonia.ijugou.util.DensityHelper;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;

public class ShareActivity extends Activity {

    /**
     * Assigned in initShareViews during onCreate; onPause and finish call clear on it without a
     * null check.
     */
    ShareAdapter shareAdapter;
    private ArrayList<Share> shares;
    private ShareItem shareItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // Must run before initShareViews, which hands shareItem to the adapter; if the intent has
        // no extras, shareItem stays null.
        getShareItem();

        initShares();

        initShareViews();

        initCancel();

        //register
        IWXAPI api = WXAPIFactory.createWXAPI(this,"WX_APP_ID");
        api.registerApp("WX_APP_ID");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each target releases what it holds before the list is emptied.
        for (Share s : shares) {
            s.clear();
        }

        shares.clear();

        System.gc();
    }

    private void getShareItem(){
        Intent intent = getIntent();
        Bundle bd = intent.getExtras();
        if(bd != null){
            shareItem = new ShareItem();
            shareItem.title = bd.getString("title");
            shareItem.description = bd.getString("description");
            shareItem.url = bd.getString("url");
            shareItem.pid = bd.getString("pid");

            // The image arrives as an encoded byte array extra and is decoded into a Bitmap here.
            byte[] imageBytes = getIntent().getByteArrayExtra("image");
            shareItem.image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        }

    }

    private void initShares(){
        shares = new ArrayList<>();

        // Insertion order is display order, and a two-span horizontal grid fills columns top to
        // bottom, so the first two entries share the first column.
        shares.add(ShareFactory.createShare(ShareFactory.APP_NAME_WE_CHAT,this));
        shares.add(ShareFactory.createShare(ShareFactory.APP_NAME_QQ,this));

        shares.add(ShareFactory.createShare(ShareFactory.APP_NAME_WE_CHAT_MOMENT,this));
        shares.add(ShareFactory.createShare(ShareFactory.APP_NAME_QQ_ZONE,this));

        shares.add(ShareFactory.createShare(ShareFactory.APP_NAME_WEIBO,this));


    }

    private void initShareViews(){
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvShares);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        gridLayoutManager.setOrientation(OrientationHelper.HORIZONTAL);
        recyclerView.setLayoutManager(gridLayoutManager);

        ViewGroup.LayoutParams rLp = recyclerView.getLayoutParams();
        // Card sizing matches ShareAdapter: a third of the screen wide and 70% as tall, and 10dp
        // covers each card's 5dp top and bottom margins. Example: a 1080px screen gives 252px-tall
        // cards, and if dp2px(10) is 30, the height is (252+30)*2 = 564px.
        final int cardWidth = DensityHelper.screenWidth / 3;
        final int cardHeight = (int) (cardWidth * 0.7);
        rLp.height = (cardHeight + DensityHelper.dp2px(10)) * 2;

        recyclerView.setLayoutParams(rLp);

        shareAdapter = new ShareAdapter(shares,shareItem,ShareActivity.this);
        recyclerView.setAdapter(shareAdapter);
    }

    private void initCancel(){
        TextView tvCancel = (TextView) findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Only touches that reach the activity itself, meaning no child view consumed them, get here,
     * and each one closes the sheet.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return super.onTouchEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the loading dialog whenever the activity leaves the foreground.
        shareAdapter.clear();
    }

    @Override
    public void finish() {
        super.finish();
        shareAdapter.clear();
        // Called right after finish, so it sets the exit animation for this close.
        overridePendingTransition(R.anim.slide_in_from_top,R.anim.slide_out_to_bottom);
    }
}
