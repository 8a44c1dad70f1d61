/*
 * Feeds an expandable list where each group title has a list of BallisticLog children. mGroups and
 * mChildren are parallel: the child list at index i belongs to the title at index i. addChild
 * grows both lists. removeChild and removeGroupIfEmpty shrink them and refresh the view. Ids are
 * plain positions, and hasStableIds returns false to match.
 */
package si.telvanor.ballistic.sqllite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import si.telvanor.ballistic.lite.R;

/*
 * Class to support Expandable listview adapter
 */
public class LogListViewAdapter extends BaseExpandableListAdapter {
 
	 private ArrayList<String> mGroups;
	 private ArrayList<ArrayList<BallisticLog>> mChildren;
	 private LayoutInflater mInflater;
	 
	  public LogListViewAdapter(Context context, ArrayList<String> sesLogTitles,
			  ArrayList<ArrayList<BallisticLog>> sesLogs) {
		  mGroups = sesLogTitles;
		  mChildren = sesLogs;
		  mInflater = (LayoutInflater) context
				  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  }
	  
	  /**
	   * Adds at most one child list per call, so mGroups and mChildren must start with the same
	   * length. For groups ["A"] with one child list, addChild(log, "B") makes groups ["A", "B"]
	   * at index 1; the child list count of 1 is below 2, so a new list is added. This method does
	   * not call notifyDataSetChanged.
	   */
	  public void addChild(BallisticLog ballisticLog, String groupLabel) {
		  if (!mGroups.contains(groupLabel))
			  mGroups.add(groupLabel);
		  
		  int groupPosition = mGroups.indexOf(groupLabel);
		  if (mChildren.size() < groupPosition+1)
		  {
		      mChildren.add(new ArrayList<BallisticLog>());
		  }
		  
          mChildren.get(groupPosition).add(ballisticLog);
	  }
	  
	  /**
	   * Removing a child does not drop its group. Call removeGroupIfEmpty afterwards to remove a
	   * group left without children.
	   */
	  public void removeChild(int groupPosition, int childPosition) {
		  mChildren.get(groupPosition).remove(childPosition);
		  notifyDataSetChanged();
	  }
	  
	  public void removeGroupIfEmpty(int groupPosition) {
		  if (mChildren.get(groupPosition).isEmpty())
		  {
			  // The same index is removed from both lists so the titles stay aligned with their
			  // children.
			  mChildren.remove(groupPosition);
			  mGroups.remove(groupPosition);
		      notifyDataSetChanged();
		  }
	  }
	 
	  @Override
	  public BallisticLog getChild(int groupPosition, int childPosition) 
	  {
		  return mChildren.get(groupPosition).get(childPosition);
	  }
	 
	  @Override
	  public long getChildId(int groupPosition, int childPosition) 
	  {
	  	   // Ids are positions, so they shift after removals. That is why hasStableIds returns
	  	   // false.
	  	   return childPosition;
	  }
	 
	  @Override
	  public View getChildView(int groupPosition, int childPosition,
		boolean isLastChild, View convertView, ViewGroup parent) 
	  {  
		  BallisticLog ballisticLog = getChild(groupPosition, childPosition);
	                
        if (convertView == null) {
            // Inflated without a parent, so layout params from the row XML's root are not applied.
            convertView = mInflater.inflate(R.layout.expandable_listview_childrow, null);
        }
         
        TextView textView = (TextView) convertView.findViewById(R.id.kestrel_status);
        textView.setText(ballisticLog.getName());
         
        return convertView;
	  }
	 
	  @Override
	  public int getChildrenCount(int groupPosition) 
	  {
	    return mChildren.get(groupPosition).size();
	  }
	 
	  @Override
	  public Object getGroup(int groupPosition) 
	  {
	    return mGroups.get(groupPosition);
	  }
	 
	  @Override
	  public int getGroupCount() 
	  {
	    return mGroups.size();
	  }
	 
	  @Override
	  public long getGroupId(int groupPosition) 
	  {
	    return groupPosition;
	  }
	 
	  @Override
	  public View getGroupView(int groupPosition, boolean isExpanded,
		View convertView, ViewGroup parent) 
	  {
	    String groupTitle = (String) getGroup(groupPosition);
	           
	    if (convertView == null) {
	        convertView = mInflater.inflate(R.layout.expandable_listview_grouprow, null);
	    }
	    TextView textView = (TextView) convertView.findViewById(R.id.kestrel_status);
	    textView.setText(groupTitle);
	    
	    return convertView;
	  }
	 
	  @Override
	  public boolean hasStableIds() 
	  {
	    return false;
	  }
	 
	  @Override
	  public boolean isChildSelectable(int groupPosition, int childPosition) 
	  {
	    return true;
	  } 
}
