/*
 * Renders one voucher from a file the way the app would and records the result for a person to
 * look at; it asserts nothing. It reads the file, starts MainActivity with it as the "order"
 * extra, walks the shown view tree printing the named views, then draws the decor view into a
 * bitmap and writes it out.
 */
package app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: shows the voucher JSON file named by -Dorder in MainActivity under Robolectric, prints
 * what the screen shows and saves it as target/voucher.png. The screen is tall, so that
 * most vouchers fit on it whole. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1000dp")
public class ShowVoucher {

    @Test
    public void show() throws Exception {
        // Without -Dorder the property is null and Paths.get throws before any activity starts.
        String order = new String(Files.readAllBytes(Paths.get(System.getProperty("order"))), StandardCharsets.UTF_8);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("order", order);
        // setup() takes the activity through create, start, resume and visible, so the views are
        // laid out and have sizes to draw at.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        View screen = activity.getWindow().getDecorView();
        print(screen);

        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target directory must already exist, or the stream fails to open.
        try (OutputStream out = new FileOutputStream("target/voucher.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the screen as target/voucher.png");
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        // Only ids in the app's own resource package, whose top byte is 0x7f, get a name; views
        // with no id or a framework id print nothing but their children are still walked.
        String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (name != null && name.endsWith("_action_container")) {
            System.out.println(name + ": shown");
        } else if (name != null && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(name + ": " + ((TextView) view).getText());
        } else if (name != null && view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println(name + ": [picture]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
