package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchTextAct extends Activity 
{

	//indexes
	private int currentMatch;
	ArrayList<Integer> matchOffsets = new ArrayList<Integer>();	//offsets of matches in text
	ArrayList<Integer> matchLines = new ArrayList<Integer>();	//line indexes of matches in text view
	private boolean searchPending;
	private int matchIndex;
	private String text; //Text to search in
	
	Activity activity = this;
	
	private void highlightMatches()
	{

		//Assign the text to table cell
		Spannable wordtoSpan = new SpannableString(text) ;
		//For searching for text
		String pattern = ((EditText)findViewById(R.id.pattern_etv)).getText().toString().trim();
		int color = UiHelper.getColorFromAttr(activity, R.attr.textGreenColor);
		
		if(pattern.trim().length()<2) { 
			((TextView)findViewById(R.id.main_text_tv)).setText( text);
			matchOffsets.clear();
			matchLines.clear();
			currentMatch = -1;
			((TextView)findViewById(R.id.match_cnt_tv)).setText("0");
			return; 
		} 
		
		//Search for pattern in text and perform highlighting
		int matchesCount = 0;
		int offset = 0; 
		matchOffsets.clear();
		
		while ( offset < text.length()  )
	  	{
			int location = text.toLowerCase().indexOf(pattern.toLowerCase(), offset);
			
			if ( location >= 0 )
			{
				matchOffsets.add(matchesCount, new Integer(location));
			  	
			  	wordtoSpan.setSpan(new ForegroundColorSpan( color), location, location + pattern.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			  	offset = location+1;
			  	matchesCount++;
			}
			else
				offset = text.length();
	  	}
		
		//set text to TextView after finishing the span (highlighting)
		((TextView)findViewById(R.id.main_text_tv)).setText(wordtoSpan);
		//Find out the line position
		Layout layout = ((TextView)findViewById(R.id.main_text_tv)).getLayout();
		String text = ((TextView)findViewById(R.id.main_text_tv)).getText().toString(); 
		
		int index = 0;
		int startIndex = 0;
		offset = 0;
		matchLines.clear();
		while ( index < ((TextView)findViewById(R.id.main_text_tv)).getLineCount() )
		{
			int endIndex = layout.getLineEnd(index);
			if ( text.substring(startIndex, endIndex).toLowerCase().indexOf(pattern.toLowerCase(), 0)>=0)
			{
				matchLines.add(offset, index);
				offset++;
			}
			index++;
			startIndex= endIndex;
		}

		//reset the current match and show the number of matching lines
		currentMatch = -1;
		if (matchOffsets != null)
			((TextView)findViewById(R.id.match_cnt_tv)).setText("" + matchLines.size());
		moveToMatch(R.id.ico_arrow_down);
	}
	
	//Move from one match to the next
	//btn_id: id of the pressed up or down arrow
	private void moveToMatch(int btn_id) 
	{
		if (matchLines == null) return;
		if ( matchLines.size() == 0) return;
		
		if ( currentMatch ==-1)
			currentMatch = 0;
		else if( btn_id == R.id.ico_arrow_up )
		{
    		if (currentMatch>0)
    			currentMatch--;
    	}
    	else if (btn_id == R.id.ico_arrow_down )
    	{
    		if (currentMatch<matchLines.size()-1)
    			currentMatch++;                		
    	}
    	
    	if ( currentMatch ==-1)
    		return;
    	
    	int frH = ((TextView)findViewById(R.id.main_text_tv)).getLayout().getLineTop(matchLines.get(currentMatch).intValue());
	
		((ScrollView)findViewById(R.id.center_layout)).scrollTo(0, frH);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		//Apply user theme
        UiHelper.applyThemeFromPrefs(activity);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.search_text_act);
        
        searchPending = false;
        matchIndex = 0;
        //Current match number
        currentMatch = -1;
        
        //Set title 
        ((TextView)findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_search));
        //Search in the view below
        
        text = getIntent().getStringExtra("tx");
        ((TextView)findViewById(R.id.main_text_tv)).setText(text);
        
        ((TextView)findViewById(R.id.match_cnt_tv)).setText("0");
		//Trap text change event into the text input control
		((EditText)findViewById(R.id.pattern_etv)).addTextChangedListener(new TextWatcher(){
      	   	@Override
      	   	public void afterTextChanged(Editable sequence) {  		
      	   		//Do the search         	   	
      	   		highlightMatches();      	    		    		       	  
      	   	}
      	   
      	   	@Override
      	   	public void beforeTextChanged(CharSequence sequence, int startTextChangedPosition, int lengthTextBefore, int lengthTextAfter){}
      	   
      	   	@Override
      	   	public void onTextChanged(CharSequence sequence, int startTextChangedPosition, int lengthTextBefore, int lengthTextChanged){}
        });

		//move to the previous match
		((ImageView)findViewById(R.id.ico_arrow_up)).setOnClickListener(new  View.OnClickListener() {
			@Override
			public void onClick (View v){
				moveToMatch(v.getId());
			}
		});

		//move to the next match
		((ImageView)findViewById(R.id.ico_arrow_down)).setOnClickListener(new  View.OnClickListener() {
			@Override
			public void onClick (View v){
				moveToMatch(v.getId());
			}
		});

		//Set button actions listeners
		((ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }

    @Override
	protected void onStart(){
    	super.onStart();
    	highlightMatches();
	}
	
   @Override
	protected void onResume() {
    	super.onResume();
   }

   @Override
   protected void onDestroy() {
   	super.onDestroy();
   }
}
