/*
 * Shows one scene (image and title from the starting Intent) with its products loaded from the
 * server, a strip of up to five thumbnails that enlarges the selected one, and a detail card with
 * price, description, favorite and share counts. onCreate runs a fixed order: it reads the extras
 * into scene, finds and sizes the views, binds listeners and creates the handlers, then
 * displayScene posts MSG_START_DOWNLOADING_PRODUCT to ProductHandler. That handler starts
 * DownloadProductThread, which parses the JSON into ProductItems and posts the list back; on the
 * UI thread the handler fills allProducts and builds the menu, the card and the first selection.
 * curProduct indexes both ivProducts and allProducts and is read by the click, share, favorite and
 * result code. Favorite requests run on their own thread and report to FSHandler; both handlers
 * hold the activity weakly and drop messages once it is collected.
 */
package com.evvonia.ijugou.ui.product.product;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollViewExt;
import com.handmark.pulltorefresh.library.scrollviewext.ScrollViewExt;
import com.handmark.pulltorefresh.library.scrollviewext.ScrollViewListener;
import com.makeramen.roundedimageview.RoundedImageView;
import com.makeramen.roundedimageview.TopRoundedImageView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.HandlerMessage;
import com.evvonia.ijugou.entity.ProductItem;
import com.evvonia.ijugou.entity.SceneItem;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.ui.common.SwipeToCloseActivity;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.ui.helper.other.LoadingInfoView;
import com.evvonia.ijugou.ui.helper.other.PathIndicatorView;
import com.evvonia.ijugou.ui.helper.other.ToastHelper;
import com.evvonia.ijugou.ui.helper.share.factory.Share;
import com.evvonia.ijugou.ui.helper.share.factory.WeChatShare;
import com.evvonia.ijugou.ui.product.contrast_price.ContrastPriceActivity;
import com.evvonia.ijugou.util.BrowserHelper;
import com.evvonia.ijugou.util.CountToStr;
import com.evvonia.ijugou.util.DensityHelper;
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.InternetCheckHelper;
import com.evvonia.ijugou.util.LoginCheckHelper;
import com.evvonia.ijugou.util.ShareHelper;
import com.evvonia.ijugou.util.usage.Usage;
import com.evvonia.ijugou.util.usage.UsageFragment;
import com.evvonia.ijugou.util.usage.UsageHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductActivity extends SwipeToCloseActivity
        implements UIInitializer, UsageFragment {
    private PullToRefreshScrollViewExt svRoot;
    private RelativeLayout rlRoot;
    private ImageView ivReturn;
    private RelativeLayout rlScene;
    private ImageView ivScene;
    private int sceneImgHeight;
    /**
     * Scene image height plus 70dp, or 1000dp when there is no scene; the scroll bands in
     * bindListeners and scrollToSceneHeight measure against it.
     */
    private int sceneHeight;
    private TextView tvSceneTitle;
    private RelativeLayout rlProduct;
    private LinearLayout llProducts;
    private RelativeLayout rlMenu;
    private PathIndicatorView indicatorView;
    private RoundedImageView[] ivProducts;
    private TopRoundedImageView ivProduct;
    private TextView tvPrice;
    private TextView tvDesc;
    private TextView tvShopping;
    private TextView tvContrast;
    private LinearLayout llFavorite;
    private LinearLayout llShare;
    private TextView tvFavoriteCount;
    private TextView tvShareCount;
    private ImageView ivFavorite;
    private LoadingInfoView loadingInfoView;

    /**
     * Height of the detail image as last set by updateProduct. It starts at 0, so the first update
     * adds the whole image height to rlRoot.
     */
    private int preIvProductHeight;
    /**
     * Space under the menu for the detail card: 130dp plus the current detail image height, kept
     * in step by updateProduct.
     */
    private int contentHeight;
    private int menuHeight;
    private int menuPadding;
    /**
     * Resting translationY of the menu and card: screen height minus menuPadding, capped at
     * sceneHeight so that a short scene puts the menu right under the scene.
     */
    private int menuBottomY;
    /**
     * Side of one unscaled thumbnail in pixels, computed in adjustSizes and used by every
     * translation and indicator position.
     */
    private int ivProductSize;

    // touch-down position on the share button
    float x;
    float y;

    private SceneItem scene = null;
    /**
     * Index of the selected product, shared by ivProducts and allProducts; the click, share,
     * favorite and result code all read allProducts.get(curProduct).
     */
    private int curProduct;
    /**
     * Extra scale of the selected thumbnail: 0.2 draws it at 1.2 times ivProductSize, and the
     * thumbnails after it shift by ivProductSize * 0.2.
     */
    private float scaleRatio;

    /**
     * Replaced in initProducts by an empty list. ProductHandler then clears and refills it on the
     * UI thread after each download.
     */
    ArrayList<ProductItem> allProducts = null;

    private DownloadProductThread downloadProductThread = null;
    private ProductHandler productHandler = null;
    private FSHandler fsHandler = null;

    Usage usage = null;

    /**
     * The five thumbnail slots are filled in getViews. The other fields start empty and are set
     * during onCreate.
     */
    public ProductActivity() {
        scene = null;
        preIvProductHeight = 0;
        curProduct = 0;
        scaleRatio = 0.2f;
        allProducts = null;
        downloadProductThread = null;
        productHandler = null;
        fsHandler = null;
        ivProducts = new RoundedImageView[5];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        // handleScene must run before initUI, because adjustSizes sizes the scene image from
        // scene.ratio. displayScene must run after initUI, because it posts to productHandler,
        // which initHandlers creates.
        handleScene();
        initUI();
        initProducts();
        displayScene();
        createUsage();
    }

    /**
     * Without extras scene stays null. adjustSizes then uses its fallback height and displayScene
     * starts no download. ratio is the image's height divided by its width.
     */
    private void handleScene() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            scene = new SceneItem();
            scene.sid = bundle.getString("sid");
            scene.title = bundle.getString("title");
            scene.description = bundle.getString("desc");
            scene.imgUrl = bundle.getString("imgUrl");
            scene.ratio = bundle.getDouble("ratio");
        }
    }

    private void displayScene() {
        if (scene != null) {
            ImageLoader.getInstance().displayImage(scene.imgUrl
                    , ivScene, Setting.imageLoadingListener);
            tvSceneTitle.setText(scene.title);

            // The download starts through the handler, the same path that refreshProducts takes
            // when its animation ends.
            productHandler.sendEmptyMessage(HandlerMessage.MSG_START_DOWNLOADING_PRODUCT);
        }
    }

    private void initProducts() {
        allProducts = new ArrayList<>();
        // The loading view stays up until ProductHandler shows the error or empty view, or hides
        // it after a download.
        loadingInfoView.showLoadingViewOnly();
    }

    /**
     * Sizes are derived from the screen size. For example, with a 1080px-wide screen and dp2px(10)
     * == 30: scene image width is 1020, and a ratio of 0.5 gives a height of 510. sceneHeight is
     * then 510 + 210 = 720.
     */
    @Override
    public void adjustSizes() {
        if (scene != null) {
            int sceneImgWidth = DensityHelper.screenWidth - DensityHelper.dp2px(20);
            sceneImgHeight = (int) (sceneImgWidth * scene.ratio);
            ViewGroup.LayoutParams lp = ivScene.getLayoutParams();
            lp.width = sceneImgWidth;
            lp.height = sceneImgHeight;
            ivScene.setLayoutParams(lp);

            sceneHeight = sceneImgHeight + DensityHelper.dp2px(70);
        } else {
            sceneHeight = DensityHelper.dp2px(1000);
        }

        // preIvProductHeight is still 0 here, so this is 130dp; updateProduct adds the image
        // height later.
        contentHeight = preIvProductHeight + DensityHelper.dp2px(130);

        // The strip is one fifth of the screen width plus 10dp, e.g. 216 + 30 = 246. The menu adds
        // another 10dp (276), and menuPadding adds 40dp on top of that (396).
        int height = DensityHelper.screenWidth / 5 + DensityHelper.dp2px(10);
        ViewGroup.LayoutParams lp = llProducts.getLayoutParams();
        lp.height = height;
        llProducts.setLayoutParams(lp);

        lp = rlMenu.getLayoutParams();
        menuHeight = DensityHelper.dp2px(10) + height;
        lp.height = menuHeight;
        rlMenu.setLayoutParams(lp);

        menuPadding = menuHeight + DensityHelper.dp2px(40);

        // On a 1920px-tall screen this is 1920 - 396 = 1524. A sceneHeight of 720 is smaller, so
        // both the menu and the card start at 720.
        menuBottomY = DensityHelper.screenHeight - menuPadding;
        if (sceneHeight < menuBottomY) {
            menuBottomY = sceneHeight;
        }

        // The card's content is pushed down by menuHeight so that it sits below the menu while
        // both views share the same translationY. The margin is added to, so each call of
        // adjustSizes shifts it by another menuHeight.
        RelativeLayout rlProductContent = (RelativeLayout) rlProduct.getChildAt(0);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rlProductContent.getLayoutParams();
        rlp.topMargin += menuHeight;
        rlProductContent.setLayoutParams(rlp);

        rlMenu.setTranslationY(menuBottomY);
        rlProduct.setTranslationY(menuBottomY);

        // The root height sets how far the scroll view can scroll: scene, then menu, then card.
        lp = rlRoot.getLayoutParams();
        lp.height = sceneHeight + menuHeight + contentHeight;
        rlRoot.setLayoutParams(lp);

        // Five thumbnails, six 5dp gaps and 10dp of padding must fit the width with one of them
        // enlarged by scaleRatio, hence the divisor 5.2. For example, (1080 - 90 - 30) / 5.2 gives
        // 184.
        ivProductSize = (int) ((DensityHelper.screenWidth - DensityHelper.dp2px(5) * 6 - DensityHelper.dp2px(10)) / (5 + scaleRatio));
        lp = ivProducts[0].getLayoutParams();
        lp.width = ivProductSize;
        lp.height = ivProductSize;
        curProduct = 0;
        ivProducts[0].setLayoutParams(lp);

        lp = ivProducts[1].getLayoutParams();
        lp.width = ivProductSize;
        lp.height = ivProductSize;
        ivProducts[1].setLayoutParams(lp);
        // Thumbnails 2 to 4 share the single LayoutParams object taken from the second one.
        ivProducts[2].setLayoutParams(lp);
        ivProducts[3].setLayoutParams(lp);

        lp = ivProducts[4].getLayoutParams();
        lp.width = ivProductSize;
        lp.height = ivProductSize;
        ivProducts[4].setLayoutParams(lp);

        // Points under the first thumbnail: 10dp plus 0.6 of a thumbnail, e.g. 30 + 110.4 = 140.4.
        // moveIndicator uses the same formula with index 0.
        float indicatorPosition = DensityHelper.dp2px(10) + 0.6f * ivProductSize;
        indicatorView.initPosition(indicatorPosition);
    }

    @Override
    public void initUI() {
        // adjustSizes needs the views from getViews. The listeners only reach productHandler when
        // an event fires, so creating the handlers last still works.
        getViews();
        adjustSizes();
        bindListeners();
        initHandlers();
    }

    @Override
    public void getViews() {
        svRoot = (PullToRefreshScrollViewExt) findViewById(R.id.svRoot);
        svRoot.getRefreshableView().setSmoothScrollingEnabled(true);

        rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
        ivReturn = (ImageView) findViewById(R.id.ivReturn);

        llProducts = (LinearLayout) findViewById(R.id.llProducts);
        rlMenu = (RelativeLayout) findViewById(R.id.rlMenu);
        indicatorView = (PathIndicatorView) findViewById(R.id.indicatorView);

        rlScene = (RelativeLayout) findViewById(R.id.rlScene);
        ivScene = (ImageView) findViewById(R.id.ivScene);
        tvSceneTitle = (TextView) findViewById(R.id.tvProductTitle);

        rlProduct = (RelativeLayout) findViewById(R.id.rlProduct);
        ivProducts[0] = (RoundedImageView) findViewById(R.id.ivProduct1);
        ivProducts[1] = (RoundedImageView) findViewById(R.id.ivProduct2);
        ivProducts[2] = (RoundedImageView) findViewById(R.id.ivProduct3);
        ivProducts[3] = (RoundedImageView) findViewById(R.id.ivProduct4);
        ivProducts[4] = (RoundedImageView) findViewById(R.id.ivProduct5);

        ivProduct = (TopRoundedImageView) findViewById(R.id.ivProduct);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        tvDesc = (TextView) findViewById(R.id.tvDesc);
        tvShopping = (TextView) findViewById(R.id.tvShopping);

        tvContrast = (TextView) findViewById(R.id.tvContrastPrice);
        llFavorite = (LinearLayout) findViewById(R.id.llFavorite);
        llShare = (LinearLayout) findViewById(R.id.llShare);

        tvFavoriteCount = (TextView) findViewById(R.id.tvFavoriteCount);
        tvShareCount = (TextView) findViewById(R.id.tvShareCount);

        ivFavorite = (ImageView) findViewById(R.id.ivFavorite);

        loadingInfoView = (LoadingInfoView) findViewById(R.id.loadingInfoView);
    }

    @Override
    public void initHandlers() {
        productHandler = new ProductHandler(this);
        fsHandler = new FSHandler(this);
    }

    @Override
    public void initAnimations() {}

    /**
     * Undoes the selection before a reload. The selected thumbnail shrinks back, the middle
     * thumbnails slide to 0 and the border turns gray. After the 200ms animation, curProduct goes
     * back to 0 and the download is posted again. restoreIndicator runs immediately, still using
     * the old curProduct.
     */
    private void refreshProducts() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(ivProducts[curProduct], "scaleX", scaleRatio + 1.0f, 1.0f)
                , ObjectAnimator.ofFloat(ivProducts[curProduct], "scaleY", scaleRatio + 1.0f, 1.0f));

        ivProducts[curProduct].setBorderColor(getResources().getColor(R.color.text_gray_999999));
        // Only indices 1 to 3 are animated. The loop stops at the first hidden thumbnail, because
        // the later ones are hidden too when the product list is short.
        for (int i = 1; i < ivProducts.length - 1; i++) {
            if (ivProducts[i].getVisibility() == View.GONE) {
                break;
            }
            set.playTogether(ObjectAnimator.ofFloat(ivProducts[i], "translationX", 0.0f));
        }
        set.setDuration(200);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                curProduct = 0;
                productHandler.sendEmptyMessage(HandlerMessage.MSG_START_DOWNLOADING_PRODUCT);
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
        set.start();

        restoreIndicator();
    }

    @Override
    public void bindListeners() {
        // During the pull-to-refresh drag, the return button moves by -y while the menu and card
        // move by +y from their resting place, so the header offset pulls them apart.
        svRoot.setOnHeaderScrollListener(new PullToRefreshBase.OnHeaderScrollListener() {
            @Override
            public void onHeaderScroll(int y) {
                ivReturn.setTranslationY(-y);
                rlMenu.setTranslationY(menuBottomY + y);
                rlProduct.setTranslationY(menuBottomY + y);
            }
        });

        // Scroll bands, e.g. sceneHeight 2000, menuBottomY 1524, offset 390. For y up to 476 the
        // menu and card move with the scroll, so they stay at the same place on screen. Up to 1610
        // they are pinned to the scene's bottom. Up to 2000 the return button also slides up. Past
        // 2000 only the menu follows y.
        svRoot.getRefreshableView().setScrollViewListener(new ScrollViewListener() {
            private final int RETURN_BUTTON_OFFSET = DensityHelper.dp2px(130);

            @Override
            public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
                try {
                    if (y <= 0) {
                        ivReturn.setTranslationY(0);

                        rlMenu.setTranslationY(menuBottomY);
                        rlProduct.setTranslationY(menuBottomY);
                    } else if (y <= sceneHeight - menuBottomY) {
                        ivReturn.setTranslationY(0);

                        rlMenu.setTranslationY(menuBottomY + y);
                        rlProduct.setTranslationY(menuBottomY + y);
                    } else if (y <= sceneHeight - RETURN_BUTTON_OFFSET) {
                        ivReturn.setTranslationY(0);

                        rlMenu.setTranslationY(sceneHeight);
                        rlProduct.setTranslationY(sceneHeight);
                    } else if (y <= sceneHeight) {
                        ivReturn.setTranslationY(-y + sceneHeight - RETURN_BUTTON_OFFSET);

                        rlMenu.setTranslationY(sceneHeight);
                        rlProduct.setTranslationY(sceneHeight);
                    } else if (y >= sceneHeight) {
                        // Only the menu follows the scroll here, so it stays at the top of the
                        // viewport while the card keeps its translation and scrolls with the
                        // content.
                        rlMenu.setTranslationY(y);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A pull on the scroll view and a tap on the loading or error view both lead to the same
        // reload.
        svRoot.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollViewExt>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollViewExt> refreshView) {
                refreshProducts();
            }
        });

        loadingInfoView.setOnRefreshListener(new LoadingInfoView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshProducts();
            }
        });

        // Every thumbnail shares one listener, which selects it and scrolls the card into view.
        for (RoundedImageView ivProduct : ivProducts) {
            ivProduct.setOnClickListener(productMenuOnClickListener);
        }

        ivReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        View.OnClickListener shoppingClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductItem product = allProducts.get(curProduct);
                // a product of a "shops" list has no shop id: the link of its first shop
                BrowserHelper.browser(product.sid != null ? HttpHelper.getInstance().getShoppingURL(product.sid)
                        : product.shoppingUrl, product.title, ProductActivity.this);
            }
        };
        tvShopping.setOnClickListener(shoppingClickListener);
        ivProduct.setOnClickListener(shoppingClickListener);

        // The compare screen gets the product's shop data in one of two forms: the shops array as
        // a string, or the shop map string. DownloadProductThread sets at most one of them.
        tvContrast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductActivity.this, ContrastPriceActivity.class);
                ProductItem product = allProducts.get(curProduct);
                intent.putExtra("title", product.title);
                if (product.shops != null) {
                    intent.putExtra("shops", product.shops.toString());
                } else if (product.shopMap != null) {
                    intent.putExtra("shopMap", product.shopMap);
                }
                intent.putExtra("ratio", product.ratio);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        // Tap detection by hand: the button dims on down, and an up within Setting.SHIFT pixels of
        // the down point on both axes counts as a tap. Returning true consumes every event, so no
        // click listener on llShare would fire.
        llShare.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        llShare.setAlpha(0.6f);
                        x = event.getX();
                        y = event.getY();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        llShare.setAlpha(1.0f);
                        break;
                    case MotionEvent.ACTION_UP:
                        llShare.setAlpha(1.0f);

                        if (Math.abs(event.getX() - x) <= Setting.SHIFT && Math.abs(event.getY() - y) <= Setting.SHIFT) {
                            // The shared image is the detail image's current drawable, drawn at
                            // the view's present size.
                            Bitmap bmp = WeChatShare.convertToBitmap(ivProduct.getDrawable()
                                    , ivProduct.getWidth(), ivProduct.getHeight());
                            ShareHelper.shareProduct(ProductActivity.this, allProducts.get(curProduct), bmp);
                        }
                        break;
                }
                return true;
            }
        });

        // This listener keeps its own x and y, so it does not disturb the share button's fields in
        // the activity.
        llFavorite.setOnTouchListener(new View.OnTouchListener() {
            float x;
            float y;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        llFavorite.setAlpha(0.6f);
                        x = event.getX();
                        y = event.getY();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        llFavorite.setAlpha(1.0f);
                        break;
                    case MotionEvent.ACTION_UP:
                        llFavorite.setAlpha(1.0f);

                        // Checks run left to right: the login check only runs after the move test
                        // and the network check have passed.
                        if (Math.abs(event.getX() - x) <= Setting.SHIFT && Math.abs(event.getY() - y) <= Setting.SHIFT
                                && InternetCheckHelper.checkInternet(ProductActivity.this)
                                && LoginCheckHelper.checkLogin(ProductActivity.this)) {
                            // Whether this sets or cancels the favorite depends on isFavorite at
                            // the moment of the tap. The outcome goes to FSHandler together with
                            // the product, which then compares it to the product shown at that
                            // time.
                            new Thread() {
                                // taken on the UI thread: a finish() meanwhile clears the screen's fields
                                private final ProductItem targetProduct = allProducts.get(curProduct);
                                private final FSHandler fsHandler = ProductActivity.this.fsHandler;

                                @Override
                                public void run() {
                                    if (targetProduct.isFavorite) {
                                        JSONObject data = HttpHelper.getInstance()
                                                .favoriteRequest(targetProduct.pid
                                                        , targetProduct.classification, false);
                                        if (data == null) {
                                            fsHandler.obtainMessage(HandlerMessage.MSG_CANCEL_FAVORITE_FAILED, targetProduct).sendToTarget();
                                        } else {
                                            try {
                                                if (data.has("message")) {
                                                    String msg = data.getString("message");
                                                    // Only this exact server message counts as success;
                                                    // any other message, a missing message or a parse
                                                    // error is reported as a failure.
                                                    if ("Successfully cancel favorite".equals(msg)) {
                                                        fsHandler.obtainMessage(HandlerMessage.MSG_CANCEL_FAVORITE_SUCCEED, targetProduct).sendToTarget();
                                                    } else {
                                                        fsHandler.obtainMessage(HandlerMessage.MSG_CANCEL_FAVORITE_FAILED, targetProduct).sendToTarget();
                                                    }
                                                } else {
                                                    fsHandler.obtainMessage(HandlerMessage.MSG_CANCEL_FAVORITE_FAILED, targetProduct).sendToTarget();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                fsHandler.obtainMessage(HandlerMessage.MSG_CANCEL_FAVORITE_FAILED, targetProduct).sendToTarget();
                                            }
                                        }
                                    } else {
                                        JSONObject data = HttpHelper.getInstance()
                                                .favoriteRequest(targetProduct.pid, true);
                                        if (data == null) {
                                            fsHandler.obtainMessage(HandlerMessage.MSG_SET_FAVORITE_FAILED, targetProduct).sendToTarget();
                                        } else {
                                            try {
                                                if (data.has("message")) {
                                                    String msg = data.getString("message");
                                                    if ("Successfully set favorite".equals(msg)) {
                                                        fsHandler.obtainMessage(HandlerMessage.MSG_SET_FAVORITE_SUCCEED, targetProduct).sendToTarget();
                                                    } else {
                                                        fsHandler.obtainMessage(HandlerMessage.MSG_SET_FAVORITE_FAILED, targetProduct).sendToTarget();
                                                    }
                                                } else {
                                                    fsHandler.obtainMessage(HandlerMessage.MSG_CANCEL_FAVORITE_FAILED, targetProduct).sendToTarget();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                fsHandler.obtainMessage(HandlerMessage.MSG_CANCEL_FAVORITE_FAILED, targetProduct).sendToTarget();
                                            }
                                        }
                                    }
                                }
                            }.start();
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Enlarges the tapped thumbnail and shrinks the old one, then shifts the middle thumbnails to
     * make room. For example, if the selection moves to index 2 with size 184, thumbnail 1 goes to
     * 0, thumbnail 2 to 18.4 (half of the 36.8 extra width) and thumbnail 3 to 36.8; the last one
     * is not moved. Index 0 pushes thumbnails 1 to 3 by 36.8; the last index puts them back at 0.
     */
    private void selectProduct(RoundedImageView ivProduct, boolean willScrollToSceneHeight) {
        try {
            if (ivProduct != ivProducts[curProduct]) {
                AnimatorSet set = new AnimatorSet();

                set.playTogether(ObjectAnimator.ofFloat(ivProducts[curProduct], "scaleX", scaleRatio + 1.0f, 1.0f)
                        , ObjectAnimator.ofFloat(ivProducts[curProduct], "scaleY", scaleRatio + 1.0f, 1.0f)
                        , ObjectAnimator.ofFloat(ivProduct, "scaleX", 1.0f, scaleRatio + 1.0f)
                        , ObjectAnimator.ofFloat(ivProduct, "scaleY", 1.0f, scaleRatio + 1.0f));

                ivProducts[curProduct].setBorderColor(getResources().getColor(R.color.text_gray_999999));
                ivProduct.setBorderColor(getResources().getColor(R.color.theme_color));
                // The index comes from the tag set in initProductMenu, so the thumbnail's position
                // in the strip and its product in the list stay the same.
                curProduct = (Integer) ivProduct.getTag();

                if (curProduct == 0) {
                    float translationX = ivProductSize * scaleRatio;
                    for (int i = 1; i < ivProducts.length - 1; i++) {
                        set.playTogether(ObjectAnimator.ofFloat(ivProducts[i], "translationX", translationX));
                    }
                } else if (curProduct == ivProducts.length - 1) {
                    for (int i = 1; i < ivProducts.length - 1; i++) {
                        set.playTogether(ObjectAnimator.ofFloat(ivProducts[i], "translationX", 0.0f));
                    }
                } else {
                    int i;
                    for (i = 1; i < curProduct; i++) {
                        set.playTogether(ObjectAnimator.ofFloat(ivProducts[i], "translationX", 0.0f));
                    }
                    set.playTogether(ObjectAnimator.ofFloat(ivProduct, "translationX"
                            , ivProductSize * scaleRatio / 2));
                    for (i = curProduct + 1; i < ivProducts.length - 1; i++) {
                        set.playTogether(ObjectAnimator.ofFloat(ivProducts[i], "translationX"
                                , ivProductSize * scaleRatio));
                    }
                }

                set.setDuration(200);
                set.start();

                moveIndicator();

                updateProduct();
            }

            // The scroll happens even when the already selected thumbnail is tapped again.
            if (willScrollToSceneHeight) {
                scrollToSceneHeight();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings the menu to the top by scrolling to sceneHeight, which is where the scroll listener
     * starts pinning the menu. From API 11 on it animates scrollY over 300ms with ValueAnimator;
     * below that it uses smoothScrollTo.
     */
    private void scrollToSceneHeight() {
        if (svRoot.getRefreshableView().getScrollY() != sceneHeight) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ValueAnimator realSmoothScrollAnimation = ValueAnimator.ofInt(
                        svRoot.getRefreshableView().getScrollY(), sceneHeight);

                realSmoothScrollAnimation.setDuration(300);
                realSmoothScrollAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int scrollTo = (Integer) animation.getAnimatedValue();
                        svRoot.getRefreshableView().scrollTo(0, scrollTo);
                    }
                });

                realSmoothScrollAnimation.start();
            } else {
                svRoot.getRefreshableView().smoothScrollTo(0, sceneHeight);
            }
        }
    }

    /**
     * Each step is one thumbnail plus one 5dp gap. For index 2 with size 184 and dp2px(5) == 15,
     * the position is 2 * 199 + 30 + 110.4 = 538.4.
     */
    private void moveIndicator() {
        float indicatorPosition = curProduct * (DensityHelper.dp2px(5) + ivProductSize)
                + DensityHelper.dp2px(10) + 0.6f * ivProductSize;
        indicatorView.moveIndicator(indicatorPosition);
    }

    /**
     * Same formula with a 5dp instead of a 10dp lead, so for the same index the indicator ends 5dp
     * left of where moveIndicator puts it.
     */
    private void restoreIndicator() {
        float indicatorPosition = curProduct * (DensityHelper.dp2px(5) + ivProductSize)
                + DensityHelper.dp2px(5) + 0.6f * ivProductSize;
        indicatorView.moveIndicator(indicatorPosition);
    }

    /**
     * Sets the first product as selected after a download. A 1ms animation enlarges thumbnail 0
     * and shifts all the others, the last one included, by the full extra width. It starts 500ms
     * later through the scroll view's post queue, while the border, card and indicator update at
     * once.
     */
    private void initSelection() {
        curProduct = 0;

        AnimatorSet set = new AnimatorSet();
        set.setDuration(1);

        set.playTogether(ObjectAnimator.ofFloat(ivProducts[curProduct], "scaleX", 1.0f, scaleRatio + 1.0f)
                , ObjectAnimator.ofFloat(ivProducts[curProduct], "scaleY", 1.0f, scaleRatio + 1.0f));

        float translationX = ivProductSize * scaleRatio;
        for (int i = curProduct + 1; i < ivProducts.length; i++) {
            set.playTogether(ObjectAnimator.ofFloat(ivProducts[i], "translationX", translationX));
        }

        // Pivots are set for the first and last thumbnails only; the middle ones keep their
        // default pivot, which is why selectProduct shifts a selected middle thumbnail by half the
        // extra width.
        ViewHelper.setPivotX(ivProducts[curProduct], ivProducts[curProduct].getX());
        ViewHelper.setPivotY(ivProducts[curProduct], ivProducts[curProduct].getY() + ivProductSize / 2);
        ViewHelper.setPivotX(ivProducts[ivProducts.length - 1], ivProducts[curProduct].getX() + ivProductSize);
        ViewHelper.setPivotY(ivProducts[ivProducts.length - 1], ivProducts[curProduct].getY() + ivProductSize / 2);

        ivProducts[curProduct].setBorderColor(getResources().getColor(R.color.theme_color));

        svRoot.postDelayed(new Runnable() {
            @Override
            public void run() {
                set.start();
            }
        }, 500);
        llProducts.invalidate();

        updateProduct();
        moveIndicator();
    }

    /**
     * Shows one thumbnail per product and tags each with its index, which selectProduct reads back
     * as curProduct. The loop writes into the five-slot array by product index.
     */
    private void initProductMenu() {
        int number = allProducts.size();
        for (int i = 0; i < number; i++) {
            ivProducts[i].setVisibility(View.VISIBLE);
            ivProducts[i].setTag(i);
            ImageLoader.getInstance().displayImage(allProducts.get(i).imgUrl, ivProducts[i], new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {}

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (ivProducts[curProduct] == view) {
                        selectProduct((RoundedImageView) view, false);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {}
            });
        }
    }

    /**
     * Fills the card from allProducts.get(curProduct). The image is the screen width minus 20dp,
     * with height width times ratio. The change in height is added to contentHeight and rlRoot, so
     * the scroll length follows the image. For example, the first call with width 1020 and ratio
     * 1.0 adds 1020, and later calls with the same ratio add 0.
     */
    private void updateProduct() {
        ProductItem product = allProducts.get(curProduct);
        ImageLoader.getInstance().displayImage(product.imgUrl, ivProduct, Setting.imageLoadingListener);
        tvPrice.setText(product.price);
        tvDesc.setText(product.description);

        // Counts are shown through CountToStr here; FSHandler writes plain numbers when it updates
        // them.
        tvFavoriteCount.setText(CountToStr.countToStr(product.favoriteCount));
        tvShareCount.setText(CountToStr.countToStr(product.shareCount));

        if (product.isFavorite) {
            ivFavorite.setImageResource(R.drawable.icon_isfavorite);
        } else {
            ivFavorite.setImageResource(R.drawable.icon_favorite);
        }

        int newIvProductWidth = DensityHelper.screenWidth - DensityHelper.dp2px(20);
        int newIvProductHeight = (int) (newIvProductWidth * product.ratio);
        ViewGroup.LayoutParams lp = ivProduct.getLayoutParams();
        lp.height = newIvProductHeight;
        lp.width = newIvProductWidth;
        ivProduct.setLayoutParams(lp);

        int adding = newIvProductHeight - preIvProductHeight;
        preIvProductHeight = newIvProductHeight;

        lp = rlRoot.getLayoutParams();
        contentHeight += adding;
        lp.height += adding;
        rlRoot.setLayoutParams(lp);
    }

    /**
     * Drops the list, handlers and views once the screen finishes. Callbacks that arrive
     * afterwards find these fields null, and the handlers and selectProduct swallow the resulting
     * exceptions in their try/catch blocks.
     */
    private void clear() {
        if (allProducts != null) {
            allProducts.clear();
        }
        allProducts = null;
        scene = null;
        downloadProductThread = null;
        productHandler = null;
        fsHandler = null;
        loadingInfoView = null;

        productMenuOnClickListener = null;

        curProduct = 0;

        svRoot = null;
        rlRoot = null;
        ivReturn = null;
        rlScene = null;
        ivScene = null;
        tvSceneTitle = null;
        rlProduct = null;
        llProducts = null;
        rlMenu = null;
        indicatorView = null;
        ivProduct = null;
        tvPrice = null;
        tvDesc = null;
        tvShopping = null;
        tvContrast = null;
        llFavorite = null;
        llShare = null;
        tvFavoriteCount = null;
        tvShareCount = null;
        ivFavorite = null;
    }

    /**
     * The exit transition must be set right after super.finish() to replace the default animation.
     * clear() runs last, after the toast is cancelled.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        ToastHelper.cancel();
        clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed share raises the count on screen and reports it with the product id.
        // resultCode is checked first, so a cancelled result never reads the data Intent.
        if (resultCode != RESULT_CANCELED && requestCode == Share.SHARE_REQUEST && data.getBooleanExtra("SHARE_RESULT", false)) {
            ProductItem product = allProducts.get(curProduct);
            product.shareCount += 1;
            tvShareCount.setText(CountToStr.countToStr(product.shareCount));
            ShareHelper.shareProductRequest(product.pid);
        }
    }

    /**
     * Created in onCreate, so the timer exists before onStart starts it; onStop stops it.
     */
    @Override
    public void createUsage() {
        usage = UsageHelper.createUsage("Product");
    }

    @Override
    public void startUsage() {
        usage.startTimer();
    }

    @Override
    public void stopUsage() {
        usage.stopTimer();
    }

    @Override
    protected void onStart() {
        super.onStart();
        startUsage();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopUsage();
    }

    /**
     * Assigned when the instance is built, before onCreate, so it is ready when bindListeners
     * attaches it.
     */
    View.OnClickListener productMenuOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectProduct((RoundedImageView) v, true);
        }
    };

    /**
     * Applies the results of favorite and share requests on the UI thread. A result changes the
     * screen only when its product's pid equals the product shown now; otherwise the user has
     * moved on and the result is ignored.
     */
    private static class FSHandler extends Handler {
        private WeakReference<ProductActivity> mProductActivity;

        public FSHandler(ProductActivity productActivity) {
            mProductActivity = new WeakReference<>(productActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                ProductActivity productActivity = mProductActivity.get();
                if (productActivity != null) {
                    switch (msg.what) {
                        case HandlerMessage.MSG_SET_FAVORITE_SUCCEED:
                            ProductItem targetProduct = (ProductItem) msg.obj;
                            ProductItem currentProduct = productActivity.allProducts.get(productActivity.curProduct);
                            // The pids are compared instead of the objects. The item shown is the
                            // one that gets updated, and the card shows the new state at once.
                            if (targetProduct.pid.equals(currentProduct.pid)) {
                                currentProduct.isFavorite = true;
                                currentProduct.favoriteCount += 1;
                                productActivity.ivFavorite.setImageResource(R.drawable.icon_isfavorite);
                                productActivity.tvFavoriteCount.setText(String.valueOf(currentProduct.favoriteCount));
                                AnimatorSet set = new AnimatorSet();
                                set.playTogether(ObjectAnimator.ofFloat(productActivity.ivFavorite, "alpha", 0.0f, 1.0f)
                                        , ObjectAnimator.ofFloat(productActivity.ivFavorite, "scaleX", 1.5f, 1.0f)
                                        , ObjectAnimator.ofFloat(productActivity.ivFavorite, "scaleY", 1.5f, 1.0f));
                                set.setDuration(500);
                                set.start();
                            }
                            break;
                        case HandlerMessage.MSG_CANCEL_FAVORITE_SUCCEED:
                            targetProduct = (ProductItem) msg.obj;
                            currentProduct = productActivity.allProducts.get(productActivity.curProduct);
                            if (targetProduct.pid.equals(currentProduct.pid)) {
                                currentProduct.isFavorite = false;
                                // The count goes down by one locally, without a reload from the
                                // server.
                                currentProduct.favoriteCount -= 1;
                                productActivity.ivFavorite.setImageResource(R.drawable.icon_favorite);
                                productActivity.tvFavoriteCount.setText(String.valueOf(currentProduct.favoriteCount));
                            }
                            break;
                        case HandlerMessage.MSG_SHARE_SUCCEED:
                            targetProduct = (ProductItem) msg.obj;
                            currentProduct = productActivity.allProducts.get(productActivity.curProduct);
                            if (targetProduct.pid.equals(currentProduct.pid)) {
                                currentProduct.shareCount += 1;
                                productActivity.tvShareCount.setText(String.valueOf(currentProduct.shareCount));
                            }
                            break;
                        // A share failure only shows a toast; nothing else changes.
                        case HandlerMessage.MSG_SHARE_FAILED:
                            ToastHelper.error(productActivity, productActivity.getString(R.string.msg_share_failed));
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drives the loading cycle on the UI thread: it starts a download thread, shows the error
     * view, and applies a finished product list.
     */
    static class ProductHandler extends Handler {
        private final WeakReference<ProductActivity> mProductActivity;

        ProductHandler(ProductActivity productActivity) {
            mProductActivity = new WeakReference<>(productActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                ProductActivity productActivity = mProductActivity.get();
                if (productActivity != null) {
                    switch (msg.what) {
                        // Ends both refresh indicators and leaves the error view, whose tap starts
                        // refreshProducts.
                        case HandlerMessage.MSG_CONNECT_SERVER_FAILED: // loading failed
                            productActivity.loadingInfoView.onRefreshComplete();
                            productActivity.loadingInfoView.showErrorViewOnly();
                            if (productActivity.svRoot.isRefreshing()) {
                                productActivity.svRoot.onRefreshComplete();
                            }
                            break;
                        case HandlerMessage.MSG_START_DOWNLOADING_PRODUCT:
                            // Each start creates a new thread; the earlier one is not stopped.
                            productActivity.downloadProductThread = productActivity.new DownloadProductThread();
                            productActivity.downloadProductThread.start();
                            break;
                        case HandlerMessage.MSG_FINISHED_DOWNLOADING_PRODUCT:
                            // allProducts is only changed here, on the UI thread, so the click
                            // handlers never see it half filled.
                            productActivity.allProducts.clear();
                            productActivity.allProducts.addAll((ArrayList<ProductItem>) msg.obj);
                            if (productActivity.allProducts.isEmpty()) {
                                // a scene without products: the empty view, a tap on it loads again
                                productActivity.loadingInfoView.showEmptyViewOnly();
                                if (productActivity.svRoot.isRefreshing()) {
                                    productActivity.svRoot.onRefreshComplete();
                                }
                                break;
                            }
                            // The menu must be tagged before selection. initSelection resets
                            // curProduct to 0 and calls updateProduct again after this first fill
                            // of the card.
                            productActivity.initProductMenu();
                            productActivity.updateProduct();
                            productActivity.initSelection();
                            if (productActivity.svRoot.isRefreshing()) {
                                productActivity.svRoot.onRefreshComplete();
                            }
                            productActivity.loadingInfoView.onRefreshComplete();
                            productActivity.loadingInfoView.hideAllViews();
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the scene's products on its own thread and reports only through productHandler. If
     * scene is null, reading scene.sid throws, and the catch block reports a connection failure.
     */
    private class DownloadProductThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                JSONArray data = HttpHelper.getInstance()
                        .productRequest(scene.sid);
                // filled here and put in allProducts on the UI thread (MSG_FINISHED_DOWNLOADING_PRODUCT), which the clicks read
                ArrayList<ProductItem> products = new ArrayList<>();

                // A null response means failure; an empty array is a normal result and goes
                // through as an empty list, which shows the empty view.
                if (data == null) {
                    Log.e("iJugou", "broken data");
                    productHandler.sendEmptyMessage(HandlerMessage.MSG_CONNECT_SERVER_FAILED);
                } else {
                    int length = data.length();
                    if (length == 0) {
                        Log.e("iJugou", "mo more scene");
                        productHandler.obtainMessage(HandlerMessage.MSG_FINISHED_DOWNLOADING_PRODUCT, products).sendToTarget();
                    } else {
                        for (int i = 0; i < length; i++) {
                            JSONObject productRaw = data.getJSONObject(i);
                            ProductItem product = new ProductItem();
                            product.pid = productRaw.getString("pid");
                            product.title = productRaw.getString("title");
                            product.description = productRaw.getString("description");
                            product.classification = productRaw.getString("category");

                            // The favorite flag and the counters are optional; missing or "null"
                            // counters keep the ProductItem defaults. A counter that is not a
                            // number throws, and the whole download fails.
                            if (productRaw.has("my_favourite")) {
                                product.isFavorite = productRaw.getBoolean("my_favourite");
                            }

                            if (productRaw.has("like_counter")) {
                                String favoriteCount = productRaw.getString("like_counter");
                                if (favoriteCount != null && !favoriteCount.equals("null")) {
                                    product.favoriteCount = Integer.valueOf(favoriteCount);
                                }
                            }
                            if (productRaw.has("share_counter")) {
                                String shareCount = productRaw.getString("share_counter");
                                if (shareCount != null && !shareCount.equals("null")) {
                                    product.shareCount = Integer.valueOf(shareCount);
                                }
                            }

                            // The first shop in the array gives the link, image and price. sid
                            // stays null, so the shopping click opens shoppingUrl. An empty array
                            // throws at getJSONObject(0).
                            if (productRaw.has("shops")) {
                                product.shops = productRaw.getJSONArray("shops");
                                JSONObject shopRaw = product.shops.getJSONObject(0);
                                product.shoppingUrl = shopRaw.getString("shopping_url");
                                product.imgUrl = shopRaw.getString("img_url");
                                product.price = shopRaw.getString("price");
                                Log.e("iJugou", "shops: " + product.shops.toString());
                            } else if (productRaw.has("shop_map")) {
                                JSONObject shopMap = productRaw.getJSONObject("shop_map");
                                product.shopMap = shopMap.toString();
                                Log.e("iJugou", "shopMap: " + product.shopMap);

                                Iterator<String> iteratorKey = shopMap.keys();
                                if (iteratorKey.hasNext()) {
                                    String sid = iteratorKey.next();
                                    JSONObject shopRaw = new JSONObject(shopMap.getString(sid));

                                    product.sid = sid;
                                    product.shoppingUrl = shopRaw.getString("shopping_url");
                                    product.imgUrl = HttpHelper.getInstance().shopImgUrl(sid);
                                    product.price = shopRaw.getString("price");
                                }
                            }
                            // Every product gets ratio 1.0, so updateProduct draws the detail
                            // image square.
                            product.ratio = 1.0;

                            products.add(product);
                        }
                        productHandler.obtainMessage(HandlerMessage.MSG_FINISHED_DOWNLOADING_PRODUCT, products).sendToTarget();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // finish() may already have cleared productHandler, so the failure is only posted
                // while it still exists.
                if (productHandler != null) {
                    productHandler.sendEmptyMessage(HandlerMessage.MSG_CONNECT_SERVER_FAILED);
                }
            }
        }
    }
}
