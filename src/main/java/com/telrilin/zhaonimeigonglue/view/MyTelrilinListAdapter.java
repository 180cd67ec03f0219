/*
 * Shows the guides kept locally. Tapping a row opens that guide in MainActivity. In edit mode each
 * row shows a delete icon that asks for confirmation, then removes the guide here and clears its
 * downloaded flag in ServerTelrilinListAdapter. The two adapters point at each other through
 * setters, and addTelrilin keeps mNid unique in this list.
 */
package com.telrilin.zhaonimeigonglue.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrilin.zhaonimeigonglue.MainActivity;
import com.telrilin.zhaonimeigonglue.R;
import com.telrilin.zhaonimeigonglue.bean.Telrilin;

import java.util.ArrayList;

public class MyTelrilinListAdapter extends BaseAdapter implements View.OnClickListener {
	
	ArrayList<Telrilin> mArrayList;
	Context mContext;
	ServerTelrilinListAdapter mServerTelrilinListAdapter;
	
	/**
	 * setEditMode does not redraw; only toggleEditMode calls notifyDataSetChanged.
	 */
	boolean mIsEditMode = false;//判断是不是在删除模式
	
	public MyTelrilinListAdapter(Context ctx){
		mContext = ctx;
		// The list starts empty, so addTelrilin works before any setData.
		mArrayList = new ArrayList<Telrilin>();
	}
	
	public void setServerTelrilinAdapter(ServerTelrilinListAdapter adapter){
		mServerTelrilinListAdapter = adapter;
	}
	
	public void setData(ArrayList<Telrilin> arrayList){
		mArrayList = arrayList;
	}
	
	public ArrayList<Telrilin> getData(){
		return mArrayList;
	}
	
	/**
	 * Returns false and leaves the list unchanged when a guide with the same mNid is already
	 * present. It does not redraw; ServerTelrilinListAdapter notifies when this returns true.
	 */
	public boolean addTelrilin(Telrilin telrilin){
		boolean addOk = true;
		for(int i = 0; i < mArrayList.size(); i++){
			Telrilin gl = mArrayList.get(i);
			if(gl.mNid == telrilin.mNid){
				addOk = false;
				break;
			}
		}
		if(addOk){
			mArrayList.add(telrilin);	
		}
		return addOk;
	}
	
	public boolean toggleEditMode(){
		mIsEditMode = !mIsEditMode;
		notifyDataSetChanged();
		return mIsEditMode;
	}
	
	public boolean getEditMode(){
		return mIsEditMode;
	}
	
	public void setEditMode(boolean editMode){
		mIsEditMode = editMode;
	}
	
	/**
	 * Removes only the first entry with that mNid; the list is redrawn even when nothing matched.
	 */
	public void deleteTelrilinByNid(int nid){
		for(int i = 0; i < mArrayList.size(); i++){
			Telrilin gl = mArrayList.get(i);
			if(gl.mNid == nid){
				mArrayList.remove(i);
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
		ImageView rightIcon = (ImageView) convertView.findViewById(R.id.right_icon);
		Telrilin gl = (Telrilin) getItem(position);
		if(gl != null){
			title.setText(gl.mTitle);
			convertView.setTag(gl);
			rightIcon.setTag(gl);
			if(mIsEditMode){
				// A guide with mNid -1 gets no delete icon, so it cannot be deleted from this
				// list.
				if(gl.mNid == -1){
					rightIcon.setVisibility(View.GONE);
				} else {
					rightIcon.setImageResource(R.drawable.delete);
					rightIcon.setVisibility(View.VISIBLE);
				}
			} else {
				rightIcon.setVisibility(View.GONE);
			}
		}
		// The row and the icon share this listener. Both carry the Telrilin as their tag, and
		// onClick tells them apart by view id.
		convertView.setOnClickListener(this);
		rightIcon.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		final Telrilin gl = (Telrilin) v.getTag();
		// Both views carry the same Telrilin tag, so the view id decides whether to delete or to
		// open.
		if(v.getId() == R.id.right_icon){
			new AlertDialog.Builder(mContext).setTitle("找你妹攻略")
			.setMessage("确定删除"+gl.mTitle+"(包括攻略包)吗？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The local entry goes first, then the server list's downloaded flag is
					// cleared so that row can be downloaded again.
					deleteTelrilinByNid(gl.mNid);
					// setServerTelrilinAdapter must have been called before any delete is
					// confirmed.
					mServerTelrilinListAdapter.deleteTelrilinByNid(gl.mNid);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		} else {
			((MainActivity)mContext).setTelrilin(gl);
		}
	}

	
}
