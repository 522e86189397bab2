package selromex.com.selromex.ViewAdapter;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import selromex.com.selromex.Model.Country;
import selromex.com.selromex.R;

/**
 * Country picker of FavCountriesActivity: cell onCountryPicked reads the plain Country tag and
 * toggles R.id.select_state and the country_selected overlay on the cell itself, so cells start
 * as "select" and are never reused for another country.
 */
public class CountriesGridViewAdapter extends ListRowAdapter<Country> {

    public CountriesGridViewAdapter(Context context, ArrayList<Country> countries) {
        super(context, countries, R.layout.countries_grid_item_layout);
    }

    @Override
    boolean reuseRows() {
        return false;
    }

    @Override
    void bind(View row, int position, Country country) {
        cover(row, country.getThumbnail());
        text(row, R.id.item_title, country.getName());
        row.setTag(country);
        row.setTag(R.id.select_state, "select");
    }
}
