package com.bravador.app.helpers.pull_to_refresh;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The pull to refresh view of the layouts. It counts the syncs under way and shows the spinner
 * while any of them runs.
 */
public class PullToRefreshView extends SwipeRefreshLayout {
    private int running = 0;

    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // A sync started
    public void pull_to_refresh_add() {
        running++;
        setRefreshing(true);
    }

    // A sync ended; the spinner stops with the last one
    public void pull_to_refresh_close() {
        if (running > 0) running--;
        if (running == 0) setRefreshing(false);
    }
}
