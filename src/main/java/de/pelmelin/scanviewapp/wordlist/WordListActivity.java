package de.pelmelin.scanviewapp.wordlist;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.content.WordlistAdapter;
import de.pelmelin.scanviewapp.data.FieldPropertiesHolder;
import de.pelmelin.scanviewapp.docclasses.FieldListFragment;
import de.pelmelin.scanviewapp.helpers.GetFieldPropertiesWithDataAsyncTask;
import de.pelmelin.scanviewapp.helpers.beans.TreeListItem;
import de.pelmelin.scanviewapp.helpers.beans.TreeListItemTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Lists the word-list values of the field described by the FieldPropertiesHolder singleton and
 * returns the chosen ones with result code 20200: one tapped row as extra "values" (its column
 * values), or, for a field with MultipleValues, the rows toggled on until OK is pressed as extra
 * "value" (all their column values joined with "|"). Extra "destinations" always carries the
 * ";"-separated target field IDs of the columns ("" when the list has none). Back returns nothing.
 */
public class WordListActivity extends AppCompatActivity {

    private static final int RESULT_WORD_LIST = 20200;

    private final FieldPropertiesHolder holder = FieldPropertiesHolder.getInstance();
    private WordlistAdapter adapter;
    /** First values of the selected rows, as WordlistAdapter matches them. */
    private final List<String> selectedValues = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The search form passes only the request and the start index, so its properties are
        // loaded here; the other callers have loaded them into the holder already.
        if (getIntent().hasExtra(FieldListFragment.EXECUTE_SQL_START_INDEX_KEY) && holder.getFieldPropertiesWithDataRequest() != null) {
            GetFieldPropertiesWithDataAsyncTask task = new GetFieldPropertiesWithDataAsyncTask();
            task.setContext(this);
            task.setActivity(this);
            task.setSelectedValue(holder.getSelectedValue());
            task.addListener((result, selectedValue) -> {
                if (result != null) {
                    holder.setMultipleValues(Boolean.parseBoolean(String.valueOf(result.get("MultipleValues"))));
                    holder.setWordListItems((ArrayList<Map<String, Object>>) result.get("WordListItems"));
                    Map<String, Object> sqlInfo = (Map<String, Object>) result.get("WordlistSQLInfo");
                    holder.setColumnHeaders(sqlInfo != null && sqlInfo.containsKey("ColumnHeaders") ? sqlInfo.get("ColumnHeaders").toString() : "");
                    holder.setColumnDestinations(sqlInfo != null && sqlInfo.containsKey("ColumnDestinations") ? sqlInfo.get("ColumnDestinations").toString() : "");
                }
                showList();
            });
            task.execute(holder.getFieldPropertiesWithDataRequest());
        } else {
            showList();
        }
    }

    private void showList() {
        if (isFinishing()) {
            return;
        }
        ArrayList<TreeListItem<Map<String, Object>>> items = new ArrayList<>();
        if (holder.getWordListItems() != null) {
            for (Map<String, Object> wordListItem : holder.getWordListItems()) {
                items.add(new TreeListItem<>(false, wordListItem, 0));
            }
        }
        String selectedValue = holder.getSelectedValue();
        if (selectedValue != null && !selectedValue.isEmpty()) {
            selectedValues.addAll(Arrays.asList(selectedValue.split("\\|")));
        }

        adapter = new WordlistAdapter(this);
        adapter.setContent(items);
        adapter.setColumnHeaders(holder.getColumnHeaders());
        adapter.setColumnDestinations(holder.getColumnDestinations());
        adapter.setSelectedValue(String.join("|", selectedValues));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        final boolean multipleValues = holder.getIsMultipleValues();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            TreeListItemTag<TreeListItem<Map<String, Object>>> tag =
                    (TreeListItemTag<TreeListItem<Map<String, Object>>>) view.findViewById(R.id.word_list_item).getTag();
            List<String> rowValues = (List<String>) tag.getItem().getItem().get("Values");
            if (!multipleValues) {
                Intent data = new Intent();
                data.putStringArrayListExtra("values", new ArrayList<>(rowValues));
                finishWithResult(data);
                return;
            }
            // A tap toggles the row; selection compares first values ignoring case, as the adapter does.
            if (tag.isSelected()) {
                selectedValues.removeIf(value -> value.equalsIgnoreCase(rowValues.get(0)));
            } else {
                selectedValues.add(rowValues.get(0));
            }
            adapter.setSelectedValue(String.join("|", selectedValues));
            adapter.notifyDataSetChanged();
        });

        if (multipleValues) {
            Button okButton = new Button(this);
            okButton.setText(android.R.string.ok);
            okButton.setOnClickListener(v -> {
                List<String> chosen = new ArrayList<>();
                for (TreeListItem<Map<String, Object>> item : items) {
                    List<String> rowValues = (List<String>) item.getItem().get("Values");
                    for (String selected : selectedValues) {
                        if (selected.equalsIgnoreCase(rowValues.get(0))) {
                            chosen.addAll(rowValues);
                            break;
                        }
                    }
                }
                Intent data = new Intent();
                data.putExtra("value", String.join("|", chosen));
                finishWithResult(data);
            });
            layout.addView(okButton);
        }
        setContentView(layout);
    }

    private void finishWithResult(Intent data) {
        String destinations = holder.getColumnDestinations();
        data.putExtra("destinations", destinations != null ? destinations : "");
        setResult(RESULT_WORD_LIST, data);
        finish();
    }
}
