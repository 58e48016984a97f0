package spm.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import clear.my.doubts.R;

import java.util.ArrayList;

import spm.models.Download;

public class DownloadsAdapter extends ArrayAdapter<Download> {
Context mContext;
   public DownloadsAdapter(Context context, ArrayList<Download> users) {
      super(context, 0, users);
      this.mContext=context;
   }
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      // Get the data item for this position
	   Download user = getItem(position);    
      // Check if an existing view is being reused, otherwise inflate the view
      if (convertView == null) {
         convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_download, parent, false);
      }
      // Lookup view for data population
      TextView tvName = (TextView) convertView.findViewById(R.id.txt);
      TextView tvext = (TextView) convertView.findViewById(R.id.thum);
      // Populate the data into the template view using the data object
      tvName.setText(user.getFile_name());
      tvext.setText(user.getExtension());
      GradientDrawable shape =  new GradientDrawable();
      shape.setShape(GradientDrawable.OVAL);
      shape.setSize(mContext.getResources().getDimensionPixelSize(R.dimen.thumb_bg_size), mContext.getResources().getDimensionPixelSize(R.dimen.thumb_bg_size));
      shape.setColor(Color.parseColor(user.getThumb_color()));
      
      tvext.setBackgroundDrawable(shape);
      // Return the completed view to render on screen
      return convertView;
  }
}
