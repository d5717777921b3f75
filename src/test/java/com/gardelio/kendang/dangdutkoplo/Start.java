/*
 * Finds the package's launcher activities, picks one, and runs it through the Robolectric
 * lifecycle while playing the system's part for services. A bind to AudioService is answered with
 * the binder of an instance created in advance. Started services are taken from the shadow
 * application's queue and given onStartCommand. Service instances are kept by class name, so a
 * service that is both bound and started is one object. After the screen settles, its rows,
 * now-playing text, seek bar and controls are printed, and its decor view is drawn into a bitmap.
 */
package com.gardelio.kendang.dangdutkoplo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: Robolectric is its host. It starts the launcher entry named by -Dscreen (default
 * the first) as the launcher does, plays the system's part for the services the screen starts or
 * binds, prints what the screen shows and writes target/SCREEN.png. Not a test:
 * {@code mvn -q test -Dtest=Start -Dscreen=Audio159603}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class name, shared by the binding and by every start.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Raised before each onStartCommand so every start gets a distinct id, starting at 1.
     */
    private int startId;

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launch, 0);
        // Without the property, wanted is "" and the first launcher entry stays chosen.
        String wanted = System.getProperty("screen", "");
        ResolveInfo entry = entries.get(0);
        for (ResolveInfo e : entries) {
            System.out.println("launcher entry: " + e.activityInfo.name);
            // The match is on "." + name, so -Dscreen=Audio159603 matches
            // "...dangdutkoplo.Audio159603" but not "...XAudio159603". If several entries match,
            // the last one wins.
            if (!wanted.isEmpty() && e.activityInfo.name.endsWith("." + wanted)) {
                entry = e;
            }
        }
        // An explicit class name makes the MAIN/LAUNCHER intent target only the chosen activity
        // when the screen reads it.
        launch.setClassName(app, entry.activityInfo.name).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // AudioService is bound by the screen; the system creates it for the binding.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class.getName()).onBind(new Intent(app, AudioService.class)));

        // The same lifecycle order that a real launch takes. visible() attaches the window whose
        // decor view is measured and drawn at the end.
        Activity screen = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch)
                .create().start().postCreate(null).resume().visible().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        long quietSince = System.currentTimeMillis();
        // Polls every 50 ms for at most 20 s, and quietSince moves forward whenever a service was
        // started.
        for (long end = quietSince + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (runServices()) {
                quietSince = System.currentTimeMillis();
            } else if (list.getChildCount() > 0 && System.currentTimeMillis() - quietSince > 1000) {
                break;
            }
        }

        System.out.println("screen: " + entry.activityInfo.name);
        System.out.println("title: " + screen.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A visible row_state marks the row that is current.
            System.out.println("row " + i + ": " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description)
                    + (row.findViewById(R.id.row_state).getVisibility() == View.VISIBLE ? " | current" : ""));
        }
        System.out.println("now playing: " + text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current)
                + " / " + text(screen, R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        System.out.println("seek bar: " + seekBar.getProgress() + " of " + seekBar.getMax());
        String[] names = {"play", "pause", "prev", "next", "indicator_shuffle", "indicator_repeat"};
        int[] ids = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        for (int i = 0; i < ids.length; i++) {
            View control = screen.findViewById(ids[i]);
            // Each control is reported as shown or hidden, and ", disabled" is added only when it
            // is disabled.
            System.out.println("control " + names[i] + ": " + (control.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + (control.isEnabled() ? "" : ", disabled"));
        }

        View decor = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the picture matches the configured
        // qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Named after the activity's simple class name, under target/.
        File png = new File("target", screen.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getPath());
    }

    /**
     * Builds and creates a service on first use, then returns that same instance for every later
     * request.
     */
    private Service service(String name) throws Exception {
        Service service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            services.put(name, service);
        }
        return service;
    }

    /** Runs the main looper and starts each service the app asked for; true if there was one. */
    private boolean runServices() throws Exception {
        // Idling first lets the work the screen has posted run, and that work may queue service
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        boolean any = false;
        // Drains every queued start. any becomes true after the first one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            // Idles after each start so work the service posts runs, which can queue further
            // starts that this same loop picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return any;
    }

    private static String text(View parent, int id) {
        View view = parent.findViewById(id);
        // Missing, non-text or hidden views give "", so hidden fields print as empty.
        return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }
}
