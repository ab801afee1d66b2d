/*
 * Inflates the debug menu layout and clears the will-not-draw flag on the root view, the menu's
 * linear layout and the debug view, so that each of them has its onDraw called.
 */
package com.prisavia.woad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class DebugFragment extends Fragment {
    @Override
    public View onCreateView (
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // get the view and set its properties for drawing
        View view = inflater.inflate(R.layout.debug_menu, container, false);
        view.setWillNotDraw(false);
        LinearLayout linearLayout = view.findViewById(R.id.ll_debug_menu);
        // findViewById returns null when the layout lacks the id, so each lookup is guarded.
        if (linearLayout != null) {
            linearLayout.setWillNotDraw(false);
        }
        // now get the actual DebugView
        View nextDebugView = view.findViewById(R.id.debug_main_view);
        if (nextDebugView != null) {
            nextDebugView.setWillNotDraw(false);
        }
        return view;
    }
}
