/*
 * Shows a list of File objects, one row per file with a fixed icon, the file name and the
 * last-modified time. Inflated rows keep their child views in a FileHolder tag, so a recycled row
 * skips the findViewById lookups.
 */
package de.pelmelin.scanviewapp.content.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelmelin.scanviewapp.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileAdapter extends ArrayAdapter<File> {
	private final Activity context;
	private final List<File> datas;
	private final int resource;

	public FileAdapter(Activity context, int resource, List<File> datas) {
		super(context, resource, datas);
		this.context = context;
		this.resource = resource;
		this.datas = datas;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final FileHolder holder;
		// A new row is inflated and its children are looked up once; a recycled row reuses the
		// FileHolder in its tag.
		if(view == null){
			view = context.getLayoutInflater().inflate(this.resource, parent, false);
			holder = new FileHolder();
			holder.icon = view.findViewById(R.id.icon);
			holder.tvName = view.findViewById(R.id.tvName);
			holder.tvUpdateDate = view.findViewById(R.id.tvUpdateDate);
			view.setTag(holder);
		}else{
			holder = (FileHolder) view.getTag();
		}

		File data = datas.get(position);
		// Every row gets the same icon whatever the file type.
		holder.icon.setImageResource(R.mipmap.file_icon);
		holder.tvName.setText(data.getName());
		// File.lastModified returns 0 when the time cannot be read, for example when the file does
		// not exist, and the date text is then blanked.
		long updateDate = data.lastModified();
		if (updateDate > 0) {
			try {
				// With "yyy" the year prints in full, since SimpleDateFormat shortens the year
				// only for exactly two letters. The formatter is built on each call with the
				// device's default locale.
				String date = new SimpleDateFormat("dd.MM.yyy HH:mm:ss", Locale.getDefault()).format(new Date(updateDate));
				holder.tvUpdateDate.setText(date);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Clears any date left over from the file this recycled row showed before.
			holder.tvUpdateDate.setText("");
		}

		return view;
	}

	/**
	 * Cached child views of one row, stored as the row's tag.
	 */
	private static class FileHolder{
		ImageView icon;
		TextView tvName;
		TextView tvUpdateDate;
	}
}
