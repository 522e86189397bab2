/*
 * Reuses AllCountriesRecyclerViewAdapter unchanged, passing the country list and cell layout
 * straight through.
 */
package selromex.com.selromex.ViewAdapter;

import java.util.ArrayList;

import selromex.com.selromex.Model.Country;

public class TopCountriesRecyclerAdapter extends AllCountriesRecyclerViewAdapter {

    public TopCountriesRecyclerAdapter(ArrayList<Country> countries, int layout) {
        super(countries, layout);
    }
}
