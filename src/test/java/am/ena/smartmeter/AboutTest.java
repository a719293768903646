package am.ena.smartmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The about screen. */
public class AboutTest extends AppTestBase {

    private static Object bitmap(AboutActivity about, int id) {
        return ((BitmapDrawable) ((ImageView) about.findViewById(id)).getDrawable()).getBitmap();
    }

    private static String text(AboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsTextsLogosLinksAndLicences() {
        startLoggedOut();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                new Intent(app, AboutActivity.class)).setup().get();
        idle();
        assertTrue(text(about, R.id.aboutText2).endsWith("00-00-02"));
        assertEquals("Տարբերակ - 2.3.3", text(about, R.id.aboutText3));
        assertNotNull(MyApp.getDiamondBitmap());
        assertSame(MyApp.getDiamondBitmap(), bitmap(about, R.id.imageLogo));
        assertSame(MyApp.getWebIconBitmap(), bitmap(about, R.id.imageView));

        about.findViewById(R.id.textDeveloper).performClick();
        assertEquals("http://www.developer.example", nextStarted(about).getDataString());
        about.findViewById(R.id.textView).performClick();
        Intent site = nextStarted(about);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.utility.example", site.getDataString());

        Toolbar toolbar = about.findViewById(R.id.toolbarApp);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.licenses, 0));
        Dialog licences = ShadowDialog.getLatestDialog();
        assertTrue(licences.isShowing());
        assertTrue(((TextView) licences.findViewById(android.R.id.message)).getText().toString()
                .contains("ZXing Android Embedded"));
    }
}
