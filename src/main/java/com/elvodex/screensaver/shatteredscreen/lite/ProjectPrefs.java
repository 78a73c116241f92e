package com.elvodex.screensaver.shatteredscreen.lite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

/**
 * Activity for allowing the user to select a photo to display with the screensaver
 */
public class ProjectPrefs extends PreferenceActivity {

    Preference chooseBackground; //preference that pulls up the photo selector
    SharedPreferences.Editor mEditor; //editor for preferences
    private SharedPreferences mPreferences = null; //preferences file
    public String filePath;
    ButtonChooseDefaultPhoto mButtonDefaultPhoto;
    ButtonChoosePhoto mButtonPhoto;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        //don't use this activity if using lite version
        if(Prefs.isLite(this)) {
            startActivity(new Intent(this, SettingsActivity.class));
            finish();
        }

        //set title/add preferences
        setTitle(String.format(getString(R.string.project_specific_prefs_title), getString(R.string.project_name_only)));
        addPreferencesFromResource(R.xml.project_specific_preferences);

        //init preferences/editor
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mEditor = mPreferences.edit();

        //set the listener for the button that returns to the app without choosing a photo
        mButtonDefaultPhoto = (ButtonChooseDefaultPhoto) findPreference("choose_default_background");
        mButtonDefaultPhoto.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                //set the photo to default, commit, and finish this activity
                mEditor.putString("file_path", "blank");
                mEditor.commit();
                finish();
                // Returning false leaves the click unconsumed, so the preference's own click
                // handling still runs after this.
                return false;
            }
        });

        //set the listener for the button that calls the photo selector
        mButtonPhoto = (ButtonChoosePhoto) findPreference("choose_photo");
        mButtonPhoto.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                //start the photo selector
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("image/*");
                // onActivityResult does not check this request code. Every RESULT_OK reply is
                // handled as a photo pick.
                startActivityForResult(i, 1);
                return false;
            }
        });
    }

    /**
     * Stores the picked image's file path and its MediaStore orientation under file_path and
     * photo_orientation. Both keys are written in one commit, so they always describe the same
     * photo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //if there is a result (the user chose a photo...)
        if (resultCode == RESULT_OK) {
            //retrieve the filepath and other information from the photo chosen
            Uri selectedImage = data.getData();
            // DATA holds the image's file path and ORIENTATION its rotation in degrees. Both
            // values are looked up by column name below, not by position in this array.
            String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION};

            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);

            int orientation;

            // A cursor with no row, no path column or a null path is treated like no cursor.
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) != -1
                    && !cursor.isNull(cursor.getColumnIndex(filePathColumn[0]))) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                int orientationSavedColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                try {
                    filePath = cursor.getString(columnIndex);
                    orientation = orientationSavedColumnIndex == -1 ? 0 : cursor.getInt(orientationSavedColumnIndex);
                } finally {
                    cursor.close();
                }
                Log.i("BreakYourScreen", filePath);

                //Set the file path and orientation in the editor, commit
                mEditor.putString("file_path", filePath);
                // The rotation is kept beside the path so the image can be turned upright when it
                // is shown.
                mEditor.putInt("photo_orientation", orientation);
                mEditor.commit();

                //let somebody know everything worked out
                Log.e("debug", "successfully retrieved photo, filepath = " + filePath);
            }
            else {
                if (cursor != null) {
                    cursor.close();
                }
                Log.e("debug", "problem retrieving photo");
                Toast.makeText(this, "Problem retrieving photo", Toast.LENGTH_SHORT).show();

                //set the file back to default
                mEditor.putString("file_path", "blank");
                // The orientation is reset together with the path so a rotation from an earlier
                // photo never applies to the default.
                mEditor.putInt("photo_orientation", 0);
                mEditor.commit();
            }


        }


    }

}
