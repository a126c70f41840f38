package ch.bribedex.sphcycling.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.bribedex.sphcycling.R;

/**
 * Shows a downloaded map preview (the "Big" image of a session or path) enlarged.
 */
public class PreviewDialog extends DialogFragment {

	private static final String ARG_FILE_PATH = "FilePath";

	/**
	 * Used by the framework when it recreates the dialog; the path is kept in the arguments.
	 */
	public PreviewDialog() {
	}

	public PreviewDialog(String filePath) {
		Bundle args = new Bundle();
		args.putString(ARG_FILE_PATH, filePath);
		setArguments(args);
	}

	@Override
	@SuppressLint("InflateParams")
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_preview, null);
		ImageView imgPreview = (ImageView) layout.findViewById(R.id.dPreview_imgPreview);
		TextView lblNoPreview = (TextView) layout.findViewById(R.id.dPreview_lblNoPreview);

		// A preview not downloaded yet (or unreadable) gives a null bitmap: the text says so.
		Bitmap preview = BitmapFactory.decodeFile(getArguments().getString(ARG_FILE_PATH));
		if (preview != null) {
			imgPreview.setImageBitmap(preview);
			lblNoPreview.setVisibility(View.GONE);
		} else {
			imgPreview.setVisibility(View.GONE);
			lblNoPreview.setVisibility(View.VISIBLE);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);
		builder.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}
}
