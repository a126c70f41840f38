package ch.bribedex.sphcycling.content;

/**
 * Container for static ids identifying the different field types supported in the cursor. 
 */
public class ContentTypeIds {
	/**
	 * These ids are stored in the COLUMN_TYPES arrays, so each must stay distinct and unchanged.
	 */
	public final static byte BOOLEAN_TYPE_ID = 0; 
	public final static byte LONG_TYPE_ID = 1;
	public final static byte INT_TYPE_ID = 2;
	public final static byte FLOAT_TYPE_ID = 3;
	public final static byte DOUBLE_TYPE_ID = 4;
	public final static byte STRING_TYPE_ID = 5;
	public final static byte BLOB_TYPE_ID = 6;
	
	/**
	 * A private constructor, so no instance can be made; only the constants are used.
	 */
	private ContentTypeIds() {
		
	}
}
