package com.mivorio.dev102374.app327326;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The README's start command, run on its own: {@code mvn -q test -Dtest=LauncherExample}. Its name
 * doesn't end in Test, so the plain test run leaves it out. It starts the stub server, launches
 * the activity the manifest's MAIN/LAUNCHER resolves to and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {
    @ClassRule
    public static final TestRule SERVER = ScreenHarness.server();
    @Rule
    public final ScreenHarness harness = new ScreenHarness();

    @Test
    public void start() {
        Activity screen = harness.launch();
        harness.idleFor(Duration.ofSeconds(2));
        StringBuilder shown = new StringBuilder("\n== " + (screen instanceof AppCompatActivity
                ? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle()) + " ==\n");
        print(screen.getWindow().getDecorView(), shown);
        System.out.println(shown.append('\n').toString().replaceAll("[ |]+\n", "\n"));
    }

    /** Rows one a line, buttons in brackets, other texts as they are; hidden views are skipped. */
    private static void print(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            out.append('\n');
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                print(list.getChildAt(i), row);
                out.append("  row ").append(i + 1).append(": ").append(row.toString().replaceAll("[ |]+$", "")).append('\n');
            }
        } else if (view instanceof ImageButton) {
            out.append('[').append(view.getContentDescription()).append("] ");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
