/*
 * Checks that MultiTouchFrameLayout gives each finger of a multi-touch gesture to the child under
 * it, with coordinates local to that child, and that hit-testing follows a child moved by
 * translation. The children are plain views whose touch listeners record the action, x and y, and
 * host.touch injects pointers at window positions offset by the layout's place in the window.
 */
package com.telvatra.virtualtouch.ui.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import com.lorbeto.fufuhub.host.HostTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MultiTouchFrameLayoutTest extends HostTest {

    @Test
    public void twoFingersOnTwoChildrenEachGiveTheirChildItsOwnGesture() {
        step("start android.app.Activity");
        MultiTouchFrameLayout layout = new MultiTouchFrameLayout(host.top());
        List<String> heard = new ArrayList<>();
        String[] names = {"A", "B"};
        for (int i = 0; i < 2; i++) {
            View key = new View(host.top());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, 100);
            // Child A spans x 50 to 150 and child B spans x 300 to 400, both from y 50, so finger
            // 0 at (60,70) is (10,20) in A and finger 1 at (320,90) is (20,40) in B.
            lp.leftMargin = 50 + 250 * i;
            lp.topMargin = 50;
            String name = names[i];
            key.setOnTouchListener((v, e) -> heard.add(name + " " + e.getActionMasked() + " " + (int) e.getX() + "," + (int) e.getY()));
            layout.addView(key, lp);
        }
        host.top().setContentView(layout);
        step("idle 50");
        int[] at = new int[2];
        layout.getLocationInWindow(at);

        host.touch("down", at[0] + 60, at[1] + 70, 0);
        host.touch("down", at[0] + 320, at[1] + 90, 1);
        host.touch("move", at[0] + 330, at[1] + 95, 1);
        host.touch("up", at[0] + 330, at[1] + 95, 1);
        host.touch("up", at[0] + 60, at[1] + 70, 0);
        // Actions: 0 down, 2 move, 1 up; positions local to each child.
        assertEquals("[A 0 10,20, B 0 20,40, A 2 10,20, B 2 30,45, B 1 30,45, A 1 10,20]", heard.toString());
    }

    @Test
    public void aChildMovedByTranslationIsTouchedWhereItShows() {
        step("start android.app.Activity");
        MultiTouchFrameLayout layout = new MultiTouchFrameLayout(host.top());
        List<String> heard = new ArrayList<>();
        View key = new View(host.top());
        key.setOnTouchListener((v, e) -> heard.add(e.getActionMasked() + " " + (int) e.getX() + "," + (int) e.getY()));
        layout.addView(key, new FrameLayout.LayoutParams(100, 100));
        host.top().setContentView(layout);
        step("idle 50");
        // dragged away from its laid-out place
        key.setTranslationX(300);
        key.setTranslationY(50);
        int[] at = new int[2];
        layout.getLocationInWindow(at);
        host.touch("down", at[0] + 310, at[1] + 70, 0);
        host.touch("up", at[0] + 310, at[1] + 70, 0);
        assertEquals("[0 10,20, 1 10,20]", heard.toString());
    }
}
