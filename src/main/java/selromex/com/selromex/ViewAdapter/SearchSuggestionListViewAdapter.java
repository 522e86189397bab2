/*
 * Shows keyword suggestions as title-only rows, one per string in the host's list, and tags each
 * row with its keyword for the pick handler.
 */
package selromex.com.selromex.ViewAdapter;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import selromex.com.selromex.R;

/** Keyword suggestions in SearchActivity: row onKeywordPicked reads R.id.keyword. */
public class SearchSuggestionListViewAdapter extends ListRowAdapter<String> {

    public SearchSuggestionListViewAdapter(Context context, ArrayList<String> keywords) {
        super(context, keywords, R.layout.search_suggestion_list_item_layout);
    }

    @Override
    void bind(View row, int position, String keyword) {
        text(row, R.id.item_title, keyword);
        // A keyed tag, so the row's plain tag stays free.
        row.setTag(R.id.keyword, keyword);
    }
}
