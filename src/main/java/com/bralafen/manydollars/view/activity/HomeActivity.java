/*
 * Runs the main screen: a three-tab bottom navigation bar over home, category and self fragments,
 * plus Play Billing and an update check. configViews builds the tabs, registers a broadcast
 * receiver and asks the injected presenter for an update, whose answer comes back through
 * loadDone. Every onResume re-initialises the billing helper with subscription and in-app SKU ids
 * and connects it; its listener caches queried SKU details in PurchaseCache and records
 * subscription state through NetworkUtils. A pay_id extra makes the screen open a subscription
 * picker a second later from that cache. onDestroy unregisters the receiver, disconnects billing
 * and detaches the presenter.
 */
package com.bralafen.manydollars.view.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.gyf.immersionbar.ImmersionBar;
import com.bralafen.manydollars.R;
import com.bralafen.manydollars.common.PurchaseCache;
import com.bralafen.manydollars.adapter.PurchaseAdapter;
import com.bralafen.manydollars.component.AppComponent;
import com.bralafen.manydollars.component.DaggerComponent;
import com.bralafen.manydollars.base.BaseActivity;
import com.bralafen.manydollars.presenter.UpdatePresenter;
import com.bralafen.manydollars.util.GoogleBillingUtil;
import com.bralafen.manydollars.utils.LogUtil;
import com.bralafen.manydollars.utils.NetworkUtils;
import com.bralafen.manydollars.util.ToastUtil;
import com.bralafen.manydollars.model.dto.UpdateDto;
import com.bralafen.manydollars.model.vo.VideoTypeVo;
import com.bralafen.manydollars.view.EasyNavigationBar;
import com.bralafen.manydollars.view.contract.MainContract;
import com.bralafen.manydollars.view.listener.BillingListener;
import com.bralafen.manydollars.view.fragment.CategoryFragment;
import com.bralafen.manydollars.view.fragment.HomeMainFragment;
import com.bralafen.manydollars.view.fragment.SelfTabFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.inject.Inject;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;

/**
 * 主页面
 */

public class HomeActivity extends BaseActivity implements MainContract.View2 {

    /**
     * Bound by ButterKnife from the layout getLayoutId returns; the receiver uses it to switch
     * tabs, and the purchase dialog is posted on it with a delay.
     */
    @BindView(R.id.navigationBar)
    EasyNavigationBar navigationBar;

    @BindView(R.id.container)
    ConstraintLayout container;

    //未选中icon
    private int[] normalIcon = {R.drawable.ic_board6, R.drawable.ic_topics_u, R.drawable.ic_ui_sv2};
    //选中时icon
    private int[] selectIcon = {R.drawable.ic_board2, R.drawable.ic_topics, R.drawable.ic_ui_sv};
    /**
     * Order matters: index 0 is the home fragment, 1 category, 2 self, matching tabText and both
     * icon arrays, and the receiver's selectTab(2) relies on it.
     */
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Written by HomeActivity_MembersInjector when setupActivityComponent injects; configViews and
     * onDestroy dereference it.
     */
    @Inject
    UpdatePresenter updatePresenter;

