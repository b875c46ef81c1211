/*
 * Lists saved user accounts in a ListView, one row per account with its account text and a delete
 * icon. getView inflates or reuses a row, keeping its two views in a holder stored as the view
 * tag. It then rebinds both click listeners to the current account, because a recycled row may
 * have shown a different one. Taps go to the optional AccountListener, and the delete callback
 * also receives this adapter.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.UserAccountStore;

import java.util.List;

public class AccountAdapter extends BaseAdapter {
	private static final String TAG = AccountAdapter.class.getName();
	
	/**
	 * Both callbacks are skipped when the listener passed to the constructor is null.
	 */
	public interface AccountListener{
		void onItemClick(UserInfo info);
		void onDeleteClick(AccountAdapter adapter,UserInfo info);
	}
	static class AccountViewHolder{
		TextView accountText;
		ImageView deleteButton;
	}
	 private Context context;
	 private List<UserInfo> accounts;
	 private AccountListener listener;
	 
	 public AccountAdapter(Context context,List<UserInfo> dataList,AccountListener listener){
		 this.context = context;
		 this.listener = listener;
		 accounts = dataList;
	 }
	 
	 private void reloadAccounts(){
		 try{
			 accounts = UserAccountStore.getAllAccounts(context);
		 }catch(Exception e){
			 e.printStackTrace();
		 }
	 }
	 /**
	  * New listeners are made on every bind, so each captures the account of the row's current
	  * position rather than the account the row was first built for.
	  */
	 private void bindListeners(View convertView,AccountViewHolder holder,final UserInfo account){
		 holder.accountText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if(listener != null){
					listener.onItemClick(account);
				}
			} 
		 });
		 holder.deleteButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if(listener != null){
					listener.onDeleteClick(AccountAdapter.this, account);
				}
			} 
		 });
	 }
	 
	@Override
	public int getCount() {
		if(accounts == null)return 0;
		return accounts.size();
	}

	@Override
	public Object getItem(int i) {
		// Returns null when no list is set, but an out-of-range index still throws.
		return (accounts ==null) ? null:accounts.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup root) {
		try{
			AccountViewHolder holder;
        	// A view without a holder tag is not reused; a fresh row is inflated in its place.
        	if (convertView == null || convertView.getTag() == null) {
        		holder = new AccountViewHolder();
        		convertView = LayoutInflater.from(context).inflate(R.layout.listview_user_account_item, root,false); 
        		holder.accountText = (TextView) convertView.findViewById(R.id.account);
        		holder.deleteButton = (ImageView) convertView
        				.findViewById(R.id.deleteView);
        		convertView.setTag(holder);
        	}else{
        		holder = (AccountViewHolder) convertView.getTag();
        	}
        	// An exception while binding is printed, and the row is returned as it stands, which
        	// is null if inflation itself failed.
        	UserInfo info = accounts.get(i);
        	holder.accountText.setText(info.account);
        	bindListeners(convertView, holder, info);
		}catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}

}
