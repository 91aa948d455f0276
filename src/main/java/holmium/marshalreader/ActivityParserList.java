/*
 * Lists parsers through ParserListAdapter. Its menu can import a backup from the clipboard or open
 * SettingsActivity to create a parser. The result is set to RESULT_OK with an empty intent as soon
 * as the screen is created.
 */
package holmium.marshalreader;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ActivityParserList extends AppCompatActivity {
    protected ParserListAdapter parserAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parser_list);

        RecyclerView parserList = findViewById(R.id.parser_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(parserList.getContext(),
                linearLayoutManager.getOrientation());
        parserAdapter = new ParserListAdapter(this, parserList);
        parserList.setHasFixedSize(true);
        parserList.setLayoutManager(linearLayoutManager);
        parserList.setAdapter(parserAdapter);
        parserList.addItemDecoration(itemDecoration);
        // Set in onCreate with no extras, so the caller always sees RESULT_OK whatever happens
        // here.
        Intent result = new Intent();
        setResult(RESULT_OK, result);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_parserlist_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_import_from_clipboard: {
                // Only the parser list is reloaded here, not the feed list, before the adapter
                // refreshes.
                BackupDocument.importFromClipboard(this);
                ParserListAdapter.loadParsers();
                parserAdapter.notifyDataSetChanged();
                return true;
            }

            case R.id.menu_parsers_add: {
                // configure stores the XML, menu, callback and flag statically before the launch.
                // The callback is bound to this adapter, and saveOnExit true means pressing back
                // with unsaved changes prompts the user.
                SettingsActivity.configure(R.xml.settings_parser,
                        R.menu.settings_parser_detail, parserAdapter.new ParserDetailCallbacks(),
                        true);
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
