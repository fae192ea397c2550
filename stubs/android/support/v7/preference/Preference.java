// Stand-in for the support library's Preference: a title and a summary shown in a two-line row.
package android.support.v7.preference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Preference {
    final Context context;
    String key;
    CharSequence title;
    CharSequence summary;
    View view;

    Preference(Context context) {
        this.context = context;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (view != null) {
            ((TextView) view.findViewById(android.R.id.text2)).setText(summary);
        }
    }

    View createView(ViewGroup parent) {
        view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(title);
        ((TextView) view.findViewById(android.R.id.text2)).setText(summary);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only calls onClick here, while the library also checks that the preference
                // is enabled and gives the click to any click listener or intent.
                Preference.this.onClick();
            }
        });
        return view;
    }

    void onClick() {
    }
}
