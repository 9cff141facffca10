/*
 * Shows the latest-content page by embedding a SceneFragment set to the home-latest scene, and
 * checks on every start whether a newer app version exists. The SceneFragment is created and added
 * to R.id.flRoot on the first onStart; clear and refresh are forwarded to it once it exists. The
 * version check runs in an AsyncTask and, when an update is needed, shows a dialog whose confirm
 * button opens a store page. The parent HomeFragment starts and stops this page's usage timer.
 */
package com.evvonia.ijugou.ui.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ActivityMessage;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.ui.common.CategoryFactory;
import com.evvonia.ijugou.ui.common.RecyclableFragment;
import com.evvonia.ijugou.ui.helper.other.MessageDialog;
import com.evvonia.ijugou.ui.scene.SceneFragment;
import com.evvonia.ijugou.util.VersionCheckHelper;
import android.os.AsyncTask;
import com.evvonia.ijugou.util.usage.Usage;
import com.evvonia.ijugou.util.usage.UsageFragment;
import com.evvonia.ijugou.util.usage.UsageHelper;

public class HomeLatestFragment extends Fragment implements RecyclableFragment, UsageFragment {

	
	private SceneFragment sceneFragment = null;
	
	
    private String category;
    
    
    Usage usage = null;
    
	
	public HomeLatestFragment() {
		// Usage is made at construction, so startUsage and stopUsage find it set even if the
		// parent calls them before this fragment starts.
		createUsage();
	}
    

    public void setCategory(String category) {
    	this.category = category;
    }
    
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home_latest, container, false);
	}
	

	@Override
	public void init() {

	}

	
	@Override
	public void onStart() {
		super.onStart();

        // sceneFragment is assigned only here, so the child is added once and later starts keep
        // it.
        if (sceneFragment == null) {
        	sceneFragment = new SceneFragment();
			sceneFragment.init();
	        // The scene type is set before the transaction commits, so it is in place before the
	        // scene's own lifecycle begins.
	        sceneFragment.setSceneType(ActivityMessage.HOME_LATEST_SCENE);
	        
	        
	        FragmentManager fm = getChildFragmentManager();
		    FragmentTransaction transaction = fm.beginTransaction();
		    transaction.replace(R.id.flRoot, sceneFragment);
		    transaction.commit();
        }

		// Runs on every onStart, not only the first, so each return to this page starts another
		// check.
		new CheckVersionAsyncTask(getActivity()).execute();
	}
	
	

	@Override
	public void clear() {
        if (sceneFragment != null) {
			sceneFragment.clear();
		}
	}


	
	@Override
	public String getTitle() {
        return CategoryFactory.getTitle(category);
	}

	
	@Override
	public void refresh() {
		if (sceneFragment != null) {
			sceneFragment.refresh();
		}
	}
	
	
	/**
	 * doInBackground fetches the version result off the UI thread and onPostExecute shows the
	 * dialog on the UI thread; versionResult carries the data between the two.
	 */
	class CheckVersionAsyncTask extends AsyncTask<Void, Void, Boolean> {
		
		private Context context;
		
		private VersionCheckHelper.VersionResult versionResult;
		
		
		public CheckVersionAsyncTask(Context context) {
			this.context = context;
		}
		
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean needUpdate = false;
			// Any exception is logged and leaves needUpdate false, so a failed check shows no
			// dialog.
			try {
				versionResult = VersionCheckHelper.checkVersion(context);
				
				needUpdate = versionResult.isNeedUpdate();
		        
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return needUpdate;
		}
		
		
		@Override
		protected void onPostExecute(Boolean needUpdate) {
			// needUpdate is true only after checkVersion returned and isNeedUpdate succeeded, so
			// versionResult is set whenever this branch runs.
			if (needUpdate) {
				final MessageDialog messageDialog = new MessageDialog(context);
				// The message shows the server's version name after one label and a fixed string
				// after the app-version label, each on its own line.
				messageDialog.show(true, context.getString(R.string.version_title), 
				String.format("%s%s\n%s%s\n", context.getString(R.string.version_server_version), versionResult.getVersionName(), 
				context.getString(R.string.version_app_version), "0.1.1"), context.getString(R.string.version_update));
				
				
				messageDialog.setOnConfirmTouchListener(new View.OnTouchListener() {
					// Press coordinates belong to this listener, so each dialog tracks its own
					// gesture.
					float x;
					float y;
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();
						switch (action) {
						   case MotionEvent.ACTION_DOWN:
							   v.setAlpha(0.6F);
							   x = event.getX();
						       y = event.getY();
						       break;
						   case MotionEvent.ACTION_MOVE:
							   break;
						   case MotionEvent.ACTION_UP:
							   v.setAlpha(1.0F);
							   // Only a release within Setting.SHIFT of the press point on both
							   // axes confirms; the dialog is dismissed before the store page is
							   // opened with an ACTION_VIEW intent.
							   if (Math.abs(event.getX() - x) <= Setting.SHIFT
										&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
								   messageDialog.dismiss();
								   
								   Intent intent = new Intent(Intent.ACTION_VIEW);
								   intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.cloudgroup.runningtv"));
								   context.startActivity(intent);
							   }
					           break;
						   case MotionEvent.ACTION_CANCEL:
							   v.setAlpha(1.0F);
							   break;
						}  
						return true;
					}
				});
				
			}
		}
	}


	@Override
	public void createUsage() {
		usage = UsageHelper.createUsage("Home.Latest");
	}


	@Override
	public void startUsage() {
		usage.startTimer();
	}


	@Override
	public void stopUsage() {
		usage.stopTimer();
	}
	
}
