/*
 * Shows the image at the "imagePath" extra full screen and closes on a tap, with a toast telling
 * the user how. A null or empty path finishes at once.
 */
package fr.velsara.climats;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class FullscreenImageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_image);

        String imagePath = getIntent().getStringExtra("imagePath");
        if (imagePath != null && !"".equals(imagePath)) {

            ImageView img = (ImageView)findViewById(R.id.fullscreenImage);
            // The extra is parsed as a URI, so it must be a URI string.
            img.setImageURI(Uri.parse(imagePath));
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            Toast.makeText(this, R.string.fermer_image_fullscreen, Toast.LENGTH_SHORT).show();
        } else this.finish();
    }
}
