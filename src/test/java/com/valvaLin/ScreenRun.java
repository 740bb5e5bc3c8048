/*
 * Runs the screen named by the screen system property, defaulting to Audio594058, and prints its
 * title and each row's title and description. It loads the screen class and the service named
 * after it with _PlaylistManager. The harness's manager intents go to that service's
 * onHandleIntent, which is looked up by name and called through reflection.
 */
package com.valvaLin;

import android.app.Service;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * Starts a screen from its launcher entry in Robolectric, the app's host here, and prints what it
 * shows: mvn -B test -Dtest=ScreenRun -Dscreen=Audio594058 (or Audio593691, Audio594059, Audio594062).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRun {
    @Test
    public void run() throws Exception {
        String screen = "com.valvaLin." + System.getProperty("screen", "Audio594058");
        Class<? extends Service> managerClass = Class.forName(screen + "_PlaylistManager").asSubclass(Service.class);
        Service manager = Robolectric.buildService(managerClass).create().get();
        Method handle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        // Allows the call even when onHandleIntent is not public.
        handle.setAccessible(true);
        ScreenHarness<?> host = new ScreenHarness<>(Class.forName(screen).asSubclass(AndromoActivity.class), intent -> {
            try {
                handle.invoke(manager, intent);
            } catch (ReflectiveOperationException e) {
                // Wraps the checked reflection failure so it can leave the lambda. An exception
                // thrown inside onHandleIntent also arrives here, as an InvocationTargetException.
                throw new IllegalStateException(e);
            }
        });
        System.out.println("Screen: " + host.activity.getTitle());
        AudioListAdapter rows = (AudioListAdapter) ((RecyclerView) host.activity.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++)
            System.out.println("  " + (i + 1) + ". " + rows.getItem(i).title + " - " + rows.getItem(i).description);
        host.close();
    }
}
