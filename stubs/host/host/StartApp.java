// The start command on the Robolectric host (the phone's stand-in), not part of the test run:
// the app starts as the manifest declares it (MergerApplication, then LauncherScreen), its screen
// is drawn in native graphics mode into target/launcher.png, and the texts shown are printed.
// Run: mvn -q test -Dtest=host.StartApp -Dsurefire.failIfNoSpecifiedTests=false
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravarel.audio.video.mixer.Activity.LauncherScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MediaInfoStub.install();
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        LauncherScreen launcher = Robolectric.buildActivity(LauncherScreen.class).setup().get();
        View screen = launcher.getWindow().getDecorView();
        // The window is measured and laid out at a fixed 1080 by 1920 pixels, whatever display
        // size Robolectric is set to.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(screen);
        System.out.println("Screen written to target/launcher.png");
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
