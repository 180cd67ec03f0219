/*
 * Lists the guides offered by the server with a hot or new badge and a right-side state: a
 * downloaded icon, a percentage while downloading, or nothing. Tapping a guide not yet downloaded
 * queues a download through BehaviorManager and AsyncTaskManager. The callbacks update
 * mDownloading and redraw, and on finish mark it downloaded and add it to MyTelrilinListAdapter.
 * Tapping a downloaded guide opens it in MainActivity. setMyTelrilinAdapter must be called before
 * setData or any download.
 */
package com.telrilin.zhaonimeigonglue.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrilin.zhaonimeigonglue.MainActivity;
import com.telrilin.zhaonimeigonglue.R;
import com.telrilin.zhaonimeigonglue.bean.Telrilin;
import com.telrilin.zhaonimeigonglue.common.AsyncTaskManager;
import com.telrilin.zhaonimeigonglue.common.BehaviorManager;
import com.telrilin.zhaonimeigonglue.common.Logs;
import com.telrilin.zhaonimeigonglue.common.Utils;

import java.util.ArrayList;

public class ServerTelrilinListAdapter extends BaseAdapter implements View.OnClickListener {
	
	ArrayList<Telrilin> mArrayList;
	Context mContext;
	MyTelrilinListAdapter mMyTelrilinListAdapter;
	
	public ServerTelrilinListAdapter(Context ctx){
		mContext = ctx;
	}
	
	public void setMyTelrilinAdapter(MyTelrilinListAdapter adapter){
		mMyTelrilinListAdapter = adapter;
	}
	
	/**
	 * Copies mHasDownload and mDownloading from old entries with the same mNid, then marks as
	 * downloaded every guide already in the local list. setMyTelrilinAdapter must be called first.
	 */
	public synchronized void setData(ArrayList<Telrilin> arrayList){
		//遍历需要对数组进行赋值的
		if(mArrayList != null){
			// The old state is copied first so the later pass over the local list wins: a locally
			// kept guide ends up with mHasDownload true even if its old entry said false.
			for(int i = 0; i < arrayList.size(); i++){
				Telrilin newGL = arrayList.get(i);
				for(int j = 0; j < mArrayList.size(); j++){
					Telrilin oldGL = mArrayList.get(j);
					if(newGL.mNid == oldGL.mNid){
						newGL.mHasDownload = oldGL.mHasDownload;
						newGL.mDownloading = oldGL.mDownloading;
						break;
					}
				}
			}
		}
		//遍历已经下好的
		ArrayList<Telrilin> MyArrayList = mMyTelrilinListAdapter.getData();
		if(MyArrayList != null){
			for(int i = 0; i < arrayList.size(); i++){
				Telrilin newGL = arrayList.get(i);
				for(int j = 0; j < MyArrayList.size(); j++){
					Telrilin oldGL = MyArrayList.get(j);
					if(newGL.mNid == oldGL.mNid){
						newGL.mHasDownload = true;
						break;
					}
				}
			}
		}
		// Like the other setters here, it does not call notifyDataSetChanged.
		mArrayList = arrayList;
	}
	
	public ArrayList<Telrilin> getData(){
		return mArrayList;
	}
	
	/**
	 * The entry stays listed; only mHasDownload is cleared so the row offers a download again.
	 * After a finished download mDownloading is still 101, so the row shows neither icon nor
	 * progress.
	 */
	public void deleteTelrilinByNid(int nid){
		for(int i = 0; i < mArrayList.size(); i++){
			Telrilin gl = mArrayList.get(i);
			if(gl.mNid == nid){
				gl.mHasDownload = false;
				break;
			}
		}
		notifyDataSetChanged();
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
		return mArrayList == null ? 0 : mArrayList.get(position).mNid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.telrilin_list_item, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.title);
		ImageView leftTopIcon = (ImageView) convertView.findViewById(R.id.left_top_icon);
		ImageView rightIcon = (ImageView) convertView.findViewById(R.id.right_icon);
		ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
		TextView download_text = (TextView) convertView.findViewById(R.id.progress_text);
		
