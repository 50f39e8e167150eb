/*
 * Lists child user folders from a list of maps, reusing row views through a ViewHolder kept in
 * each row's tag. The icon and caption listeners are attached only when a row is first inflated.
 * Each bind tags the caption with the folder ID and the arrow icon with the whole folder map, so
 * the shared listeners can tell which folder was tapped.
 */
package de.pelmelin.scanviewapp.content.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelmelin.scanviewapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChildUserFolderAdapter extends BaseAdapter {
  private final Context context;
  private List<Map<String, Object>> content;
  private View.OnClickListener iconClickListener;
  private View.OnClickListener infoClickListener;

  public ChildUserFolderAdapter(Context context) {
    this.context = context;
  }

  public void setContent(List<Map<String, Object>> content) {
    // Null becomes an empty list; the given list is kept rather than copied, and the list is
    // redrawn.
    this.content =  content == null ? new ArrayList<Map<String, Object>>() : content;
    notifyDataSetChanged();
  }

  /**
   * Takes effect only for rows inflated after the call, since reused rows keep the listener they
   * were given.
   */
  public void setIconClickListener(View.OnClickListener listener) {
    iconClickListener = listener;
  }

  public void setInfoClickListener(View.OnClickListener listener) {
    infoClickListener = listener;
  }

  @Override
  public int getCount() {
    return content == null ? 0 : content.size();
  }

  @Override
  public Object getItem(int position) {
    return (content == null || position >= content.size()) ? null : content.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Folder IDs are decimal strings parsed to long; a position past the end gives -1.
    return position >= content.size() ? -1 : Long.parseLong((String) content.get(position).get("ID"));
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.child_user_folder_row, parent, false);
      ImageView arrowIcon = convertView.findViewById(R.id.arrow_icon);
      arrowIcon.setOnClickListener(iconClickListener);
      holder = new ViewHolder();
      TextView textView = convertView.findViewById(R.id.user_folders_head_line);
      textView.setOnClickListener(infoClickListener);
      holder.caption = textView;
      holder.arrowIcon = arrowIcon;
      convertView.setTag(holder);
    }
    else {
      holder = (ViewHolder) convertView.getTag();
    }
    Map<String, Object> userFolder = (Map<String, Object>) getItem(position);
    holder.caption.setText((String) userFolder.get("Name"));
    holder.caption.setTag(userFolder.get("ID"));

    holder.arrowIcon.setTag(userFolder);

    return convertView;
  }

  private static class ViewHolder {
    TextView caption;
    ImageView arrowIcon;
  }
}
