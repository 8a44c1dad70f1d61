/*
 * Backs a list of log groups, one row per group name, and keeps for each group the ids and titles
 * of its ballistic logs. mValues orders the rows and is the same list passed to ArrayAdapter. The
 * two hashtables are keyed by group name and hold parallel lists, where index i of the ids matches
 * index i of the titles. addItem and removeItem keep these three structures in step but do not
 * call notifyDataSetChanged, so callers refresh the view themselves. Row clicks are forwarded to
 * an optional listener with the row position.
 */
package si.telvanor.ballistic.sqllite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.Hashtable;

import si.telvanor.ballistic.lite.R;

/****
 * Adapter za prikaz skupin logov
 */
public class LogListArrayAdapter extends ArrayAdapter<String> {
	
	   private final Context mContext; 
	   
	   // Nizi za polnitev views
	   private final ArrayList<String> mValues;  
	   /**
	    * Index-aligned with mBallisticTitles for the same key. Every name in mValues has an entry
	    * in both tables.
	    */
	   private final Hashtable<String, ArrayList<Integer>> mBallisticIds;  
	   private final Hashtable<String, ArrayList<CharSequence>> mBallisticTitles;  
	   
       private OnCbListItemClickedListener mOnCbListItemClicked = null;

	   public LogListArrayAdapter(Context context, ArrayList<String> values, 
			   Hashtable<String, ArrayList<Integer>> ids,
			   Hashtable<String, ArrayList<CharSequence>> titles) {
	     super(context, R.layout.view_loglist, values);
	     
	     mContext = context;
	     mValues = values;
	     mBallisticIds = ids;
	     mBallisticTitles = titles;
	            
	   }
	   
	   public void setOnCbListItemClickedListener(OnCbListItemClickedListener listener){
		   mOnCbListItemClicked = listener;
	   }
	   
	   @Override
	   public View getView(final int pos, View convertView, ViewGroup parent) {
		   View rowView = convertView;
		   LayoutInflater inflater = (LayoutInflater) mContext
		           .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		   
		   // A recycled row keeps its old click listener, so a new listener is set on every bind.
		   // That way it captures the current pos, not the position the row was first built for.
		   if (convertView == null) {
		      rowView = inflater.inflate(R.layout.view_loglist, parent, false);
		   } 
		   
		   CheckedTextView textView = (CheckedTextView) rowView.findViewById(R.id.group_title);
		   textView.setText(mValues.get(pos));
		   
		   final View rowView1 = rowView;
		   textView.setOnClickListener(new View.OnClickListener() {
	
		      @Override
		      public void onClick(View v) {
		          // Clicks are ignored until a listener has been set.
		          if (mOnCbListItemClicked != null)
		        	  mOnCbListItemClicked.onCbListItemClicked(pos, rowView1);
		      }
		   });
		   
		   return rowView1;
	   }
	   
	   public interface OnCbListItemClickedListener {
		   public void onCbListItemClicked(int pos, View view);
	   }
	   
	   @Override
	   public String getItem(int position)
	   {
		   return mValues.get(position);
	   }
	   
	   public ArrayList<Integer> getBallisticLogIds(int position)
	   {
		   return mBallisticIds.get(getItem(position));
	   }
	   
	   public ArrayList<CharSequence> getBallisticTitles(int position)
	   {
		   return mBallisticTitles.get(getItem(position));
	   }
	   
	   /**
	    * Creates empty id and title lists the first time a group appears. A duplicate id is
	    * ignored, so calling addItem("A", 5, "x") twice leaves one entry for 5 in group "A".
	    */
	   public void addItem(String group, Integer id, CharSequence title) 
	   {
		   if (!mValues.contains(group))
		   {
			   mValues.add(group);
			   mBallisticIds.put(group, new ArrayList<Integer>());
			   mBallisticTitles.put(group, new ArrayList<CharSequence>());
		   }
		   
		   if (!mBallisticIds.get(group).contains(id))
		   {
			   mBallisticIds.get(group).add(id);
			   mBallisticTitles.get(group).add(title);
		   }
	   }
	   
	   public boolean removeItem(String group, Integer id) 
	   {
		   boolean ret = false;
		   
		   // The group must exist and contain id, because the index is used as is. The index is an
		   // int, so remove(int) drops by position from both lists and keeps ids and titles
		   // aligned.
		   int index = mBallisticIds.get(group).indexOf(id);
           mBallisticIds.get(group).remove(index);
           mBallisticTitles.get(group).remove(index);
           // Returns true only when this removal emptied the group and the group row was dropped.
           if (mBallisticIds.get(group).size() == 0)
           {
        	   // Last object in group
        	   mBallisticIds.remove(group);
        	   mBallisticTitles.remove(group);
	           mValues.remove(group);
	           ret = true;
           }
           
           return ret;
	   }
	  
}
