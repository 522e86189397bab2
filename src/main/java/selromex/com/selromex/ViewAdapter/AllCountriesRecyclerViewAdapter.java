package selromex.com.selromex.ViewAdapter;

import java.util.ArrayList;

import selromex.com.selromex.Model.Country;

/** Country cells: the Country as the plain tag; the XML wires onCountryPicked. */
public class AllCountriesRecyclerViewAdapter extends RecyclerRowAdapter<Country> {

    public AllCountriesRecyclerViewAdapter(ArrayList<Country> countries, int layout) {
        super(countries, layout);
    }

    @Override
    void bind(Holder holder, Country country, int position) {
        holder.show(country.getThumbnail(), country.getName(), null);
        holder.itemView.setTag(country);
    }
}
