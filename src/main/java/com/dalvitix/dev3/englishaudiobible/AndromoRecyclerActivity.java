/*
 * Builds a list screen from two parallel string arrays matched by position: the class names from
 * getActivityClasses() and the titles in activity_000_titles. A tap goes from EntryHolder to
 * openEntry, which resolves the class inside the app package and then either starts it as an
 * activity or calls its runIntent. The row count comes from the class array, so the titles array
 * must be at least as long.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of list screens: shows the entries of getActivityClasses() by their titles and opens the
 * one tapped. An entry names an activity, or a class whose runIntent(Context) does the job.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    public abstract String[] getActivityClasses();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_main);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new EntryAdapter(getActivityClasses(),
                getResources().getStringArray(R.array.activity_000_titles)));
    }

    void openEntry(String entry) {
        try {
            // Entry names are relative to the package. For example, "Foo" becomes getPackageName()
            // + ".Foo", so the application package must match the Java package for the lookup to
            // succeed.
            Class<?> entryClass = Class.forName(getPackageName() + "." + entry);
            if (Activity.class.isAssignableFrom(entryClass)) {
                startActivity(new Intent(this, entryClass));
            } else {
                // A non-activity entry needs a public no-argument constructor and a public
                // runIntent(Context). If either is missing, a reflective exception is raised and
                // handled below.
                entryClass.getMethod("runIntent", Context.class).invoke(entryClass.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // Lookup and invocation failures are rethrown as an unchecked exception, so a bad
            // entry crashes on the tap instead of being ignored silently.
            throw new IllegalStateException("Cannot open " + entry, e);
        }
    }

    private class EntryAdapter extends RecyclerView.Adapter<EntryHolder> {
        private final String[] classes;
        private final String[] titles;

        EntryAdapter(String[] classes, String[] titles) {
            this.classes = classes;
            this.titles = titles;
        }

        @Override
        public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EntryHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(EntryHolder holder, int position) {
            ((TextView) holder.itemView).setText(titles[position]);
        }

        @Override
        public int getItemCount() {
            return classes.length;
        }

        @Override
        public Object getItem(int position) {
            return classes[position];
        }
    }

    private class EntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        EntryHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the click happens, so it matches the row currently bound
            // to this holder rather than the row it was first created for.
            openEntry(getActivityClasses()[getAdapterPosition()]);
        }
    }
}
