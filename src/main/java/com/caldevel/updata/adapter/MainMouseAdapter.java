/*
 * Lets the user drag a window with the mouse. A press records where the pointer sits inside the
 * component, and each drag moves the window, plus an optional follower window, so that point stays
 * under the pointer. A release stops the drag. setAdapter builds a concrete adapter for a given
 * window pair and passes it to a RunSet callback while it is being constructed.
 */
package com.caldevel.updata.adapter;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;

public abstract class MainMouseAdapter extends MouseAdapter {
    private int xx, yy;
    private boolean isDragging = false;

    abstract protected Window getWindow();

    private JFrame follow;

    protected abstract Window getFollow();

    @Override
    public void mousePressed(MouseEvent e) {
        isDragging = true;
        // These are offsets in component coordinates. A drag sets the new location to left +
        // (e.getX() - xx). Example: window at x=100, press at x=20, drag event at x=35 gives a new
        // x of 115.
        xx = e.getX();
        yy = e.getY();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        isDragging = false;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (isDragging) {
            int left = getWindow().getLocation().x;
            int top = getWindow().getLocation().y;
            if (getFollow()!=null){
                // The follower is moved to the same coordinates as the main window, so both keep
                // the same position as each other during the drag.
                getFollow().setLocation(left + e.getX() - xx, top + e.getY() - yy);
            }
            getWindow().setLocation(left + e.getX() - xx, top + e.getY() - yy);
        }
    }

    public static MainMouseAdapter setAdapter(Window window, Window follow, RunSet run) {
        return new MainMouseAdapter() {
            {
                // The instance initializer passes the new adapter to the callback during
                // construction, so the caller can attach it as a listener before setAdapter
                // returns.
                run.run(window, this);
            }

            @Override
            protected Window getWindow() {
                return window;
            }

            @Override
            protected Window getFollow() {
                return follow;
            }
        };
    }

    public interface RunSet {
        void run(Window window, MainMouseAdapter mainMouseAdapter);
    }
}
