/*
 * Binds a list of StarItem entries to grid cells showing each star's image and name, and opens a
 * SceneActivity for the star when either is tapped. getView reuses recycled cells through a
 * ViewHolder stored as the view tag, and sizes every image with one shared square LayoutParams.
 * Each bind stores the row position as the tag of both clickable views, which is how the single
 * shared click listener finds the tapped item.
 */
package com.evvonia.ijugou.ui.home.star;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ActivityMessage;
import com.evvonia.ijugou.entity.StarItem;
import com.evvonia.ijugou.ui.scene.SceneActivity;
import com.evvonia.ijugou.util.DensityHelper;

import java.util.ArrayList;

public class StarAdapter extends BaseAdapter {

    /**
     * Created on the first inflate and then shared by every image view, since all cells have the
     * same size.
     */
    ViewGroup.MarginLayoutParams ivLp = null;

    ArrayList<StarItem> stars;

    Activity activity;


    public StarAdapter(ArrayList<StarItem> stars, Activity activity) {
        this.stars = stars;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return stars.size();
    }


    @Override
    public Object getItem(int index) {
        return stars.get(index);
    }


    @Override
    public long getItemId(int index) {
        return index;
    }

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(parent.getContext(), R.layout.star_grid_view_item, null);
			
		    viewHolder.ivStar = (ImageView) convertView.findViewById(R.id.ivStar);
		    viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
		    convertView.setTag(viewHolder);
		    
		    
		    if (ivLp == null) {
		    	// Half of the screen width after removing 5 dp; at 1080 px and a 3x density,
		    	// dp2px(5) is 15 and (1080 - 15) / 2 truncates to 532.
		    	int ivWidth = (DensityHelper.screenWidth - DensityHelper.dp2px(5)) / 2;
		    	ivLp = new RelativeLayout.LayoutParams(ivWidth, ivWidth);
		    }
		    // Listeners are attached once per inflated cell; the tag set on each bind decides
		    // which star they open.
		    viewHolder.tvName.setOnClickListener(itemOnClickListener);
		    viewHolder.ivStar.setLayoutParams(ivLp);
		    viewHolder.ivStar.setOnClickListener(itemOnClickListener);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
	
		StarItem star = (StarItem) getItem(position);
		
		
		// Tags are rewritten on every bind because a recycled cell may now show a different
		// position.
		viewHolder.tvName.setTag(position);
		viewHolder.ivStar.setTag(position);
		
		
		viewHolder.tvName.setText(star.name);
		
		// The loaded URL is kept under R.id.uil_image_url, so a recycled cell already showing this
		// star skips another displayImage call, while an untagged view or a different URL starts a
		// new load.
		if (viewHolder.ivStar.getTag(R.id.uil_image_url) == null 
	    		|| !viewHolder.ivStar.getTag(R.id.uil_image_url).equals(star.imgUrl)) {
	    	ImageLoader.getInstance().displayImage(star.imgUrl, viewHolder.ivStar);

	    	viewHolder.ivStar.setTag(R.id.uil_image_url, star.imgUrl);
	    }
	    
		
		return convertView;
	}
	
	
	public static class ViewHolder {
		public ImageView ivStar;
		public TextView tvName;
	}

	
	
	private View.OnClickListener itemOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag is the Integer position set in getView; unboxing it gives the index into
			// stars.
			int position = (Integer) v.getTag();
			
			
			Intent intent = new Intent(activity, SceneActivity.class);
			
			
			// SceneActivity receives the scene type, the star's name as title and its banner image
			// URL as extras.
			intent.putExtra("sceneType", ActivityMessage.STAR_SCENE);
			
			
			StarItem star = stars.get(position);
			intent.putExtra("title", star.name);
			intent.putExtra("bannerImgUrl", star.bannerImgUrl);
			
			
			activity.startActivity(intent);

			
			// Called right after startActivity so the new screen slides in from the right while
			// this one leaves to the left.
			activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	};
	
	
}
