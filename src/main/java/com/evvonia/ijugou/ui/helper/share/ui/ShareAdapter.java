/*
 * Adapter that renders each Share as a card with its icon and name. A tap shows a loading dialog
 * and passes the shared ShareItem to that card's target, which it finds through the position
 * stored as the card's tag. The dialog is dismissed when share returns false or when the activity
 * calls clear.
 */
package com.evvonia.ijugou.ui.helper.share.ui;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.ui.helper.other.ProcessDialog;
import com.evvonia.ijugou.ui.helper.share.factory.Share;
import com.evvonia.ijugou.ui.helper.share.factory.ShareItem;
import com.evvonia.ijugou.util.DensityHelper;

import java.util.ArrayList;

public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ViewHolder> {

    ArrayList<Share> shares;
    ShareItem shareItem;
    Activity activity;
    /**
     * Built once, on the first onCreateViewHolder, and then applied to every card and icon.
     */
    ViewGroup.MarginLayoutParams cardLp = null;
    RelativeLayout.LayoutParams ivLp = null;

    /**
     * Non-null from the first tap until clear dismisses a showing dialog.
     */
    ProcessDialog pdLoading = null;

    public ShareAdapter(ArrayList<Share> shares, ShareItem shareItem, Activity activity){
        this.shares = shares;
        this.shareItem = shareItem;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return shares.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = View.inflate(parent.getContext(),R.layout.share_grid_item, null);

        ViewHolder viewHolder = new ViewHolder(root);

        // Example: a 1080px screen gives 360x252 cards with 5dp margins and 144px icons, which is
        // 40% of the card width.
        if(cardLp == null){
            final int cardWidth = DensityHelper.screenWidth / 3;
            final int cardHeight = (int) (cardWidth * 0.7);
            cardLp = new ViewGroup.MarginLayoutParams(cardWidth,cardHeight);
            final int dp5px = DensityHelper.dp2px(5);
            cardLp.setMargins(dp5px,dp5px,dp5px,dp5px);

            final int iconSize = (int) (cardWidth * 0.4);
            // Takes the first inflated icon's own params object, so every later holder shares that
            // same instance.
            ivLp = (RelativeLayout.LayoutParams)viewHolder.ivApp.getLayoutParams();
            ivLp.width = iconSize;
            ivLp.height = iconSize;
        }

        viewHolder.cardRoot.setLayoutParams(cardLp);
        viewHolder.ivApp.setLayoutParams(ivLp);

        viewHolder.cardRoot.setOnClickListener(itemOnClickListener);

        return viewHolder;
    }

    /**
     * A single listener serves all cards; the position comes from the clicked view's tag.
     */
    private View.OnClickListener itemOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A new dialog is created and shown only when none exists, so repeated taps do not
            // stack dialogs.
            if(pdLoading == null){
                pdLoading = new ProcessDialog(activity);
                pdLoading.show(activity.getString(R.string.msg_loading), View.VISIBLE, View.GONE);
            }

            int pos = (int) v.getTag();

            // On false the dialog is dismissed at once; on true it stays until clear is called.
            if(!shares.get(pos).share(shareItem)){
                clear();
            }
        }
    };

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Share share = shares.get(position);

        // Read back as an int by itemOnClickListener.
        holder.cardRoot.setTag(position);
        holder.tvAppName.setText(share.getAppName());
        holder.ivApp.setImageResource(share.getImgId());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Does nothing when there is no dialog or it is not showing.
     */
    public void clear(){
        if (pdLoading != null && pdLoading.isShowing()){
            pdLoading.dismiss();
            pdLoading = null;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{

        public CardView cardRoot;
        public ImageView ivApp;
        public TextView tvAppName;

        public ViewHolder(View v){
            super(v);
            // The inflated layout's root must be a CardView for this cast to succeed.
            this.cardRoot = (CardView) v;
            this.ivApp = (ImageView) v.findViewById(R.id.ivApp);
            this.tvAppName = (TextView) v.findViewById(R.id.tvAppName);
        }
    }
}
