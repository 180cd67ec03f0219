/*
 * Shows the recommended apps in a list, each row with title, summary, a cached image or a fallback
 * bitmap, a star rating and a download button. Tapping the button, or calling downloadAppByNid,
 * queues a download through BehaviorManager and AsyncTaskManager. Its callbacks write progress
 * into mDownloading and update the notification through MainActivity, so mContext must be a
 * MainActivity. setData carries progress over from the old list by mNid. getRAs hands out a
 * rotating window of apps by advancing mCurRAsIndex.
 */
package com.telrilin.zhaonimeigonglue.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilin.zhaonimeigonglue.MainActivity;
import com.telrilin.zhaonimeigonglue.R;
import com.telrilin.zhaonimeigonglue.bean.RecommendApp;
import com.telrilin.zhaonimeigonglue.common.AsyncTaskManager;
import com.telrilin.zhaonimeigonglue.common.BehaviorManager;
import com.telrilin.zhaonimeigonglue.common.ConstantClass;
import com.telrilin.zhaonimeigonglue.common.Logs;
import com.telrilin.zhaonimeigonglue.common.Utils;

import java.io.File;
import java.util.ArrayList;

public class AppRecommendListAdapter extends BaseAdapter implements View.OnClickListener{
	
	ArrayList<RecommendApp> mArrayList;
	Context mContext;
	/**
	 * Start of the next window getRAs returns; it only grows and is reduced modulo the list size
	 * where it is used.
	 */
	int mCurRAsIndex = 0;
	
	public AppRecommendListAdapter(Context ctx){
		mContext = ctx;
	}
	
	/**
	 * For each new app, the first old entry with the same mNid gives its mDownloading, so a
	 * running download keeps its progress across a refresh. It does not call notifyDataSetChanged;
	 * the caller has to.
	 */
	public synchronized void setData(ArrayList<RecommendApp> arrayList){
		if(mArrayList != null){
			for(int i = 0; i < arrayList.size(); i++){
				RecommendApp newRA = arrayList.get(i);
				for(int j = 0; j < mArrayList.size(); j++){
					RecommendApp oldRA = mArrayList.get(j);
					if(newRA.mNid == oldRA.mNid){
						newRA.mDownloading = oldRA.mDownloading;
						break;
					}
				}
			}
		}
		mArrayList = arrayList;
	}
	
	public ArrayList<RecommendApp> getData(){
		return mArrayList;
	}
	
	/**
	 * Example: 5 apps, mCurRAsIndex 3, maxCount 3 returns indices 3, 4, 0 and moves the index to
	 * 6. maxCount is clamped to the list size so one call never repeats an app. Returns null while
	 * no data is set.
	 */
	public RecommendApp[] getRAs(int maxCount){
		if(mArrayList != null){
			if(maxCount > mArrayList.size()){
				maxCount = mArrayList.size();
			}
			RecommendApp[] RAs = new RecommendApp[maxCount];
			int arraySize = mArrayList.size();
			for(int i = 0; i < maxCount; i++){
				RAs[i] = mArrayList.get((mCurRAsIndex + i) % arraySize);
			}
			mCurRAsIndex += maxCount;
			return RAs;
		}
		return null;
	}
	
	/**
	 * Example: mCurRAsIndex 6, pos 2, size 5 gives (6 - 2 + 5) % 5 = 4.
	 */
	public int getRAIndexOffset(int pos){
		int size = mArrayList.size();
		return (mCurRAsIndex - pos + size) % size;
	}
	
	public int getCurRAsIndex(){
		return mCurRAsIndex;
	}
	
	@Override
	public int getCount() {
		return mArrayList == null ? 0 : mArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return mArrayList == null ? null : mArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is mNid, the same key that getRecommendAppByNid and the download callbacks match
		// on.
		return mArrayList == null ? 0 : mArrayList.get(position).mNid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.recommend_app_list_item, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView summary = (TextView) convertView.findViewById(R.id.summary);
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		ImageView download = (ImageView) convertView.findViewById(R.id.download_button);
		RatingView rating = (RatingView) convertView.findViewById(R.id.rating);
		
		RecommendApp ra = (RecommendApp) getItem(position);
		if(ra != null){
			title.setText(ra.mTitle);
			summary.setText(ra.mSummary);
			
			boolean hasImage = false;
			// The literal string "null" counts as a missing URL, the same as null.
			if(ra.mImageUrl != null && !ra.mImageUrl.equals("null")){
				File file = new File(Utils.getRecommendAppImageLocalPath(ra));
				if(file.exists()){
					// The cached file is shown only if it exists and Utils.isGoodImage accepts it;
					// any other case falls through to the fallback.
					if(Utils.isGoodImage(file)){
						hasImage = true;
						image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));	
					}
				}
			}
			if(!hasImage){
				// Rows are recycled through convertView, so the image is set on every path;
				// otherwise a reused row would keep the previous app's picture.
				String downloadingPath = ConstantClass.DownloadingPath;
				image.setImageBitmap(BitmapFactory.decodeFile(downloadingPath));
			}
			
