/*
 * Shows compared offers for a product in a grid of cells, each with a picture, a price and an icon
 * for where the offer comes from; tapping a cell opens that offer in a browser. onCreateViewHolder
 * builds the cell sizes once from the screen width and gives every new cell the same cached
 * parameters. onBindViewHolder then sets each cell's margins by position, so the first row and the
 * last row get a wider outer gap. It also stores the position as the cell's tag, which the click
 * listener reads back to find the product.
 */
package com.evvonia.ijugou.ui.product.contrast_price;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ContrastPriceProductItem;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.util.BrowserHelper;
import com.evvonia.ijugou.util.DensityHelper;
import com.evvonia.ijugou.util.HttpHelper;

import java.util.ArrayList;

public class ContrastPriceAdapter extends RecyclerView.Adapter<ContrastPriceAdapter.ViewHolder> {
  /**
   * Indexed by adapter position: binding and the click listener both look products up here, and
   * getItemCount reports its size.
   */
  ArrayList<ContrastPriceProductItem> products;
  Activity activity;
  /**
   * These stay null until the first onCreateViewHolder call fills them.
   */
  RelativeLayout.LayoutParams ivLp = null;
  ViewGroup.MarginLayoutParams itemLp = null, topItemLp = null, bottomItemLp = null;

  private View.OnClickListener itemOnClickListener = new View.OnClickListener() {
    @Override public void onClick(View view) {
      // The position is read back from the tag written in onBindViewHolder, so a recycled cell
      // always opens the product it currently shows.
      int position = (int) view.getTag();
      ContrastPriceProductItem product = products.get(position);
      // a shop of a "shops" list has no id: its own link
      BrowserHelper.browser(product.sid != null ? HttpHelper.getInstance().getShoppingURL(product.sid)
          : product.shoppingUrl, activity);
    }
  };

  public ContrastPriceAdapter(ArrayList<ContrastPriceProductItem> products, Activity activity) {
    this.products = products;
    this.activity = activity;
  }

  @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = View.inflate(parent.getContext(), R.layout.contrast_price_recycler_view_item, null);
    // The sizes depend only on the screen width, so they are built on the first call and then
    // shared by every later cell.
    if (itemLp == null) {
      itemLp = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT,
          ViewGroup.MarginLayoutParams.WRAP_CONTENT);
      itemLp.topMargin = DensityHelper.dp2px(3);
      itemLp.bottomMargin = DensityHelper.dp2px(3);
      itemLp.leftMargin = DensityHelper.dp2px(3);
      itemLp.rightMargin = DensityHelper.dp2px(3);
      // If dp2px(18) gives 54 on a 1080-pixel-wide screen, each cell is (1080 - 54) / 2 = 513
      // pixels wide, so two cells fit across.
      itemLp.width = (DensityHelper.screenWidth - DensityHelper.dp2px(18)) / 2;
      // The height is the cell width, which the square picture takes up, plus 55dp for the rest of
      // the cell.
      itemLp.height = itemLp.width + DensityHelper.dp2px(55);