		Telrilin gl = (Telrilin) getItem(position);
		if(gl != null){
			title.setText(gl.mTitle);
			// The hot badge takes precedence when both flags are set.
			if(gl.mIsHot){
				leftTopIcon.setImageResource(R.drawable.hot_icon);
			} else if(gl.mIsNew){
				leftTopIcon.setImageResource(R.drawable.new_icon);
			} else {
				leftTopIcon.setImageBitmap(null);
			}
			// mHasDownload wins over progress. 0 to 100 shows the percentage, and any other value,
			// such as -1 after a failure or 101 after finishing, hides everything.
			if(gl.mHasDownload){
				rightIcon.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				download_text.setVisibility(View.GONE);
				rightIcon.setImageResource(R.drawable.downloaded);
			} else if(gl.mDownloading >= 0 && gl.mDownloading <= 100){
				//现在正在下载
				download_text.setText(gl.mDownloading + "%");
				rightIcon.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				download_text.setVisibility(View.VISIBLE);
			} else {
				rightIcon.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				download_text.setVisibility(View.GONE);
			}
			
			// The tag is the row position, not the guide; onClick looks up the item at that
			// position.
			convertView.setTag(position);
		}
		convertView.setOnClickListener(this);
		
		return convertView;
	}

	public synchronized Telrilin getTelrilinByNid(int nid){
		for(int i = 0; i < mArrayList.size(); i++){
			Telrilin gl = mArrayList.get(i);
			if(gl.mNid == nid){
				return gl;
			}
		}
		return null;
	}
	
	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		Telrilin gl = (Telrilin) getItem(position);
		if(gl != null && gl.mFileUrl != null && !gl.mFileUrl.equals("null")){
			// Here 100 still counts as running; only below 0 or above 100 counts as idle. That is
			// why finishing sets 101, not 100 as in AppRecommendListAdapter.
			if(gl.mDownloading < 0 || gl.mDownloading > 100){
				if(!gl.mHasDownload){
					BehaviorManager.Behavior b = BehaviorManager.getInstance().new Behavior();
					b.seq = BehaviorManager.getInstance().getSequence();
					b.type = AsyncTaskManager.TYPE_DOWNLOAD_TELRILIN;
					b.data = new Object[2];
					// The stored mFileUrl is turned into the server path by
					// Utils.getFileServerPath before download.
					b.data[0] = Utils.getFileServerPath(gl.mFileUrl);
					b.data[1] = gl;
					b.setCallBack(new BehaviorManager.BehaviorCallBack() {
						@Override
						public void onStart(BehaviorManager.Behavior b) {
							Telrilin gl = getTelrilinByNid(((Telrilin)b.data[1]).mNid);
							if(gl != null){
								gl.mDownloading = 0;
							}
							notifyDataSetChanged();
							Logs.e("kke", gl.mTitle + "已开始下载");
						}
						
						@Override
						public void onInfo(BehaviorManager.Behavior b, int info) {
							Telrilin gl = getTelrilinByNid(((Telrilin)b.data[1]).mNid);
							if(gl != null){
								gl.mDownloading = info;
							}
							// Each progress report redraws the list so the percentage text follows
							// it.
							notifyDataSetChanged();
						}
						
						@Override
						public void onFinished(BehaviorManager.Behavior b) {
							Telrilin gl = getTelrilinByNid(((Telrilin)b.data[1]).mNid);
							if(gl != null){
								// 101 falls outside 0 to 100, so getView hides the progress and
								// the next tap opens the guide via mHasDownload.
								gl.mDownloading = 101;
								gl.mHasDownload = true;
							} else {
								// no longer listed: the clicked guide still goes to the local list
								gl = (Telrilin)b.data[1];
							}
							notifyDataSetChanged();
							// addTelrilin rejects a duplicate mNid, so the local list refreshes
							// only when the guide is new.
							if(mMyTelrilinListAdapter.addTelrilin(gl)){
								mMyTelrilinListAdapter.notifyDataSetChanged();
							}
							Logs.e("kke", gl.mTitle + "已下载");
						}
						
						@Override
						public void onFailed(BehaviorManager.Behavior b, int errNo) {
							Telrilin gl = getTelrilinByNid(((Telrilin)b.data[1]).mNid);
							if(gl != null){
								// -1 marks the failure and lets the next tap retry.
								gl.mDownloading = -1;
							} else {
								gl = (Telrilin)b.data[1];
							}
							notifyDataSetChanged();
							Logs.e("kke", gl.mTitle + "下载失败");
						}
					});
					BehaviorManager.getInstance().appendBehavior(b);
					AsyncTaskManager.getInstance().execute(b);
				} else {
					//直接去看攻略
					((MainActivity)mContext).setTelrilin(gl);
				}
			}
		}
	}
	
}