			rating.setRating(ra.mRating);
			
			// The button's tag is how onClick learns which app was tapped.
			download.setTag(ra);
		}
		
		download.setOnClickListener(this);
		
		return convertView;
	}
	
	/**
	 * Linear search by mNid that returns null when absent; it shares the adapter's lock with
	 * setData, so a lookup from a callback never interleaves with a list swap.
	 */
	public synchronized RecommendApp getRecommendAppByNid(int nid){
		for(int i = 0; i < mArrayList.size(); i++){
			RecommendApp ra = mArrayList.get(i);
			if(ra.mNid == nid){
				return ra;
			}
		}
		return null;
	}
	
	public void downloadAppByNid(int nid){
		// A throwaway View only carries the tag, so the tap path is reused; an unknown nid gives a
		// null tag and onClick does nothing.
		View v = new View(mContext);
		v.setTag(getRecommendAppByNid(nid));
		onClick(v);
	}

	@Override
	public void onClick(View v) {
		final RecommendApp ra = (RecommendApp) v.getTag();
		if(ra != null && ra.mFileUrl != null && !ra.mFileUrl.equals("null")){
			// mDownloading is -1 after a failure, 0 to 99 while running and 100 when done. Only
			// values below 0 or at least 100 start a new download, so a finished or failed app can
			// be fetched again. A running one just shows a toast.
			if(ra.mDownloading < 0 || ra.mDownloading >= 100){
				BehaviorManager.Behavior b = BehaviorManager.getInstance().new Behavior();
				b.seq = BehaviorManager.getInstance().getSequence();
				b.type = AsyncTaskManager.TYPE_DOWNLOAD_RECOMMEND_APP;
				// data[0] is the URL to fetch and data[1] the app; the callbacks read data[1] to
				// find the app by mNid.
				b.data = new Object[2];
				b.data[0] = ra.mFileUrl;
				b.data[1] = ra;
				b.setCallBack(new BehaviorManager.BehaviorCallBack() {
					
					@Override
					public void onStart(BehaviorManager.Behavior b) {
						// Each callback looks the app up again by mNid, because setData may have
						// swapped the list since the click. Progress goes to the current object; an
						// app no longer listed keeps its log and notification through the clicked one.
						RecommendApp ra = getRecommendAppByNid(((RecommendApp)b.data[1]).mNid);
						if(ra != null){
							ra.mDownloading = 0;
						} else {
							ra = (RecommendApp)b.data[1];
						}
						Logs.e("kke", ra.mTitle + "已开始下载");
						((MainActivity)mContext).showAppNotification(ra);
						//显示通知
					}
					
					@Override
					public void onInfo(BehaviorManager.Behavior b, int info) {
						RecommendApp ra = getRecommendAppByNid(((RecommendApp)b.data[1]).mNid);
						if(ra != null){
							ra.mDownloading = info;
						} else {
							ra = (RecommendApp)b.data[1];
						}
						Logs.e("kke", ra.mTitle + "下载进度 =" + info);
						((MainActivity)mContext).notifyAppNotification(ra, info);
						//更新通知
					}
					
					@Override
					public void onFinished(BehaviorManager.Behavior b) {
						RecommendApp ra = getRecommendAppByNid(((RecommendApp)b.data[1]).mNid);
						if(ra != null){
							// Setting 100 lets onClick treat the app as idle again.
							ra.mDownloading = 100;
						} else {
							ra = (RecommendApp)b.data[1];
						}
						Logs.e("kke", ra.mTitle + "已下载");
						((MainActivity)mContext).notifyAppNotification(ra, 100);
						//下载完成更新通知即可
					}
					
					@Override
					public void onFailed(BehaviorManager.Behavior b, int errNo) {
						RecommendApp ra = getRecommendAppByNid(((RecommendApp)b.data[1]).mNid);
						if(ra != null){
							// Setting -1 lets the next tap retry.
							ra.mDownloading = -1;
						} else {
							ra = (RecommendApp)b.data[1];
						}
						Logs.e("kke", ra.mTitle + "下载失败");
						((MainActivity)mContext).notifyAppNotification(ra, -1);
						//显示失败通知
					}
				});
				BehaviorManager.getInstance().appendBehavior(b);
				AsyncTaskManager.getInstance().execute(b);
			} else {
				Toast.makeText(mContext, "正在下载中", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
