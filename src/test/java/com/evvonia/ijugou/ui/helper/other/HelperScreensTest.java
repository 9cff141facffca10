/*
 * Opens each helper picker of the profile and settings screens on its own under Robolectric,
 * drives it with a tap, and checks the result code and extras it finishes with. The gender,
 * birthday and language pickers are read straight from their shadow's result after the tap. The
 * message dialog is checked for calling a cancel listener that was set before it was shown. The
 * photo picker is answered with a gallery pick whose image comes from the shadow content resolver,
 * and is polled until it finishes with a square avatar.
 */
package com.evvonia.ijugou.ui.helper.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.LinearLayout;

import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.util.LanguageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** What each picker hands back to ProfileActivity / SettingActivity (their onActivityResult). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelperScreensTest {

    /**
     * Builds the activity with the given intent (null gives it none) and runs setup, which takes
     * it through create, start and resume and makes it visible, so findViewById and taps work on
     * the returned instance.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void genderPickerReturnsMale() {
        Activity picker = open(SelectGenderActivity.class, null);
        AppHost.tap(picker.findViewById(R.id.tvMale));
        assertTrue(picker.isFinishing());
        // The result code must be 5 and gender true for male; getBooleanExtra falls back to false,
        // so a missing extra fails the check instead of passing.
        assertEquals(5, shadowOf(picker).getResultCode());
        assertTrue(shadowOf(picker).getResultIntent().getBooleanExtra("gender", false));
    }

    @Test
    public void birthdayPickerStartsFromTheOldOneAndReturnsAZeroBasedMonth() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectBirthdayActivity.class);
        // The old birthday goes in as a year-month-day string, and confirming at once must hand
        // back that same date.
        intent.putExtra("oldBirthday", "1990-03-15");
        Activity picker = open(SelectBirthdayActivity.class, intent);
        AppHost.tap(picker.findViewById(R.id.tvConfirm));
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(4, shadow.getResultCode());
        assertEquals(1990, shadow.getResultIntent().getIntExtra("newBirthdayYear", 0));
        // March comes back as 2 because the month is zero-based, as in java.util.Calendar, while
        // the year and day come back as written.
        assertEquals(2, shadow.getResultIntent().getIntExtra("newBirthdayMonth", 0));
        assertEquals(15, shadow.getResultIntent().getIntExtra("newBirthdayDay", 0));
    }

    @Test
    public void languagePickerReturnsTheIndexOfTheTappedLanguage() {
        // init must run before the dialog opens, because the dialog's rows are checked against
        // LanguageHelper's count.
        LanguageHelper.getInstance().init(RuntimeEnvironment.getApplication()); // as the splash does
        Activity dialog = open(ChangeLanguageDialog.class, null);
        LinearLayout languages = (LinearLayout) dialog.findViewById(R.id.llLanguages);
        assertEquals(LanguageHelper.getInstance().getCount(), languages.getChildCount());
        AppHost.tap(languages.getChildAt(2));
        assertEquals(3, shadowOf(dialog).getResultCode());
        // Tapping the third row (index 2) must return language 2 with result code 3; the -1
        // default makes a missing extra fail rather than pass as index 0.
        assertEquals(2, shadowOf(dialog).getResultIntent().getIntExtra("language", -1));
    }

    @Test
    public void aMessageDialogTakesItsCancelListenerBeforeItFirstShows() {
        // A bare Activity is enough as the dialog's host context.
        MessageDialog dialog = new MessageDialog(open(Activity.class, null));
        final boolean[] cancelled = new boolean[1];
        // The one-element array lets the lambda record the click, since a captured local must be
        // effectively final.
        dialog.setOnCancelClickListener(v -> cancelled[0] = true);
        dialog.show(true, "Update", "A new version is out");
        dialog.findViewById(R.id.btnCancel).performClick();
        assertTrue(cancelled[0]);
    }

    @Test
    public void galleryPhotoComesBackAsASquareAvatar() throws Exception {
        // A 1000 by 600 photo is not square, so an avatar of AVATAR_SIZE on both sides shows the
        // picker turned it into a square.
        Bitmap photo = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver serves the PNG bytes for this content URI; the supplier
        // makes a fresh stream on each open, so more than one read works.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));

        final Activity picker = open(SelectPhotoActivity.class, null);
        AppHost.tap(picker.findViewById(R.id.tvGallery));
        // The gallery tap must start an ACTION_PICK activity for result; its intent is kept so the
        // answer can be matched to that request.
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // receiveResult hands the pick back as the gallery would, with RESULT_OK and the photo's
        // URI as data.
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        // The picker does not finish within the call above, so the test polls isFinishing instead
        // of checking at once.
        AppHost.waitUntil(picker::isFinishing);
        assertEquals(6, shadowOf(picker).getResultCode());
        Bitmap avatar = shadowOf(picker).getResultIntent().getParcelableExtra("data");
        assertEquals(Setting.AVATAR_SIZE, avatar.getWidth());
        assertEquals(Setting.AVATAR_SIZE, avatar.getHeight());
    }
}
