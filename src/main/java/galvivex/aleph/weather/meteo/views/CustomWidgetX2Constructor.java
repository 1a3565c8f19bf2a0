/*
 * Lets the user build an ordered list of widget content blocks, one spinner per slot, and returns
 * it as a string of element ordinals. onCreate takes the current string from the "content" extra
 * and presets a cancelled result, then onResume calls loadBlocks, which parses it into BlockSlot
 * objects shown through BlockAdapter. The slots share availableBlocks, the labels no slot has
 * taken, so each change through select or the context menu updates that list and refreshes every
 * slot's options.
 */
package galvivex.aleph.weather.meteo.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

import galvivex.aleph.weather.R;

public class CustomWidgetX2Constructor extends Activity {
	/**
	 * Encoded selection as semicolon separated ordinals; read from the starting intent and rebuilt
	 * by the apply button.
	 */
	private String content = "";	
	// the selected content blocks
	private ArrayList<BlockSlot> blocks = null;
	/**
	 * First label of the display array; used for empty slots and never removed from
	 * availableBlocks, so any number of slots can show it.
	 */
	private String defaultBlock;
	// the content blocks still free to choose (avoids duplicates)
	private ArrayList<String> availableBlocks = null;	
	private BlockAdapter adapter = null;

	private class BlockAdapter extends ArrayAdapter<BlockSlot>{
		private Activity activity;
		
		public BlockAdapter(Activity activity, int elem, ArrayList<BlockSlot> textViews) { 
			super(activity, elem, textViews);
			this.activity=activity;
		}           		
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			if(convertView == null){
			convertView = activity.getLayoutInflater().inflate(R.layout.custom_widget_x2_elem, null);
			}
			Spinner sp=(Spinner) convertView.findViewById(R.id.custom_widget_x2_elem);
			// The position is kept as a string tag so the context menu can tell which slot was
			// long-pressed.
			convertView.setTag(Integer.toString(position));
			registerForContextMenu(convertView); 
			sp.setAdapter(blocks.get(position).getAdapter());
			sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					
				public void onItemSelected(AdapterView<?> parent, View view, int selected_position, long id) {	
					// The slot index is parsed from the tag string of the view the callback
					// reports.
					blocks.get(Integer.parseInt((String) parent.getTag())).select(selected_position);
				}

