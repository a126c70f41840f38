/*
 * Lets the user pick, take or rotate a profile avatar and keep it as "avatar.png" in app-private
 * storage, with "temp_avatar.png" holding a copy of the avatar as it was when the screen opened.
 * Gallery and camera results write avatar.png at once, while rotations only change the shown
 * bitmap until Save. Save re-encodes the shown bitmap when isPhotoChanged is set and then moves on
 * according to "SourceActivity". Back and Up instead restore avatar.png from the temp copy, or
 * delete it when there was none, and open AccountCreateActivity. scaleCenterCrop produces the
 * 250x250 crops shown and stored.
 */
package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.util.PrefUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AccountPhotoActivity extends SherlockFragmentActivity {
	/**
	 * Request codes that tell onActivityResult whether a result came from the gallery chooser or
	 * the camera.
	 */
	private static final int SELECT_USER_AVATAR = 0;
	private static final int TAKE_PHOTO_AVATAR = 1;
	
	/**
	 * Set by rotation, gallery and camera results; Save writes avatar.png only when it is true.
	 */
	private boolean isPhotoChanged = false;
	
	//======================================================================
	// UI
	//====================================================================== 
	private Activity activity;
	private Button imgBtnPhoto;
	private Button btnSearchPhoto;
	private Button btnSave;
	
	private ImageView imgPhoto;	
	private Button btnRotateLeft;
	private Button btnRotateRight;
	
	private TextView txtUserName;
	/**
	 * Value of the "SourceActivity" extra, which chooses where Save and Back go next.
	 */
	private String from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_photo);
		
		System.gc();
		
		activity = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);  

        imgBtnPhoto = (Button) findViewById(R.id.aAccountPhoto_imgTakePhoto);
        imgPhoto = (ImageView) findViewById(R.id.aAccountPhoto_imgPhoto);
        btnRotateLeft = (Button) findViewById(R.id.aAccountPhoto_imgPhotoRotateLeft);
        btnRotateRight = (Button) findViewById(R.id.aAccountPhoto_imgPhotoRotateRight);
        
        btnRotateRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the bitmap currently shown and rotates it 90 degrees clockwise into a new
				// bitmap. Width and height swap, so a 250x180 image becomes 180x250. Nothing is
				// written until Save.
				Bitmap  avatarBitmap = ((BitmapDrawable)imgPhoto.getDrawable()).getBitmap();
		    	
				int w = avatarBitmap.getWidth();
				int h = avatarBitmap.getHeight();
				Matrix mtx = new Matrix();
				mtx.postRotate(90);

				Bitmap outputScaledBitmap = Bitmap.createBitmap(avatarBitmap, 0, 0, w, h, mtx, true); 

				imgPhoto.setImageBitmap(outputScaledBitmap);
				
				isPhotoChanged = true;
			}
		});
        
        btnRotateLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bitmap  avatarBitmap = ((BitmapDrawable)imgPhoto.getDrawable()).getBitmap();
		    	
				int w = avatarBitmap.getWidth();
				int h = avatarBitmap.getHeight();
				Matrix mtx = new Matrix();
				// Same as the right rotation but counterclockwise.
				mtx.postRotate(-90);

				Bitmap outputScaledBitmap = Bitmap.createBitmap(avatarBitmap, 0, 0, w, h, mtx, true); 

				imgPhoto.setImageBitmap(outputScaledBitmap);
				
				isPhotoChanged = true;
			}
		});
		
        txtUserName = (TextView) findViewById(R.id.aAccountPhoto_lblUserName);
        
        String username = PrefUtils.getString(AccountPhotoActivity.this.activity, R.string.settings_profile_user_firstname_key, " ");
        username = username + " " + PrefUtils.getString(AccountPhotoActivity.this.activity, R.string.settings_profile_user_lastname_key, " ");
        txtUserName.setText(username);

		// Read once here; Save and backActivity both branch on it.
		from = getIntent().getExtras().getString("SourceActivity");		

		btnSave = (Button) findViewById(R.id.aAccountPhoto_btnCreateAccount);
		// The button keeps its create-account id but is relabelled with the save string.
		btnSave.setText(getResources().getString(R.string.various_save));

        //======================================================================
        // "Take a photo using the camera" button
        //====================================================================== 
        imgBtnPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    // Without an app that handles ACTION_IMAGE_CAPTURE, the tap does nothing instead
			    // of starting an unresolvable intent.
			    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			        startActivityForResult(takePictureIntent, TAKE_PHOTO_AVATAR);
			    }
			}
		});

		//======================================================================
		// "Choose a photo from the gallery" button			
		//====================================================================== 
		btnSearchPhoto = (Button) findViewById(R.id.aAccountPhoto_imgSearchPhoto);
		btnSearchPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	Intent intent = new Intent();
            	intent.setType("image/*");
            	intent.setAction(Intent.ACTION_GET_CONTENT);
            	// The chosen image comes back to onActivityResult with SELECT_USER_AVATAR.
            	startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_USER_AVATAR);
            }
		});

		//======================================================================
		// Read the avatar (if it exists) and show it
		//====================================================================== 
		File file = getFileStreamPath("avatar.png");
		// When an avatar already exists, it is shown and then re-encoded from the view's drawable
		// into temp_avatar.png as the restore point for backActivity. The backup is a PNG of the
		// displayed bitmap, not a byte copy of the file.
		if (file.exists()) {
  	        Bitmap bitmapToScale = BitmapFactory.decodeFile(file.getAbsolutePath());
  	        
  	        if (bitmapToScale == null)
  	        	imgPhoto.setImageResource(R.drawable.profile_empty);
  	        else
  	        	imgPhoto.setImageBitmap(bitmapToScale);
  	        
        	FileOutputStream out = null;
    
	        try {
	            out = openFileOutput("temp_avatar.png", MODE_PRIVATE);
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        }
        
	        BitmapDrawable drawable = (BitmapDrawable) imgPhoto.getDrawable();
	        Bitmap inputBitmap = drawable.getBitmap();
	        // PNG is lossless, so the quality argument 100 has no effect on the output.
	        inputBitmap.compress(Bitmap.CompressFormat.PNG, 100, out); // Save the avatar image
	        closeImageFile(out);
		}

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shown bitmap, including any rotation, replaces avatar.png only when
				// something changed.
				if (isPhotoChanged) {
		        	FileOutputStream out = null;
		    
			        try {
			            out = openFileOutput("avatar.png", MODE_PRIVATE);
			        } catch (FileNotFoundException e) {
			            e.printStackTrace();
			        }
			        BitmapDrawable drawable = (BitmapDrawable) imgPhoto.getDrawable();
			        Bitmap inputBitmap = drawable.getBitmap();
			        inputBitmap.compress(Bitmap.CompressFormat.PNG, 100, out); // Save the avatar image
			        closeImageFile(out);

			        // Records in preferences that the avatar was changed.
			        PrefUtils.setBoolean(AccountPhotoActivity.this.activity, R.string.settings_profile_avatar_changed_key, true);
				}
		        
		        // "Main" returns to MainActivity. "Splash" and "SplashBack" go on to
		        // AccountDataActivity with "Splash", so that screen's Back and Up return here. Any
		        // other value saves but stays on this screen.
		        if (from.equals("Main")) {
			        Intent intent = new Intent(AccountPhotoActivity.this.activity, MainActivity.class);
			        AccountPhotoActivity.this.activity.startActivity(intent);
			        AccountPhotoActivity.this.activity.finish();
		        }
		        else if (from.equals("Splash") || from.equals("SplashBack")) {
			        Intent intent = new Intent(AccountPhotoActivity.this.activity, AccountDataActivity.class);
					intent.putExtra("SourceActivity", "Splash");
			        AccountPhotoActivity.this.activity.startActivity(intent);
			        AccountPhotoActivity.this.activity.finish();
		        }
				}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored and leave isPhotoChanged as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_USER_AVATAR){          
                //======================================================================
                // If a photo has been selected from the gallery, we will perform according actions
                //====================================================================== 

                Uri avatarUri = data.getData();
                // The gallery image is decoded twice: once inside saveAvatarIcon to write the
                // scaled avatar.png, and once here for display.
                saveAvatarIcon(avatarUri);

                Bitmap bmAvatar = null;
                try {
        			bmAvatar = MediaStore.Images.Media.getBitmap(this.getContentResolver(), avatarUri);
        		} catch (FileNotFoundException e) {
        			e.printStackTrace();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        		
                if (bmAvatar != null) {
                    imgPhoto.setImageBitmap(scaleCenterCrop(bmAvatar, 250 ,250)); // Show the avatar image
                }
				// Set even when decoding for display returned null.
				isPhotoChanged = true;
            }
            if (requestCode == TAKE_PHOTO_AVATAR){
                //======================================================================
                // If a photo has been taken from the camera, we will perform according actions
                //====================================================================== 

				  Bitmap photo = (Bitmap) data.getExtras().get("data"); 
				  // The camera app returns its bitmap in the "data" extra. The view gets a 250x250
				  // crop, but avatar.png below receives the photo uncropped until Save re-encodes
				  // the shown image.
				  imgPhoto.setImageBitmap(scaleCenterCrop(photo, 250 ,250)); // Show the avatar image
				  
	        	FileOutputStream out = null;
	    
		        try {
		            out = openFileOutput("avatar.png", MODE_PRIVATE);
		        } catch (FileNotFoundException e) {
		            e.printStackTrace();
		        }
		        
		        photo.compress(Bitmap.CompressFormat.PNG, 100, out); // Save the avatar image
		        closeImageFile(out);
				isPhotoChanged = true;
            }            
        }
	}
	
	/**
     * Copy the image to internal location
     */
    private void saveAvatarIcon(Uri avatarUri){
    	// Any decode failure is caught, shown as a toast, and leaves avatar.png untouched.
    	FileOutputStream out = null;

    	Bitmap bmAvatar = null;
    	try {
			bmAvatar = MediaStore.Images.Media.getBitmap(this.getContentResolver(), avatarUri);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
    	
    	if (bmAvatar == null){
    		Toast.makeText(this, "Set avatar FAILED", Toast.LENGTH_SHORT).show();
    	} else{
    		//======================================================================
    		// Scale the bitmap to 250X250 before saving it
    		//====================================================================== 
    		Bitmap bmAvatarScaled = scaleCenterCrop(bmAvatar, 250 ,250);
    		
	        try {
	            out = openFileOutput("avatar.png", MODE_PRIVATE);
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (Exception e){
               e.printStackTrace();
	        }
	        
	        bmAvatarScaled.compress(Bitmap.CompressFormat.PNG, 100, out);
	        closeImageFile(out);
   	        }
    }
	
    /**
     * The parameter order is height then width. The source is scaled by the larger of the two
     * ratios so it covers the target, then centred so the overflow is cut equally on both sides.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger 
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        // Example: a 500x1000 source into 250x250 gives xScale 0.5 and yScale 0.25, so scale 0.5
        // and a scaled size of 250x500.
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        // Continuing the example, left is 0 and top is (250-500)/2 = -125, so the middle 250 rows
        // are kept.
        float top = (newHeight - scaledHeight) / 2;

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The translation is applied after the scale, so left and top are in destination pixels.
        matrix.postTranslate(left, top);
        
        canvas.drawBitmap(source, matrix, null);
        
        return dest;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.empty, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, in practice Home/Up, acts as Back.
		backActivity();		
		return true;
  }    
	
	@Override
	public void onBackPressed() {
		backActivity();
	}
	
	private void backActivity() {
		   	// This file exists when onCreate found an avatar to back up.
		   	File file = getFileStreamPath("temp_avatar.png");
	        
	        if (file.exists()) {
	        	Bitmap originalBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
	        	FileOutputStream out = null;
	    
		        try {
		            out = openFileOutput("avatar.png", MODE_PRIVATE);
		        } catch (FileNotFoundException e) {
		            e.printStackTrace();
		        }
		        
		        // Undoes any gallery or camera write made on this screen by restoring the
		        // backed-up image.
		        originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out); // Save the original avatar
		        closeImageFile(out);
	        } else {
	        	// There was no avatar before this screen: a photo taken or picked here goes too.
	        	deleteFile("avatar.png");
	        }
	        
	        Intent intent = new Intent(AccountPhotoActivity.this.activity, AccountCreateActivity.class);
	        // Splash-flow sources are passed on as "SplashBack", which this screen's Save also
	        // accepts; any other source is passed on unchanged.
	        if (!from.equals("Splash") && !from.equals("SplashBack"))
	        	intent.putExtra("SourceActivity", from);
	        else
	        	intent.putExtra("SourceActivity", "SplashBack");
	        AccountPhotoActivity.this.activity.startActivity(intent);
	        AccountPhotoActivity.this.activity.finish();
	}

	/**
	 * Closes an image file written by compress; a failure to close is only logged.
	 */
	private static void closeImageFile(FileOutputStream out) {
		// A null stream, left when openFileOutput failed, is skipped.
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