    /**
     * Starts this screen with no extras, so typeVo is null and no pay_id means the subscription
     * dialog is not shown.
     */
    public static void startPay(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void setupActivityComponent(AppComponent appComponent) {
        // Builds the Dagger component on top of the app-wide component and injects this activity,
        // which fills updatePresenter before configViews attaches it.
        DaggerComponent
                .builder()
                .appComponent(appComponent)
                .build()
                .inject(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initData() {

    }

    /**
     * 启动订阅
     */
    public void purchaseSubs(int index) {
        // index is a position in the subscription detail list, as passed by the purchase dialog's
        // item click; googleBillingUtil must already be set by onResume.
        googleBillingUtil.launchSubsPurchase(this, googleBillingUtil.getSubsDetail(index));
    }

    /**
     * Same as purchaseSubs but indexes the in-app detail list.
     */
    public void purchaseInApp(int index) {
        googleBillingUtil.launchInAppPurchase(this, googleBillingUtil.getInAppDetail(index));
    }

    /**
     * Assigned in onResume and null until the first resume, which is why onDestroy checks it.
     */
    private GoogleBillingUtil googleBillingUtil;

    @Override
    protected void onResume() {
        super.onResume();
        // init runs before getInstance so the helper is set up with these subscription and in-app
        // ids; this repeats on every resume.
        String[] sku_sub = {"product1", "product2"};
        String[] sku_inApp = {"tips_level1", "tips_level2", "tips_level3"};
        GoogleBillingUtil.init(sku_sub, sku_inApp);
        // The listener is attached before connect, so all setup, query and purchase callbacks
        // below reach this activity.
        googleBillingUtil = GoogleBillingUtil.getInstance().setListener(this, new BillingListener() {
            @Override
            public void onSetupSuccess(boolean isNewInstance) {
                // 初始化完成后才可以使用googlePlayBillingUtil的功能
                Log.d("peter", "内购服务初始化完成");
                // Subscription state can only be read once setup has finished, so the check starts
                // here.
                checkSubscribe();
            }

            @Override
            public void onQuerySuccess(@NonNull String querySkuType, @NonNull List<SkuDetails> skuDetailsList, boolean isNewInstance) {
                // 查询商品信息成功
                if (isNewInstance) {
                    // "subs" and "inapp" are the Billing library's SKU type strings; caching the
                    // subscription list lets the pay_id dialog read it, and checkSubscribe runs
                    // again with the fresh data.
                    if (querySkuType.equals("subs")) {
                        PurchaseCache.subsList = skuDetailsList;
                        LogUtil.log("peter", "查询订阅信息成功");
                        checkSubscribe();
                    } else if (querySkuType.equals("inapp")) {
                        PurchaseCache.inAppList = skuDetailsList;
                        LogUtil.log("peter", "查询内购信息成功");
                    }

                    // Builds one log line listing the queried SKUs for this type.
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("查询商品信息成功").append(querySkuType).append("\n");
                    for (SkuDetails skuDetails : skuDetailsList) {
                        stringBuilder.append(String.format(Locale.getDefault(), "%s", "%s", skuDetails.getSku(), skuDetails.getPrice()));
                    }
                    Log.d("peter", stringBuilder.toString());
                }
            }

            @Override
            public void onPurchaseSuccess(@NonNull List<Purchase> purchaseList, boolean isNewInstance) {
                // purchase操作成功,表示可以获得商品吧
                if (purchaseList.size() > 0) {
                    for (Purchase purchase : purchaseList) {
                        // Only the first SKU of each purchase is used; its product type picks the
                        // toast, and only a subscription marks the user as subscribed.
                        String skuName = purchase.getSkus().get(0);
                        String typeName = googleBillingUtil.getProductType(skuName);
                        if (typeName.equals("inapp")) {
                            ToastUtil.show(getResources().getString(R.string.billing_result_inApp_ok));
                        } else if (typeName.equals("subs")) {
                            ToastUtil.show(getResources().getString(R.string.billing_result_subscribe_ok));
                            String token = purchase.getPurchaseToken();
                            Log.d("peter", "订阅成功 商品id = " + skuName + "token=" + token);
                            NetworkUtils.setSubscribed(mContext,true);
                        }
                    }
                }
            }

            @Override
            public void onConsumeSuccess(@NonNull String token, boolean isNewInstance) {
                ToastUtil.show(getResources().getString(R.string.billing_result_consume_ok));
            }


            @Override
            public void onFail(@NonNull GoogleBillingUtil.BillingOperation tag, int errorCode, boolean isNewInstance) {
                Log.d("peter", "操作失败 tag= " + tag.name() + ", responseCode = " + errorCode);
                // Consume failures are logged but never shown to the user.
                if (tag.equals(GoogleBillingUtil.BillingOperation.CONSUME))
                    return;
                // 按结算库的响应码提示
                switch (errorCode) {

                    case USER_CANCELED:
                        ToastUtil.show(getResources().getString(R.string.billing_result_user_canceled));
                        break;
                    case BILLING_UNAVAILABLE:
                        ToastUtil.show(getResources().getString(R.string.billing_result_billing_unavailable));
                        NetworkUtils.setSubscribed(HomeActivity.this,false);
                        break;
                    case ERROR:
                        ToastUtil.show(getResources().getString(R.string.billing_result_error));
                        NetworkUtils.setSubscribed(HomeActivity.this,false);
                        break;
                    case DEVELOPER_ERROR:
                        ToastUtil.show(getResources().getString(R.string.billing_result_developer_error));
                        NetworkUtils.setSubscribed(HomeActivity.this,false);
                        break;
                    case ITEM_UNAVAILABLE:
                        ToastUtil.show(getResources().getString(R.string.billing_result_item_unavailable));
                        break;
                    case SERVICE_UNAVAILABLE:
                        ToastUtil.show(getResources().getString(R.string.billing_result_service_unavailable));
                        break;
                    case ITEM_NOT_OWNED:
                        ToastUtil.show(getResources().getString(R.string.billing_result_item_not_owned));
                        break;
                    case ITEM_ALREADY_OWNED:
                        ToastUtil.show(getResources().getString(R.string.billing_result_item_already_owned));
                        break;
                    default:
                        break;
                }



            }

            @Override
            public void onError(@NonNull GoogleBillingUtil.BillingOperation tag, boolean isNewInstance) {

                // Shown for any operation's error, not only setup.
                ToastUtil.show(getResources().getString(R.string.billing_result_set_up_error));
                Log.d("peter", "发生错误 tag= " + tag.name());
            }
        }).connect(this);
    }

    /**
     * Registered in configViews and unregistered in onDestroy; a do_share broadcast jumps to tab
     * 2, the self fragment.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("refresh.icon")) {
            }

            if (intent.getAction().equals("do_share")) {
                navigationBar.selectTab(2);
            }

        }
    };

    @Override
    public void configViews() {
        updatePresenter.attachView(this);
        // Null when the extra is absent; passed straight to the home fragment.
        VideoTypeVo typeVo = (VideoTypeVo) getIntent().getSerializableExtra("movie_type_id");

        // Only the presence of pay_id is checked; its value is never read.
        if (getIntent().getStringExtra("pay_id") != null) {

            // After 1000 ms the cached subscription list is read; it is filled asynchronously by
            // onQuerySuccess, and if it is still null or empty the setup error toast shows and no
            // dialog appears.
            navigationBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View view = LayoutInflater.from(mContext).inflate(R.layout.layout_google_pay, null);
                    RecyclerView rvPurchaseItem = view.findViewById(R.id.rv_dialog_purchase_item);
                    List<SkuDetails> subList = PurchaseCache.subsList;
                    if (subList == null || subList.size() == 0) {
                        ToastUtil.show(mContext.getResources().getString(R.string.billing_result_set_up_error));
                        return;
                    }
                    PurchaseAdapter purchaseAdapter = new PurchaseAdapter(mContext, subList);
                    rvPurchaseItem.setAdapter(purchaseAdapter);
                    rvPurchaseItem.setLayoutManager(new LinearLayoutManager(mContext));
                    AlertDialog mAlertDialog = new AlertDialog.Builder(mContext).create();
                    mAlertDialog.show();
                    // Setting the window's content after show replaces the dialog's default layout
                    // with the inflated purchase list.
                    Objects.requireNonNull(mAlertDialog.getWindow()).setContentView(view);
                    purchaseAdapter.setOnItemClickListener(new PurchaseAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int index) {
                            // A user already marked as purchased gets the already-owned toast
                            // instead of a new purchase; the dialog closes in both cases.
                            if(NetworkUtils.isPurchased(mContext)){
                                ToastUtil.show(mContext.getString(R.string.billing_result_item_already_owned));
                            }else {
                                purchaseSubs(index);
                            }
                            mAlertDialog.dismiss();
                        }
                    });


                }
            }, 1000);

        }
        fragments.add(HomeMainFragment.getInstance(typeVo));
        fragments.add(new CategoryFragment());
        fragments.add(new SelfTabFragment());


        // Titles are in the same order as the fragments and icon arrays.
        String[] tabText = {getResources().getString(R.string.tab_hot), getResources().getString(R.string.tab_classify),
                getResources().getString(R.string.tab_mine)};
        //自定义底部导航条
        navigationBar
                .titleItems(tabText)
                .normalIconItems(normalIcon)
                .selectIconItems(selectIcon)
                .normalTextColor(Color.parseColor("#8a8a8a"))
                .selectTextColor(Color.parseColor("#BA6BC6"))

                .onTabClickListener(new EasyNavigationBar.OnTabClickListener() {
                    @Override
                    public boolean onTabClickEvent(View view, int position) {

                        return false;
                    }
                })
                .fragmentList(fragments)
                .fragmentManager(getSupportFragmentManager())
                .build();

        ImmersionBar.with(this).init();
        // Registered after the bar is built, since the receiver selects a tab on it.
        registerReceiver();
        // The result arrives later through loadDone.
        updatePresenter.checkUpdate();

    }

    /**
     * Listens for three actions, but only do_share changes anything in onReceive.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("exit.login");
        intentFilter.addAction("refresh.icon");
        intentFilter.addAction("do_share");
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Time of the last back press that showed the exit tip; 0 makes the first press always show
     * it.
     */
    private long mExitTime = 0;

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms exit: a press at 10000 ms shows the tip, a second at 11500 ms
        // leaves, but one at 12500 ms shows the tip again. The first press of a pair also resets
        // the subscribed flag when subscribed.
        if (System.currentTimeMillis() - mExitTime > 2000) {
            ToastUtil.show(R.string.exit_tips);
            mExitTime = System.currentTimeMillis();
            if(NetworkUtils.isSubscribed(mContext)){
                NetworkUtils.setSubscribedFlag(mContext,false);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void loadEmpty() {

    }

    @Override
    public void loadDone(UpdateDto result) {
        // A null result or null data shows nothing.
        if (result != null && result.getData() != null) {
            String title = mContext.getResources().getString(R.string.new_version_need)
                    + result.getData().getVersion();
            new AlertDialog.Builder(mContext)
                    .setTitle(title)
                    .setMessage(result.getData().getUpdateMsg())
                    .setPositiveButton(R.string.download_this_update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The download value is appended as the store details id, and the
                            // intent is pinned to the store app's package.
                            Uri uri = Uri.parse("market://details?id=" + result.getData().getDownloadUrl());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            goToMarket.setPackage("com.android.vending");
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            // A device without the store app throws ActivityNotFoundException,
                            // which becomes a toast instead of a crash.
                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                ToastUtil.show("您還未安裝Google play, 請先下載安裝");

                            }
                        }
                    })
                    .setNegativeButton(R.string.ignore_this_update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog can't be cancelled, so choosing to ignore the update
                            // closes this screen.
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    @Override
    public void showError() {

    }

    @Override
    public void complete() {

    }

    @Override
    protected void onDestroy() {
        // Balances the registration made in configViews.
        unregisterReceiver(receiver);
        super.onDestroy();

        // Null if the activity is destroyed before its first resume.
        if (googleBillingUtil != null)
            googleBillingUtil.disconnect(this);
        if (updatePresenter != null) {
            updatePresenter.detachView();
        }
    }

    /**
     * 检查是否订阅
     */
    private void checkSubscribe() {
        // Called after setup and after each subscription query; a count of 0 or less stores
        // not-subscribed, anything higher stores subscribed, with a toast either way.
        int activeSubs = googleBillingUtil.getActiveSubscriptionCount(this);
        if (activeSubs <= 0) {
            LogUtil.log("peter", "有效订阅数:<=0(无有效订阅)");
            ToastUtil.show(getResources().getString(R.string.query_subscribe_info_failed));
            NetworkUtils.setSubscribed(this,false);
        } else {
            LogUtil.log("peter", "有效订阅数" + activeSubs);
            ToastUtil.show(getResources().getString(R.string.query_subscribe_info_succeed));
            NetworkUtils.setSubscribed(this, true);//设置订阅
        }

    }

}
