/*
 * Shows a list of actions for one chat message and finishes with the chosen action as the result
 * code, handing back the caller's position so the caller knows which message to act on. onCreate
 * builds two parallel lists: the labels shown and the result codes they stand for. A tap at index
 * which looks up the code at the same index, so nothing else is kept between calls.
 */
package com.velnebex.guidemaster.page.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velnebex.guidemaster.R;

import java.util.ArrayList;

/**
 * The menu of a long-pressed chat message (request 3 of the chat pages): result 1 copies it, 2
 * deletes it; "position" goes back with the result. Copy is offered only when "copy" is set.
 */
public class MessageMenuDialog extends Activity {
    public static final int RESULT_COPY = 1;
    public static final int RESULT_DELETE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 when the caller sent no position; it is passed back unchanged either way.
        final int position = getIntent().getIntExtra("position", -1);
        // results and items must stay in step, index for index: without copy the list is only
        // Delete at 0, so a tap at 0 returns RESULT_DELETE; with copy, 0 is Copy and 1 is Delete.
        final ArrayList<Integer> results = new ArrayList<Integer>();
        ArrayList<String> items = new ArrayList<String>();
        if (getIntent().getBooleanExtra("copy", false)) {
            results.add(RESULT_COPY);
            items.add(getString(android.R.string.copy));
        }
        results.add(RESULT_DELETE);
        items.add(getString(R.string.control_delete));

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                setResult(results.get(which), new Intent().putExtra("position", position));
                finish();
            }
        });
        setContentView(list);
    }
}
