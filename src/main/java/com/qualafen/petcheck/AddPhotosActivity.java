/*
 * Stores up to three camera photos against one walk and shows them. The walk is read from the
 * database by the id of the walk in the intent. Each photo the camera app returns goes into the
 * first empty slot of local_dog_photo_1..3. The walk is then saved again and the slots are
 * redrawn. The target file lives in a field, so it survives the activity being recreated while the
 * camera app is open.
 */
package com.qualafen.petcheck;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.qualafen.petcheck.model.Walk;

import java.io.File;

/**
 * Takes up to three photos of the walk with the camera app. Their paths are kept on the walk as
 * local_dog_photo_1..3, which EndWalkService uploads.
 */
public class AddPhotosActivity extends BaseActivity {

    private static final int REQUEST_PHOTO = 1;
    private static final String PHOTO_FILE = "photo_file";
    private Walk mWalk;
    /**
     * The file the camera app is asked to write. onActivityResult records its path, so it must
     * still be set when the result arrives, even after the activity has been recreated.
     */
    private File mPhotoFile;
    private ImageView[] mPhotoViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_photos);
        // Reading the walk back by walk_id picks up photo paths saved earlier, which the walk
        // carried in the intent may not have.
        mWalk = dbWrapper.getWalk(((Walk) getIntent().getSerializableExtra(SubmitWalkActivity.WALK)).walk_id);
        if (savedInstanceState != null) {
            mPhotoFile = (File) savedInstanceState.getSerializable(PHOTO_FILE);
        }
        mPhotoViews = new ImageView[] {(ImageView) findViewById(R.id.photo_1),
                (ImageView) findViewById(R.id.photo_2), (ImageView) findViewById(R.id.photo_3)};

        findViewById(R.id.take_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Slots with no path keep whatever image the layout gives them.
        showPhotos();
    }

    private String[] getPhotos() {
        return new String[] {mWalk.local_dog_photo_1, mWalk.local_dog_photo_2, mWalk.local_dog_photo_3};
    }

    private void showPhotos() {
        String[] photos = getPhotos();
        for (int i = 0; i < photos.length; i++) {
            if (photos[i] != null) {
                mPhotoViews[i].setImageURI(Uri.fromFile(new File(photos[i])));
            }
        }
    }

    private void takePhoto() {
        // Slots fill in order 1, 2, 3, so a filled third slot means all three are taken.
        if (getPhotos()[mPhotoViews.length - 1] != null) {
            Toast.makeText(this, "Only three photos can be added", Toast.LENGTH_SHORT).show();
            return;
        }
        // A name such as walk_12_1700000000000.jpg: the millisecond time keeps each photo of the
        // same walk in its own file.
        mPhotoFile = new File(getExternalFilesDir(null), "walk_" + mWalk.walk_id + "_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
        startActivityForResult(intent, REQUEST_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
            // The first empty slot takes the new path. The final else can only reach slot 3 empty,
            // because takePhoto refuses a full third slot.
            if (mWalk.local_dog_photo_1 == null) {
                mWalk.local_dog_photo_1 = mPhotoFile.getPath();
            } else if (mWalk.local_dog_photo_2 == null) {
                mWalk.local_dog_photo_2 = mPhotoFile.getPath();
            } else {
                mWalk.local_dog_photo_3 = mPhotoFile.getPath();
            }
            // Saves the path at once, so it persists even if the screen is left without pressing
            // done.
            dbWrapper.insertWalk(mWalk);
            showPhotos();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before super so that the file lands in the saved state.
        outState.putSerializable(PHOTO_FILE, mPhotoFile);
        super.onSaveInstanceState(outState);
    }
}