				public void onNothingSelected(AdapterView<?> parent) {
					blocks.get(Integer.parseInt((String) parent.getTag())).select(0);
				}
				
			});
			sp.setSelection(getItem(position).getSelected());
			return convertView;				
		}
	}
	
	// refreshes the spinners of all blocks
	private void refreshBlocks() {	
		for(int i=0; i < blocks.size(); i++)
			blocks.get(i).refresh();
		
	}	
	
	/**
	 * Linear search; a key that is not found gives 0, which maps to the default block.
	 */
	private int indexOfValue(String key, String[] values) {
		for(int i=0; i<values.length; i++)
			if(values[i].equals(key))
				return i;
		return 0;
	}
	
	private void loadBlocks() {
		
		ViewGroup vg = (ViewGroup) findViewById(R.id.cwc2c_ll_main);
			if(vg != null)
				vg.setBackgroundColor(Color.WHITE);
		
		ListView lv=(ListView) findViewById(R.id.cwx2c_lv_list);			
		String[] ConstBlocksListArray = getApplicationContext().getResources().getStringArray(R.array.ConstBlocksListArray);
		String[] ConstBlocksListValues = getApplicationContext().getResources().getStringArray(R.array.ConstBlocksListValues);
		
		defaultBlock = ConstBlocksListArray[0];		
		
		availableBlocks = new ArrayList<String>();			
		// at first every block is available
		for(int i=0; i< ConstBlocksListArray.length; i++)
			availableBlocks.add(ConstBlocksListArray[i]);
		
		// build the slots from the previous content, at least four of them
		blocks = new ArrayList<BlockSlot>(0);
		ArrayList<WidgetConfigCustomX2.WidgetElement> oldValues = WidgetConfigCustomX2.parseElements(content);
		
		// Stored names are looked up in the values array and the label at the same index is used,
		// so the two resource arrays must stay parallel. With two stored elements the loop still
		// makes four slots, the last two holding the default block; with six it makes six.
		if(oldValues != null)
			for(int i=0; i < (oldValues.size() < 4 ? 4 : oldValues.size()); i++) {										
				
				if( i >= oldValues.size() )
					blocks.add(new BlockSlot(this, defaultBlock));
				else 				
					blocks.add(new BlockSlot(this, ConstBlocksListArray[indexOfValue(oldValues.get(i).name(), ConstBlocksListValues)]));				
			}
		else	
			for(int i=0; i < 4; i++) 
				blocks.add(new BlockSlot(this, defaultBlock));
			
		
		adapter = new BlockAdapter(this,	
				R.layout.custom_widget_x2_elem, blocks);
						
		lv.setAdapter(adapter);
						
		// Needed once all slots exist, because each constructor saw availableBlocks before later
		// slots removed their values.
		refreshBlocks();
							
		final Button btnb=(Button) findViewById(R.id.cwc2c_b_apply);

		// Apply stays disabled when the incoming content is empty.
		btnb.setEnabled( content.length() != 0 ? true : false);
		btnb.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View v) {

		String[] ConstBlocksListValues = getApplicationContext().getResources().getStringArray(R.array.ConstBlocksListValues);
		String[] ConstBlocksListArray = getApplicationContext().getResources().getStringArray(R.array.ConstBlocksListArray);
				
		content = "";
						
		// Each selected label is matched in the display array and written as the ordinal of the
		// enum constant named at that index in the values array, giving text such as 2;0;5;.
		for(int i=0; i < blocks.size(); i++){
			for(int j=0; j < ConstBlocksListArray.length; j++) {
				if(blocks.get(i).getAdapter().getItem(blocks.get(i).getSelected()).equals(ConstBlocksListArray[j])) {
					content += WidgetConfigCustomX2.WidgetElement.valueOf(ConstBlocksListValues[j]).ordinal()
							+ ";";
				
					break;
				}
			}
		}
		Intent returnIntent = new Intent();
		returnIntent.putExtra("content", content);			
		setResult(RESULT_OK,returnIntent);
		CustomWidgetX2Constructor.this.finish();

		}
		});
		
	}

	/**
	 * One spinner slot: its chosen label (value), that label's index in its own options
	 * (selected), and the adapter listing the options.
	 */
	private class BlockSlot{
		Context context;
		private ArrayList<String> options;
		private int selected = 0;
		private String value;
		private ArrayAdapter<String> adapter;
		
		BlockSlot(Context context, String value){
			
			options = new ArrayList<String>();
			
			for(int i=0; i < availableBlocks.size(); i++)
				if( options.indexOf(availableBlocks.get(i)) == -1 )
					options.add(availableBlocks.get(i));

			// selected is -1 when value is no longer in availableBlocks, for example a label taken
			// by an earlier slot; refresh then appends it.
			selected = options.indexOf(value);

			this.value = value;

			if(!value.equals(defaultBlock))
				availableBlocks.remove(value);
							
			this.context = context;			
			adapter = new ArrayAdapter<String>(this.context, R.layout.spinner_item_light, this.options);
			adapter.setDropDownViewResource(R.layout.spinner_item_light);
			
		}

		/**
		 * Rebuilds the options from availableBlocks, inserting this slot's value at index selected
		 * so the spinner position stays valid: with availableBlocks [D, A, B], value C and
		 * selected 1, the adapter becomes [D, C, A, B]. When value is the default, later default
		 * entries are skipped so it shows once; if selected lies past the list, value is appended
		 * and selected moves to it, or to 0 for the default.
		 */
		public void refresh() {
			if(availableBlocks.indexOf(value) != -1 && !value.equals(defaultBlock))
				availableBlocks.remove(value);			
						
			adapter.clear();
			boolean added = false, skipNext = false;
			for(int i=0; i < availableBlocks.size(); i++) {
				if(i == selected) {				
					adapter.add(value);
					added = true;
					if(value.equals(defaultBlock))
						skipNext = true;
				}				
				if(skipNext == false  || !availableBlocks.get(i).equals(defaultBlock))
				adapter.add(availableBlocks.get(i));
				
			}

			if(added == false) {
				if(!value.equals(defaultBlock)) {
					adapter.add(value);
					selected = adapter.getCount() - 1;
				}
				else selected = 0;
			}


			adapter.notifyDataSetChanged();
		}

		/**
		 * The previous label goes back to availableBlocks, the new one is taken out unless it is
		 * the default, and all slots refresh so no two offer the same non-default label;
		 * reselecting the current index or -1 does nothing.
		 */
		public void select(int position) {
							
			if(this.selected != position && position != -1) {
				// we add the old value of this BlockSlot only if not included
				boolean added = false;
				if(selected <= adapter.getCount() && 
						!availableBlocks.contains(adapter.getItem(selected))) {					
					availableBlocks.add(adapter.getItem(selected));
					Log.e("X2WidgetConstructor", "added=" + adapter.getItem(selected));
					added = true;
				}
				
				// we remove the new value only if != defaultBlock (because it's always added)
				if(position != -1 && selected <= adapter.getCount()) {
					selected = position;
					value = adapter.getItem(position);
					if(!adapter.getItem(position).equals(defaultBlock)) {										
						availableBlocks.remove(adapter.getItem(position));
						added = true;
					}
				}				
				if(added)
					refreshBlocks();
			}			
						
		}
		
		public ArrayAdapter<String> getAdapter() {
			return adapter;
		}
		
		public int getSelected() {
			return selected;
		}		
	}		
		
	
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		
			ThemeHelper.applyTheme(this, "X2WidgetConstructor", false, true, true);

			super.onCreate(savedInstanceState); 			
			 		            			 
			Bundle extras = getIntent().getExtras();   
			 
			 // Without extras the activity finishes; otherwise the cancelled result stands unless
			 // apply replaces it.
			 if(extras !=null)      {   
				 content = extras.getString("content");
				 // set default return (error/cancel) value
				 setResult(RESULT_CANCELED,new Intent()); 
			 }
			 else
				 finish();			 			     
			setContentView(R.layout.custom_widget_x2_constructor);    			
			
			setTitleColor(0xFF7683B2);	
			setTitle(R.string.title_activity_widget_constructor);
		 }
     
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.text_Select_action));
		
		// The row tag holds the slot index and is passed on as the menu group id.
		int tag = Integer.parseInt((String) v.getTag()); 							
										
		// Adding is allowed below four slots, or below sixteen on API level 14 and above.
		if(blocks.size() < 4 || (blocks.size() < 16 && Build.VERSION.SDK_INT >= 14))
			menu.add(tag, 1, 0, R.string.text_add_empty_content_block);							
		
		if(blocks.size() > 1)
			menu.add(tag, 2, 0, R.string.text_remove_content_block);					
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {      	    	
			case 1:				
				// The new default slot goes right after the long-pressed one.
				blocks.add(item.getGroupId() + 1, new BlockSlot(this, defaultBlock));				
				break;
			case 2:
				// the group id holds the position of the block
				String bs = blocks.get(item.getGroupId()).getAdapter().getItem((blocks.get(item.getGroupId()).getSelected()));
				if(!availableBlocks.contains(bs))
					availableBlocks.add(bs);	
				blocks.remove(item.getGroupId());
				refreshBlocks();
				break;
			default:
				return super.onContextItemSelected(item);  
		}
		
		// Rebinding the rows renumbers their position tags after an insert or removal.
		adapter.notifyDataSetChanged();
        return true;

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Every resume rebuilds all slots and availableBlocks from content.
		loadBlocks();
	}	
	
	
}
