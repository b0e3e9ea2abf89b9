/*
 * Collects views of one class by walking a tree depth first, each parent before its children in
 * child order. On that walk it finds text by substring or joins all the text for test checks.
 */
package dev.sydezo.shield;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Finds views the way a person reads the screen: by their text. */
final class Views {
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), type));
        }
        return found;
    }

    /** The first TextView whose text contains part, or null. */
    static TextView text(View root, String part) {
        for (TextView v : all(root, TextView.class)) {
            // This is a substring match, so the first view in walk order that contains part wins;
            // for example, OFF finds "○ OFF".
            if (v.getText() != null && v.getText().toString().contains(part)) return v;
        }
        return null;
    }

    /** All the text on screen, one view a line. */
    static String screen(View root) {
        StringBuilder sb = new StringBuilder();
        // A view with null text adds the word null as its line.
        for (TextView v : all(root, TextView.class)) sb.append(v.getText()).append('\n');
        return sb.toString();
    }
}
