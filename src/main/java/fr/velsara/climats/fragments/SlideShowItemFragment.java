/*
 * Builds its page in code, with no layout file. The file name from the arguments becomes a Uri
 * through StorageUtils, is shown scaled to fit the view, and is passed on under the extra
 * "imagePath" when the page is tapped. The key is the same coming in and going out, but the values
 * differ: a bare file name arrives and a full Uri string leaves.
 */
package fr.velsara.climats.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fr.velsara.climats.FullscreenImageActivity;
import fr.velsara.climats.utils.StorageUtils;

/**
 * One page of the fullscreen slideshow: the image whose file name (in the files directory) is
 * given by the "imagePath" argument. A tap opens the image alone in FullscreenImageActivity.
 */
public class SlideShowItemFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments holding "imagePath" must be set before the view is created; getArguments() is
		// used without a null check.
		final Uri imageUri = StorageUtils.getFileUri(getActivity(), getArguments().getString("imagePath"));

		ImageView imageView = new ImageView(getActivity());
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageURI(imageUri);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), FullscreenImageActivity.class);
				intent.putExtra("imagePath", imageUri.toString());
				startActivity(intent);
			}
		});
		return imageView;
	}
}
