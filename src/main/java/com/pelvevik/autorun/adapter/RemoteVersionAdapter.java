/*
 * Lists firmware versions as collapsible rows: the header shows the version code, and an arrow
 * toggles a detail section with the feature text, the version code again and the date, next to a
 * button labelled degrade or update by the constructor flag. The expanded state is kept on each
 * FirmwareVersion, so it survives view recycling. An arrow click flips that flag, updates the
 * row's views at once and calls onFeatureToggled; an update click passes the clicked view and
 * version to onUpdateClicked. Both callbacks are skipped while no listener is set.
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
import com.pelvevik.autorun.model.FirmwareVersion;

import java.util.List;

/**
 * remote version
 */
public class RemoteVersionAdapter extends BaseAdapter
{
	private final static String tag=RemoteVersionAdapter.class.getSimpleName();

	private Context context;
	private List<FirmwareVersion> versions;
	/**
	 * Picks the button label, degrade or update, for every row alike.
	 */
	private boolean degrade=false;  // 降级版本

	/**
	 * Created on the first inflate in getView.
	 */
	private  LayoutInflater inflater=null;


	public RemoteVersionAdapter(Context context,List<FirmwareVersion> versions,boolean degrade)
	{
		this.context=context;
		this.versions=versions;
		this.degrade=degrade;
	}

	/**
	 * Set after construction through setListener; while null, clicks only toggle the row locally.
	 */
	private VersionActionListener listener=null;
	public void setListener(VersionActionListener listener)
	{
		this.listener=listener;
	}

	static class VersionHolder
	{
		TextView versionNameView;
		ImageView arrowView;
		View contentView;
		TextView featureView;
		TextView versionView;
		TextView dateView;
		TextView updateView;

		public VersionHolder(View view)
		{
			versionNameView=(TextView)view.findViewById(R.id.tvCurVersion);
			arrowView=(ImageView)view.findViewById(R.id.ivArrow);
			contentView=view.findViewById(R.id.llVersionContent);
			featureView=(TextView)view.findViewById(R.id.tvVersionFeature);
			versionView=(TextView)view.findViewById(R.id.tvVersion);
			dateView=(TextView)view.findViewById(R.id.tvDate);
			updateView=(TextView)view.findViewById(R.id.tvUpdate);
		}
	}


	private void bindView(View view,final VersionHolder holder,int position)
	{
		try
		{
			// Declared final so both click listeners capture the version this row shows.
			final FirmwareVersion version=versions.get(position);
			if(version!=null)
			{
				// 版本名称
				holder.versionNameView.setText(String.format(context.getString(R.string.system_version_code), version.versionCode));

				// 版本特点
				holder.featureView.setText(version.feature);
				// 升级信息，里面版本号跟上面一样
				holder.versionView.setText(String.format(context.getString(R.string.system_version_code2), version.versionCode));
				// 日期
				holder.dateView.setText(String.format(context.getString(R.string.system_version_date), version.date));
				// Restores the section and arrow from the model flag, since the recycled view may
				// show another version's state.
				if(version.expanded)
				{
					holder.contentView.setVisibility(View.VISIBLE);
					holder.arrowView.setImageResource(R.drawable.remote_system_version_up_arrow);
				}
				else
				{
					holder.contentView.setVisibility(View.GONE);
					holder.arrowView.setImageResource(R.drawable.remote_system_version_down_arrow);
				}

				if(degrade)
				{
					holder.updateView.setText(R.string.degrade);
				}
				else
				{
					holder.updateView.setText(R.string.update);
				}
				// Listeners are set again on each bind so a recycled row acts on its current
				// version, not the old one.
				holder.arrowView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						// The model is flipped first so a later rebind shows the same state.
						version.expanded=!(version.expanded);

						// Updates the views in place; no notifyDataSetChanged is called here.
						if(version.expanded)
						{
							holder.contentView.setVisibility(View.VISIBLE);
							holder.arrowView.setImageResource(R.drawable.remote_system_version_up_arrow);
						}
						else
						{
							holder.contentView.setVisibility(View.GONE);
							holder.arrowView.setImageResource(R.drawable.remote_system_version_down_arrow);
						}

						if(listener!=null)
						{
							listener.onFeatureToggled();
						}
					}
				});

				holder.updateView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(listener!=null)
						{
							// Passes the update view itself along with the version it belongs to.
							listener.onUpdateClicked(v, version);
						}
					}
				});
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}



	@Override
	public int getCount()
	{
		if(versions==null)
		{
			return 0;
		}
		return versions.size();
	}

	@Override
	public Object getItem(int pos)
	{
		// Does not guard against a null list, unlike getCount.
		return versions.get(pos);
	}

	@Override
	public long getItemId(int pos)
	{
		return pos;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		try
		{
			VersionHolder holder=null;
			// A recycled view with no holder tag is inflated again instead of cast.
			if(convertView==null||convertView.getTag()==null)
			{
				if(inflater==null)
				{
					inflater=LayoutInflater.from(context);
				}
				convertView=inflater.inflate(R.layout.list_item_remote_system_verion,parent,false);
				holder=new VersionHolder(convertView);
				convertView.setTag(holder);
			}
			else
			{
				holder=(VersionHolder)(convertView.getTag());
			}

			bindView(convertView, holder,position);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return convertView;
	}



	/**
	 * Callbacks for the arrow toggle and the update button of any row.
	 */
	public interface VersionActionListener
	{
		/**
		 * feature toggle
		 */
		void onFeatureToggled();

		/**
		 * click update
		 * @param view
		 * @param version
		 */
		void onUpdateClicked(View view, FirmwareVersion version);
	}



}
