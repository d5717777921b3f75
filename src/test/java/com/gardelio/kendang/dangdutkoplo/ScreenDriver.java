package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test helper for the playlist screens. It starts a screen from its launcher entry and plays the
 * system's part: it binds the screen to one AudioService, hands the started services their intents
 * (one playlist manager instance, which works through them in turn, as on a device) and gives
 * Robolectric's MediaPlayer 30 s of media for every data source that a test gives no length.
 */
class ScreenDriver<A extends AndromoActivity> {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service;
    final ActivityController<A> controller;
    /** Every intent handed on to a service, in order. */
    final List<Intent> started = new ArrayList<>();
    A activity;
    private final Class<? extends Service> managerClass;
    private Service manager;
    private int startId;

    ScreenDriver(Class<A> screen, Class<? extends Service> managerClass) {
        this.managerClass = managerClass;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .setComponent(new ComponentName(app, screen));
        controller = Robolectric.buildActivity(screen, launch).setup();
        activity = controller.get();
    }

    void recreate() {
        activity = controller.recreate().get();
    }

    /** Delivers the started services' intents until done() holds or the next one is stopAt. */
    void pump(String stopAt, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Intent intent;
            while ((intent = shadowOf(app).peekNextStartedService()) != null && !intent.getAction().equals(stopAt)) {
                deliverNext();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (intent != null) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    void pump(BooleanSupplier done) throws InterruptedException {
        pump(null, done);
    }

    /** Runs the main looper and delivers the started services' intents until neither has more to do. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).peekNextStartedService() != null) {
            deliverNext();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Hands the next started service its intent. */
    void deliverNext() {
        Intent intent = shadowOf(app).getNextStartedService();
        started.add(intent);
        if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
            service.onStartCommand(intent, 0, ++startId);
        } else {
            if (manager == null) {
                manager = Robolectric.buildService(managerClass).create().get();
            }
            manager.onStartCommand(intent, 0, ++startId);
        }
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    int rows() {
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        return adapter != null ? adapter.getItemCount() : 0;
    }

    /** The row at position, scrolled into view as a user would. */
    View row(int position) {
        for (int i = 0; i < 50 && list().findViewHolderForAdapterPosition(position) == null; i++) {
            list().scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** The text of view id in every row, top to bottom. */
    List<String> rowTexts(int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows(); i++) {
            texts.add(((TextView) row(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    void playRow(int position, String title) throws InterruptedException {
        row(position).performClick();
        pump(() -> service.isPlaying() && title.equals(text(R.id.track_title)));
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    Toolbar toolbar() {
        return toolbar(activity.getWindow().getDecorView());
    }

    Menu menu() {
        return toolbar().getMenu();
    }

    /** The options menu as the screen prepares it now. */
    Menu preparedMenu() {
        activity.invalidateOptionsMenu();
        idle();
        return menu();
    }

    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks an options-menu item, also one in a submenu. */
    void select(int itemId) {
        menu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String playerPref(String key) {
        return app.getSharedPreferences("com.gardelio.kendang.dangdutkoplo.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /** Long-presses a row and picks the entry at index in the context menu that opens. */
    void contextMenu(int position, int index) {
        assertTrue(row(position).performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, 0);
    }

    android.support.v7.app.AlertDialog infoDialog() throws InterruptedException {
        pump(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }
}
