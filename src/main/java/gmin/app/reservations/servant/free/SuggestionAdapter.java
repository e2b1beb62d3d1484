/*
 * Adapts a fixed list of strings for an auto-complete field and narrows it by case-insensitive
 * substring match. The constructor copies the items into allItems, the source for every filter
 * pass, and into filteredItems, the rows shown. performFiltering builds a new match list,
 * publishResults swaps it in, and the overridden notifyDataSetChanged copies its size into count,
 * which getCount reports. No rows show until the first filter pass publishes. When a suggestion is
 * picked, convertResultToString stamps the matching contactMap entry.
 */
package gmin.app.reservations.servant.free;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A custom ArrayAdapter for suggestions in the auto-suggest TextView.
 */
public class SuggestionAdapter extends ArrayAdapter implements Filterable{
	
	private ArrayList<String> filteredItems;
	private ArrayList<String> allItems;
	TaggedMap<Long, String> contactMap;
	/**
	 * Row count reported to the list; it starts at 0 and changes only in notifyDataSetChanged.
	 */
	private int count = 0;
	
    @SuppressWarnings("unchecked")
	public SuggestionAdapter(Context context, int textViewResourceId,
            String[] items,TaggedMap<Long, String> m) {
        super(context, R.layout.cu_sugestion_list_item, items);
        contactMap = m;
        filteredItems = new ArrayList<String>();
        allItems = new ArrayList<String>();

        for (int i=0; i<items.length; i++){
            filteredItems.add(items[i]);
            allItems.add(items[i]);
        }
    }
	
    public String getItemAt(int position){
        
        // count can lag behind filteredItems between a filter pass and the next refresh,
        // so out-of-range positions give an empty string instead of throwing.
        if(filteredItems.isEmpty() || position >= filteredItems.size()){
            return "";
        }
        else{
            return filteredItems.get(position);
        }
    }
    
    
    @Override
    public int getCount() {    	
        return count;
    }
    
    
    @Override
    public Filter getFilter(){
        
        return new Filter(){

			@Override
    		public String convertResultToString(Object resultValue) {			
			    // Scans contactMap for the first entry whose trimmed value equals the trimmed
			    // chosen text and calls setTimestamp with its key; with no match, nothing is
			    // stamped.
			    for(Long id : contactMap.keySet()){
			        if(contactMap.get(id).trim().equals(resultValue.toString().trim())){ 
			            contactMap.setTimestamp(id);
			            break;
			        }
			    }
				return (String) resultValue;	
			}
            @Override
            protected void publishResults(CharSequence constraint,
                    Filter.FilterResults results) {
                // An empty match list still resets count to 0 through notifyDataSetChanged before
                // the invalidation below.
                if(results != null && results.values != null){
                    filteredItems = (ArrayList<String>) results.values;
                    if(filteredItems.size() == 0){
                        notifyDataSetChanged();
                    }
                }
                // A null constraint leaves results empty, so filteredItems and count stay as they
                // were and the list is only invalidated.
                if(results != null && results.count > 0){
                    notifyDataSetChanged();
                }
                else{
                    notifyDataSetInvalidated();
                }
            }
            
            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults results = new Filter.FilterResults();
                if(constraint != null){
                    // Runs off the UI thread, so it works on copies; the clone of filteredItems is
                    // cleared at once and serves only as a fresh result list.
                    ArrayList<String> allItemsTemp = (ArrayList<String>) allItems.clone();
                    ArrayList<String> filterResultsData = 
                                    (ArrayList<String>) filteredItems.clone();
                    
                    filterResultsData.clear();
                    String constr = constraint.toString().toLowerCase();
                    
                    String constraintRegex = constr.isEmpty()? ".*" : ".*"+ (constraint.toString().toLowerCase())+".*";  
                    for(int i=0; i<allItemsTemp.size(); i++){
                        // Example: typing "ANN" keeps "Joanna" because both sides are lower-cased;
                        // an empty constraint matches every item.
                        if(allItemsTemp.get(i).toLowerCase().contains(constraint.toString().toLowerCase())){
                            filterResultsData.add(allItemsTemp.get(i));
                        }
                    }
                    results.values = filterResultsData;
                    results.count = filterResultsData.size();
                    

                }
                return results;
            }
            
        };
    }
    
    
    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }
    

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = getItemAt(position);
        
        // Reuses the recycled row view when one is given and inflates only when there is none.
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).
                                inflate(R.layout.cu_sugestion_list_item, parent, false);
        }
        TextView nameTV = (TextView) convertView.findViewById(R.id.cu_name_tv);
        if(nameTV != null){
            nameTV.setText(item);
        }
        return convertView;
    }
    
    
    @Override
    public void notifyDataSetChanged() {
        // Count is synced before the base notification so the list reads the new size when it
        // redraws.
        count = filteredItems.size();
        super.notifyDataSetChanged();
    }
}