      topItemLp = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT,
          ViewGroup.MarginLayoutParams.WRAP_CONTENT);
      topItemLp.topMargin = DensityHelper.dp2px(6);
      topItemLp.bottomMargin = DensityHelper.dp2px(3);
      topItemLp.leftMargin = DensityHelper.dp2px(3);
      topItemLp.rightMargin = DensityHelper.dp2px(3);
      topItemLp.width = itemLp.width;
      topItemLp.height = itemLp.height;

      bottomItemLp = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT,
          ViewGroup.MarginLayoutParams.WRAP_CONTENT);
      bottomItemLp.topMargin = DensityHelper.dp2px(3);
      bottomItemLp.bottomMargin = DensityHelper.dp2px(6);
      bottomItemLp.leftMargin = DensityHelper.dp2px(3);
      bottomItemLp.rightMargin = DensityHelper.dp2px(3);
      bottomItemLp.width = itemLp.width;
      bottomItemLp.height = itemLp.height;

      // The picture is a square whose side is the cell width.
      ivLp = new RelativeLayout.LayoutParams(itemLp.width, itemLp.width);
    }
    view.findViewById(R.id.ivProduct).setLayoutParams(ivLp);
    view.setLayoutParams(itemLp);
    view.setOnClickListener(itemOnClickListener);

    return new ViewHolder(view);
  }

  private void handleLayout(ViewHolder viewHolder, int position) {
    ViewGroup.MarginLayoutParams lp =
        (ViewGroup.MarginLayoutParams) viewHolder.itemView.getLayoutParams();
    // A cell with no parameters gets grid parameters with 3dp side gaps before the top and bottom
    // gaps are set below.
    if (lp == null) {
      lp = new GridLayoutManager.LayoutParams(GridLayoutManager.LayoutParams.MATCH_PARENT,
          GridLayoutManager.LayoutParams.WRAP_CONTENT);
      lp.leftMargin = DensityHelper.dp2px(3);
      lp.rightMargin = DensityHelper.dp2px(3);
    }
    // Positions 0 and 1 form the first row and get a 6dp top gap.
    if (position == 0 || position == 1) {
      lp.topMargin = DensityHelper.dp2px(6);
      lp.bottomMargin = DensityHelper.dp2px(getItemCount() <= 2 ? 6 : 3); // the first row may be the last
    } else {
      lp.topMargin = DensityHelper.dp2px(3);
      lp.bottomMargin = DensityHelper.dp2px(3);
      int count = getItemCount();
      // With an even count the last row holds two cells (count 6 gives positions 4 and 5); with an
      // odd count it holds one (count 5 gives only position 4).
      if (count % 2 == 0) {
        if (position == count - 1 || position == count - 2) {
          lp.topMargin = DensityHelper.dp2px(3);
          lp.bottomMargin = DensityHelper.dp2px(6);
        }
      } else {
        if (position == count - 1) {
          lp.topMargin = DensityHelper.dp2px(3);
          lp.bottomMargin = DensityHelper.dp2px(6);
        }
      }
    }
    // Setting the parameters again makes the cell lay itself out with the new margins.
    viewHolder.itemView.setLayoutParams(lp);
  }

  @Override public void onBindViewHolder(ViewHolder holder, int position) {
    // Margins are set before the data because a recycled cell still has the margins of its
    // previous position.
    handleLayout(holder, position);
    ContrastPriceProductItem product = products.get(position);
    holder.tvPrice.setText(product.price);
    holder.itemView.setTag(position);
    ImageLoader.getInstance()
        .displayImage(product.imgUrl, holder.ivProduct, Setting.imageLoadingListener);
    setFrom(holder, product);
  }

  private void setFrom(ViewHolder holder, ContrastPriceProductItem product) {
    Log.e("iJugou", "product.from: " + product.from);
    // A switch on a String throws NullPointerException when from is null.
    switch (product.from) {
      case "淘宝":
        holder.ivFrom.setImageResource(R.drawable.contrast_price_icon_taobao);
        break;
      case "天猫":
        holder.ivFrom.setImageResource(R.drawable.contrast_price_icon_tianmao);
        break;
      case "京东":
        holder.ivFrom.setImageResource(R.drawable.contrast_price_icon_jingdong);
        break;
      case "亚马逊":
        holder.ivFrom.setImageResource(R.drawable.contrast_price_icon_amazon);
        break;
      // Any label that matches no case shows the same icon as the first case.
      default:
        holder.ivFrom.setImageResource(R.drawable.contrast_price_icon_taobao);
        break;
    }
  }

  @Override public int getItemCount() {
    return products.size();
  }

  /**
   * Looks up the three child views once per cell so that binding does not search the layout again.
   */
  public static class ViewHolder extends RecyclerView.ViewHolder {
    public ImageView ivProduct, ivFrom;
    public TextView tvPrice;

    public ViewHolder(View itemView) {
      super(itemView);
      ivProduct = (ImageView) itemView.findViewById(R.id.ivProduct);
      tvPrice = (TextView) itemView.findViewById(R.id.tvPrice);
      ivFrom = (ImageView) itemView.findViewById(R.id.ivFrom);
    }
  }
}
