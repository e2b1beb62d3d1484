package gmin.app.reservations.servant.free;

import android.content.Context;
import android.widget.CheckBox;

/**
 * Helper class representing checkbox choice containing recipient id 
 * record in addition to the standard checkbox functions
 *
 *
 */
class RecipientCheckBox extends CheckBox {
	/**
	 * Set only in the constructor and never changed, so the box keeps one recipient for its life.
	 */
	private long recipientId;

	/**
	 * @param context
	 */
	public RecipientCheckBox(Context context, long recipId) {
		super(context);
		recipientId = recipId;
	}


	public long getRecipientId() {
		return recipientId;
	}

	/** The recipient id as text (RowSelectionUtils passes it on as an id list). */
	public String getValue() {
		return String.valueOf(recipientId);
	}

}
