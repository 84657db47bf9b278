/*
 * Runs MainActivity and the widget under Robolectric with native graphics, so drawing produces
 * real pixels. start() resumes the activity, walks its decor view and the widget's inflated view
 * through print, then renders the decor view into a bitmap. That bitmap is written as a PNG.
 */
package apps.tm.openvpnlibsapp;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (the README's start command), not a test: Robolectric plays Android's part. It
 * launches MainActivity, places the widget, prints what both show and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start, resume and first layout, so the decor
        // view has the width and height the bitmap below is sized from.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen:");
        print(screen, "  ");
        AppWidgetManager widgets = AppWidgetManager.getInstance(activity);
        // Robolectric inflates the given layout for a new widget id under VPNStartWidget;
        // getViewFor returns that inflated view.
        int widget = shadowOf(widgets).createWidget(VPNStartWidget.class, R.layout.vpnstart_widget);
        System.out.println("Widget:");
        print(shadowOf(widgets).getViewFor(widget), "  ");

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws FileNotFoundException when the target directory does not exist,
        // so start fails here after both views were already printed.
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /**
     * Prints every visible TextView, including subclasses such as buttons and edit fields, depth
     * first. The return comes before the recursion, so an invisible or gone group hides its whole
     * subtree. The indent is passed on unchanged, so the output is flat.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
